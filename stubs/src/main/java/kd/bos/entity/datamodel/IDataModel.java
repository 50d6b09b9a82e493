// Stand-in for the platform's forms: the data of an open page: head fields and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    Object getValue(String field);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    int createNewEntryRow(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);
}
