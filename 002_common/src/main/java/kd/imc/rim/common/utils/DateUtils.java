/*
 * Date helpers over java.util.Date that accept null, built on SimpleDateFormat and commons-lang3
 * DateUtils. They cover formatting, strict parsing, truncation, arithmetic and month boundaries.
 * Each format or parse call creates its own SimpleDateFormat, so no formatter instance is shared
 * between calls. The month-boundary methods are composed from one another. For example,
 * getLastDateOfMonth is built from getFirstDateOfMonth and addMonth.
 */
package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日期工具类，默认格式 yyyy-MM-dd；入参为 null 时返回 null
 */
public class DateUtils {

    private static final Log logger = LogFactory.getLog(DateUtils.class);

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String date) {
        return stringToDate(date, DEFAULT_PATTERN);
    }

    /**
     * A blank or unparsable text gives null.
     */
    public static Date stringToDate(String date, String pattern) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects a month 13 or a 30 February instead of rolling it into the
        // next month.
        format.setLenient(false);
        try {
            // Surrounding whitespace is removed before parsing.
            return format.parse(date.trim());
        } catch (ParseException e) {
            // A bad format is logged and gives null, the same result as blank input.
            logger.error("日期格式错误：" + date + "，格式：" + pattern, e);
            return null;
        }
    }

    /**
     * 截取到当天 00:00:00
     */
    public static Date trunc(Date date) {
        // The truncation uses the JVM's default time zone.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    /**
     * Negative when the first date is earlier; null is earlier than any date.
     */
    public static int compare(Date date1, Date date2) {
        // Two nulls compare as equal (0).
        return ObjectUtils.compare(date1, date2);
    }

    public static Date addDay(Date date, int days) {
        // The commons-lang3 add methods return a new Date and leave the argument unchanged.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    public static Date addHour(Date date, int hours) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addHours(date, hours);
    }

    public static Date addMonth(Date date, int months) {
        // Calendar clamps the day, so adding one month to the 31st gives the last day of the next
        // month.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addMonths(date, months);
    }

    /**
     * 当月第一天 00:00:00
     */
    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.MONTH);
    }

    /**
     * 当月最后一天 23:59:59.999
     */
    public static Date getLastDateOfMonth(Date date) {
        // The result is the start of the next month minus one millisecond. Starting from the first
        // of the month avoids the day clamping of addMonth.
        return date == null ? null : new Date(addMonth(getFirstDateOfMonth(date), 1).getTime() - 1);
    }

    /**
     * 当月最后一天 00:00:00
     */
    public static Date getLastDateOfMonthZero(Date date) {
        // The result is the first of the next month minus one day, at midnight.
        return date == null ? null : addDay(addMonth(getFirstDateOfMonth(date), 1), -1);
    }

    /**
     * 是否同年同月
     */
    public static boolean isMonth(Date date1, Date date2) {
        // Truncating both dates to the month compares the year and the month together.
        return date1 != null && date2 != null
                && org.apache.commons.lang3.time.DateUtils.truncatedEquals(date1, date2, Calendar.MONTH);
    }

    /**
     * 时间部分是否为 00:00:00.000
     */
    public static boolean isTimeZero(Date date) {
        // This is true only when the truncated value equals the original exactly to the
        // millisecond.
        return date != null && trunc(date).getTime() == date.getTime();
    }

    /**
     * 是否为 yyyyMM 格式的年月
     */
    public static boolean matchyyyyMM(String date) {
        // The whole string must match four digits followed by a month from 01 to 12, so month 00
        // or 13, or any extra character, fails.
        return date != null && date.matches("\\d{4}(0[1-9]|1[0-2])");
    }
}
