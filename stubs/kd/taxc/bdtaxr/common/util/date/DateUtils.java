// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: date formatting.
package kd.taxc.bdtaxr.common.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The date in the pattern; null for a null date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public String yyyymmddChinese() {
        return "yyyy年MM月dd日";
    }
}
