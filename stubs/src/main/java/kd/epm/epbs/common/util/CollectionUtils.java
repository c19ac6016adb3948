package kd.epm.epbs.common.util;

import java.util.Collection;

/** Stand-in for the base library's collection helpers. */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
