/*
 * Loads every invsm_param_configuration row of one configuration type and returns the rows'
 * key/value pairs, with the type prefix removed from each key.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票云参数配置（invsm_param_configuration）读取工具
 */
public class ImcConfigUtil {

    /**
     * 按配置类型读取参数，键去掉"配置类型_"前缀，例如 rim_fpzs_multitenant_enable 读作 enable
     *
     * @param configType 配置类型
     * @return 键值对，没有配置时为空Map
     */
    public static Map<String, String> getValue(String configType) {
        Map<String, String> configMap = new HashMap<>(8);
        QFilter filter = new QFilter("config_type", "=", configType);
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type,config_key,config_value",
                new QFilter[]{filter});
        if (collection != null) {
            String typeStr = configType + '_';
            for (DynamicObject obj : collection) {
                // replace removes every occurrence of "type_" in the key, not only a leading one,
                // and a key without it is kept whole. If two rows reduce to the same key, the row
                // loaded later wins.
                configMap.put(obj.getString("config_key").replace(typeStr, ""), obj.getString("config_value"));
            }
        }
        return configMap;
    }
}
