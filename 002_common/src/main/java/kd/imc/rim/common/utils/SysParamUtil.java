/*
 * Reads organisation-level values from rim_sys_param by org and key. A value is read either as an
 * on/off switch or as a comma-separated multi-choice list. A null orgId or a missing row reads as
 * off and as no hit.
 */
package kd.imc.rim.common.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织级系统参数（rim_sys_param）读取工具
 */
public class SysParamUtil {

    /**
     * 开关类参数，值为"1"或"true"时为开启
     */
    public static boolean getSysParamByOrgId(Long orgId, String key) {
        String value = getParamValue(orgId, key);
        // Case is ignored only for "true": "TRUE" is on, while "0", "yes" or null are off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 多选类参数（如",1,3,"）是否包含指定值
     */
    public static boolean isHitValue(Long orgId, String key, String value) {
        String paramValue = getParamValue(orgId, key);
        if (StringUtils.isBlank(paramValue)) {
            return false;
        }
        // commons split drops empty tokens, so ",1,3," becomes [1, 3]. Matching is exact, so "1"
        // hits but "13" does not.
        return Arrays.asList(StringUtils.split(paramValue, ',')).contains(value);
    }

    private static String getParamValue(Long orgId, String key) {
        if (orgId == null) {
            return null;
        }
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter keyFilter = new QFilter("param_key", "=", key);
        DynamicObject param = QueryServiceHelper.queryOne("rim_sys_param", "param_value", new QFilter[]{orgFilter, keyFilter});
        return param == null ? null : param.getString("param_value");
    }
}
