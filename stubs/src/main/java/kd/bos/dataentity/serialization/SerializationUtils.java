// Stand-in for the platform's SerializationUtils: JSON through fastjson, for running this module outside
// the platform.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
