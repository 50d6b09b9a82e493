// Stand-in for the platform's DynamicObjectType: the type of a row, known by its entity name, for running
// this module outside the platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final Collection<String> propertyNames;

    public DynamicObjectType(String name) {
        this(name, Collections.emptyList());
    }

    /** Stand-in only: the type of one row, whose properties are that row's fields. */
    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        this.propertyNames = propertyNames;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String propertyName : propertyNames) {
            properties.add(() -> propertyName);
        }
        return properties;
    }
}
