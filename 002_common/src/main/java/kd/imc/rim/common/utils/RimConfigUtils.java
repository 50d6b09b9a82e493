/*
 * Reads single values from rim_config by group and key, with rim_common as the group when none is
 * given. It also parses integer settings, falling back to the caller's default.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 收票参数配置（rim_config）读取工具
 */
public class RimConfigUtils {

    private static final Log logger = LogFactory.getLog(RimConfigUtils.class);

    /**
     * 不指定分组时读取的公共分组
     */
    private static final String DEFAULT_GROUP = "rim_common";

    public static String getConfig(String key) {
        return getConfig(DEFAULT_GROUP, key);
    }

    /**
     * @return 配置值，未配置时为null
     */
    public static String getConfig(String group, String key) {
        QFilter groupFilter = new QFilter("config_group", "=", group);
        QFilter keyFilter = new QFilter("config_key", "=", key);
        // Both filters must match; queryOne yields one row or null.
        DynamicObject config = QueryServiceHelper.queryOne("rim_config", "config_value", new QFilter[]{groupFilter, keyFilter});
        return config == null ? null : config.getString("config_value");
    }

    /**
     * 公共分组中的整数配置，未配置或不是整数时取默认值
     */
    public static int getPageSizeFromConfig(int defaultValue, String key) {
        String value = getConfig(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 50 " gives 50 and "-5" gives -5. "50a", or a
            // number beyond int range, ends in the catch and returns defaultValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.info("配置{}不是整数:{}", key, value);
            return defaultValue;
        }
    }
}
