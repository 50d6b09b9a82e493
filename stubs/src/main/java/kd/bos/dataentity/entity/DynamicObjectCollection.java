// Stand-in for the platform's DynamicObjectCollection: the rows of an entry or a query result,
// for running this module outside the platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    /** Appends a new, empty row. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }
}
