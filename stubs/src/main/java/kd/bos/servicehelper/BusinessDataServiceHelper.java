// Stand-in for the platform's BusinessDataServiceHelper: loads rows of the in-memory Store as DynamicObjects
// (copies; changes reach the Store through SaveServiceHelper), for running this module outside the platform.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return load(entityName, selectFields, filters, orderBy, -1);
    }

    /** Rows with "id" and the selected fields ("a.b" keeps field a; blank: every field). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        List<String> fields = selectFields == null || selectFields.trim().isEmpty() ? null
                : Arrays.stream(selectFields.split(",")).map(f -> f.trim().split("\\.")[0]).collect(Collectors.toList());
        return Store.select(entityName, filters, orderBy, top).stream().map(row -> {
            if (fields != null) {
                row.keySet().removeIf(k -> !"id".equals(k) && !fields.contains(k));
            }
            return new DynamicObject(entityName, row);
        }).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter("id", "in", pks).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectFields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    /** The rows found, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : load(entityName, null, new QFilter("id", "in", pks).toArray())) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
