/*
 * Converts loosely typed values to BigDecimal and formats decimals as strings, mapping null or
 * unparsable input to zero or an empty string instead of throwing.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BigDecimalUtil {

    public static final BigDecimal ZERO = new BigDecimal(0);

    public static BigDecimal transDecimal(Object val) {
        // Null or an empty string maps to zero, and a BigDecimal is returned as the same instance.
        if (null == val || "".equals(val)) {
            return BigDecimal.ZERO;
        }
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        try {
            // Thousands separators are stripped first, so "1,234.50" parses to 1234.50; any other
            // unparsable text falls back to zero.
            return new BigDecimal(String.valueOf(val).replaceAll(",", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static String format(BigDecimal val, String format) {
        if (val == null) {
            return "";
        }
        DecimalFormat decimalFormat = new DecimalFormat(format);
        return decimalFormat.format(val);
    }

    public static String format(BigDecimal val) {
        if (val == null) {
            return "";
        }
        // Always two decimals with no grouping, so 1234.5 becomes "1234.50"; DecimalFormat rounds
        // half-even by default.
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        return decimalFormat.format(val);
    }

    /**
     * 状态xx.xxx该方法将其转换为指定位数平铺形式
     *
     * @param val
     * @param scale
     * @return String
     */
    public static String transToPoint(String val, int scale) {
        // Null or non-numeric text yields an empty string rather than an exception.
        if (!isNumber(val)) {
            return "";
        }
        // Rounds half up; e.g. "2.345" with scale 2 gives "2.35", and
        // toPlainString avoids exponent notation.
        return new BigDecimal(val).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 判断是否是数字
     */
    public static boolean isNumber(String number) {
        try {
            // Any exception, including one from a null argument, counts as not a number.
            new BigDecimal(number);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Desc:将BigDecimal数字转换为千分位的字符串
     */
    public static String decimalFormat(BigDecimal value) {

        if (null != value) {
            // Groups thousands and keeps two decimals, so 1234567.891 becomes "1,234,567.89".
            DecimalFormat decimalFormat = new DecimalFormat("##,##0.00");
            return decimalFormat.format(value);
        } else {
            return "";
        }
    }

}
