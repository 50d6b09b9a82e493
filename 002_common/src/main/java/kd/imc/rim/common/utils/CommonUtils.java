/*
 * Small static helpers: a JSON lookup that falls back across several keys, splitting of
 * comma-separated multi-select values, an invoice code and number label, and a configured temp
 * file timeout.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * 临时文件默认保留时长（秒）
     */
    private static final int TEMP_FILE_DEFAULT_TIMEOUT = 7200;

    /**
     * Value of the first key whose value is neither null nor a blank string, converted to clazz;
     * null when none has one.
     */
    public static <T> T getJsonValue(JSONObject json, Class<T> clazz, String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            Object value = json.get(key);
            // Blank strings are skipped, but non-string values such as 0 or false count as
            // present. For example, with keys "a" and "b", a="" and b=5, the converted value of b
            // is returned.
            if (value != null && !(value instanceof String && StringUtils.isBlank((String) value))) {
                return json.getObject(key, clazz);
            }
        }
        return null;
    }

    /**
     * 拆分多选值（如“,a,b,”），去掉空白项；null 返回空集合
     */
    public static List<String> getMultiValues(String values) {
        List<String> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        // Splitting ",a, b," gives "", "a" and " b", which leads to [a, b].
        for (String value : values.split(",")) {
            if (StringUtils.isNotBlank(value)) {
                result.add(value.trim());
            }
        }
        return result;
    }

    /**
     * 提示信息中的发票标识：有代码时为“代码-号码”，数电票等无代码时为号码
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        String no = StringUtils.trimToEmpty(invoiceNo);
        // Code " 123 " with number "45" gives "123-45", and a blank code gives "45".
        return StringUtils.isBlank(invoiceCode) ? no : invoiceCode.trim() + "-" + no;
    }

    /**
     * 临时文件最长保留时长（秒），取配置 temp_file_max_timeout
     */
    public static int getTempFileMaxTimeout() {
        // 7200 is passed as the default, and a configured value of zero or less is also replaced
        // by 7200.
        int timeout = RimConfigUtils.getPageSizeFromConfig(TEMP_FILE_DEFAULT_TIMEOUT, "temp_file_max_timeout");
        return timeout > 0 ? timeout : TEMP_FILE_DEFAULT_TIMEOUT;
    }
}
