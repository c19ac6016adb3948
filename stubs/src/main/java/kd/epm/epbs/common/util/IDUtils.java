package kd.epm.epbs.common.util;

/** Stand-in for the base library's id helpers: an empty id is 0. */
public class IDUtils {
    public static Long toLong(Object value) {
        return LongUtil.toLong(value);
    }

    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }
}
