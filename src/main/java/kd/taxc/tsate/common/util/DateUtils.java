/*
 * Formats and parses dates with a fresh SimpleDateFormat per call, classifies a tax period by its
 * start and end, and intersects two date ranges.
 */
package kd.taxc.tsate.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * An instance method that returns the pattern text, not a formatted date.
     */
    public String yyyymmddChinese() {
        return "yyyy年MM月dd日";
    }

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter is created per call, so no formatter instance is shared between threads.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String str) {
        return stringToDate(str, YYYY_MM_DD);
    }

    /**
     * 按格式解析日期，无法解析时返回null
     */
    public static Date stringToDate(String str, String pattern) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range value such as month 13
            // rolls over instead of failing.
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 按所属期起止判断税期类型：整月、整季、半年、整年，否则按次；起止为空时返回null
     */
    public static TaxPeriodType getTaxLimit3(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        // A calendar period must start on day 1 and end on its month's last day, within one year;
        // anything else is SINGLE.
        boolean startsMonth = s.get(Calendar.DAY_OF_MONTH) == 1;
        boolean endsMonth = e.get(Calendar.DAY_OF_MONTH) == e.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (!startsMonth || !endsMonth || s.get(Calendar.YEAR) != e.get(Calendar.YEAR)) {
            return TaxPeriodType.SINGLE;
        }
        int startMonth = s.get(Calendar.MONTH);
        // Example: start on day 1 of month 0 and end on the last day of month 2 gives startMonth 0
        // and months 3; 0 % 3 is 0, so SEASON. Months 1 to 3 also give 3, but startMonth 1 makes
        // it SINGLE. An end month before the start month gives months of 0 or less, which is also
        // SINGLE.
        int months = e.get(Calendar.MONTH) - startMonth + 1;
        if (months == 1) {
            return TaxPeriodType.MONTH;
        }
        if (months == 3 && startMonth % 3 == 0) {
            return TaxPeriodType.SEASON;
        }
        // Only months 0 to 5 or 6 to 11 qualify as a half year.
        if (months == 6 && startMonth % 6 == 0) {
            return TaxPeriodType.HALFYEAR;
        }
        // Within one year, 12 months can only mean months 0 to 11.
        if (months == 12) {
            return TaxPeriodType.YEAR;
        }
        return TaxPeriodType.SINGLE;
    }

    /**
     * 两个区间的交集{起, 止}，不相交时返回null；为空的端点视为不限
     */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        // Takes the later of the two starts; a null side counts as unbounded, so the other start
        // is used.
        Date start = start1 == null || (start2 != null && start2.after(start1)) ? start2 : start1;
        // Takes the earlier end the same way. Example: day 1 to day 90 with day 32 onward gives
        // day 32 to day 90.
        Date end = end1 == null || (end2 != null && end2.before(end1)) ? end2 : end1;
        // An equal start and end still intersect and return a single-day range.
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[]{start, end};
    }
}
