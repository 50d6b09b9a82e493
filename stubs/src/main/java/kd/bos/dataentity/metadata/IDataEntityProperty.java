// Stand-in for the platform's IDataEntityProperty: one field of an entity type, known by its name, for
// running this module outside the platform.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
