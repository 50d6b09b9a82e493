/*
 * Converts platform DynamicObject values to longs, strings, maps and serialized text, and turns
 * serialized text back into an object. Reference fields are reduced to their primary key
 * throughout, and entry collections are converted recursively. Serialization in both directions
 * uses the metadata of the entity named by the caller.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * DynamicObject 取值、转换工具类
 */
public class DynamicObjectUtil {

    /**
     * Id of a reference object, or the value of a number or numeric text; 0 when empty or not
     * numeric, never null.
     */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            // A reference is first replaced by its primary key, and that key then follows the
            // number or text rules below.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // Fractions are truncated, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        // Text must be a whole number, so "123" gives 123, while "12.0" or "abc" gives 0.
        return value == null ? 0L : NumberUtils.toLong(value.toString().trim(), 0L);
    }

    /**
     * 字段值转字符串：null 为 ""，日期为 yyyy-MM-dd（有时间部分时为 yyyy-MM-dd HH:mm:ss），金额不用科学计数法，
     * 引用对象取其 id
     */
    public static String fieldToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            // A value at exactly midnight prints only the date, and any other time prints to the
            // second with milliseconds dropped.
            return DateUtils.isTimeZero(date) ? DateUtils.format(date) : DateUtils.format(date, "yyyy-MM-dd HH:mm:ss");
        }
        if (value instanceof BigDecimal) {
            // Plain notation turns 1E+3 into "1000", and the scale is kept, so 1.50 stays "1.50".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            // The primary key goes through the same rules, and a null key gives "".
            return fieldToString(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    /**
     * Field name to value; a reference object becomes its id and an entry a list of such maps.
     * Null gives null.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(16);
        // Every property declared by the entity type becomes a key, and null values are kept as
        // null entries.
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = obj.get(name);
            if (value instanceof DynamicObject) {
                // Only the primary key of a referenced object is kept, not its other fields.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Each entry row is converted with the same rules, so its references also
                    // become keys.
                    rows.add(dynamicObjectToMap(row));
                }
                value = rows;
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * 按实体元数据序列化，null 返回 null
     */
    public static String dynamicObjectToString(DynamicObject obj, String entity) {
        if (obj == null) {
            return null;
        }
        // The object is wrapped in a one-element array and serialized against the metadata of the
        // named entity.
        return DynamicObjectSerializeUtil.serialize(new DynamicObject[]{obj}, EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * dynamicObjectToString 的逆过程，空白文本返回 null
     */
    public static DynamicObject stringToDynamicObject(String str, String entity) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        DynamicObject[] objs = DynamicObjectSerializeUtil.deserialize(str, EntityMetadataCache.getDataEntityType(entity));
        // Only the first deserialized object is returned, and a null or empty array gives null.
        return objs == null || objs.length == 0 ? null : objs[0];
    }
}
