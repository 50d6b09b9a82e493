// Stand-in for the platform's QueryServiceHelper: plain rows of the in-memory Store holding the selected
// fields ("org" gives the referenced id, "org.number" the referenced value), for running this module
// outside the platform.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        for (Map<String, Object> row : Store.select(entityName, filters, orderBy, top)) {
            if (selectFields == null || selectFields.trim().isEmpty()) {
                result.add(new DynamicObject(entityName, row));
                continue;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    out.put(field.trim(), Store.values(entityName, row, field.trim()).get(0));
                }
            }
            result.add(new DynamicObject(entityName, out));
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, "id", filters) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        query(entityName, "id", filters, orderBy, top).forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }
}
