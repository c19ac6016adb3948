package kd.epm.epbs.common.util;

/** Stand-in for the base library's Long conversion: 0 for null, blank or non-numeric input. */
public class LongUtil {
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value == null ? "" : value.toString().trim();
        try {
            return s.isEmpty() ? 0L : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
