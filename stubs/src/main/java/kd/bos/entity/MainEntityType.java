// Stand-in for the platform's MainEntityType: the type of an entity's main rows, for running this module
// outside the platform.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
