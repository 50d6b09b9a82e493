// Stand-in for the platform's DynamicObjectSerializeUtil: rows to a JSON array and back, for running this
// module outside the platform.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObjectSerializeUtil {

    public static String serialize(DynamicObject[] dataEntities, DynamicObjectType type) {
        JSONArray rows = new JSONArray();
        for (DynamicObject obj : dataEntities) {
            rows.add(obj.toRow());
        }
        return JSON.toJSONStringWithDateFormat(rows, "yyyy-MM-dd HH:mm:ss");
    }

    public static DynamicObject[] deserialize(String json, DynamicObjectType type) {
        JSONArray rows = JSON.parseArray(json);
        DynamicObject[] result = new DynamicObject[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new DynamicObject(type.getName(), Store.normalize(type.getName(), rows.getJSONObject(i), true));
        }
        return result;
    }
}
