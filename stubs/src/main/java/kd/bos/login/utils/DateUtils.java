package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the host's date helpers. */
public class DateUtils {
    /** Formats a date with the pattern given first, else "yyyy-MM-dd". */
    public static String formatDate(Date date, Object... pattern) {
        if (date == null) {
            return null;
        }
        String p = pattern != null && pattern.length > 0 && pattern[0] != null ? pattern[0].toString() : "yyyy-MM-dd";
        return new SimpleDateFormat(p).format(date);
    }
}
