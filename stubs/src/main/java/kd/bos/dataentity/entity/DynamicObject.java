// Stand-in for the platform's DynamicObject: a map-backed row of one entity (references resolved through the
// in-memory Store), for running this module outside the platform.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName, values.keySet());
    }

    /** Stand-in only: a row built from a plain map (lists of maps become entries). */
    @SuppressWarnings("unchecked")
    public DynamicObject(String entityName, Map<String, Object> row) {
        this(entityName);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object value = e.getValue();
            if (value instanceof List && ((List<?>) value).stream().allMatch(Map.class::isInstance)) {
                DynamicObjectCollection entry = new DynamicObjectCollection(e.getKey());
                ((List<Map<String, Object>>) value).forEach(r -> entry.add(new DynamicObject(e.getKey(), r)));
                value = entry;
            }
            values.put(e.getKey(), value);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        return values.get(name);
    }

    /** "xxx_id" on a reference field sets the referenced id. */
    public void set(String name, Object value) {
        if (name.endsWith("_id") && Store.refEntity(type.getName(), name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = values.get(name);
        if (v instanceof Date) {
            boolean midnight = new SimpleDateFormat("HH:mm:ss").format(v).equals("00:00:00");
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                : v.toString();
    }

    public long getLong(String name) {
        Long v = Store.toLong(values.get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Store.toDecimal(values.get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Store.toDate(values.get(name));
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(values.get(name));
    }

    /** The entry's rows, created empty on first read. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(name);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** Stand-in only: a plain copy (entries as lists of maps, referenced objects as their ids). */
    public Map<String, Object> toRow() {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                value = ((DynamicObjectCollection) value).stream().map(DynamicObject::toRow)
                        .collect(java.util.stream.Collectors.toList());
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            row.put(e.getKey(), value);
        }
        return row;
    }

    @Override
    public String toString() {
        return type.getName() + JSON.toJSONStringWithDateFormat(toRow(), "yyyy-MM-dd HH:mm:ss");
    }
}
