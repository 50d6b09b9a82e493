// Stand-in for the platform's EntityMetadataCache: entity types by name (the in-memory Store needs no other
// metadata), for running this module outside the platform.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
