/*
 * Delegates to commons-lang3: isEmpty is true for null or "", isBlank is also true for
 * whitespace-only text, and isNotBlank is the negation of isBlank.
 */
package kd.imc.rim.common.utils;

/**
 * 字符串判断
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }
}
