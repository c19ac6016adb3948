package kd.epm.epbs.common.util;

/** Stand-in for the base library's text helper D. */
public class D {
    public static String upperFirst(String s) {
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
