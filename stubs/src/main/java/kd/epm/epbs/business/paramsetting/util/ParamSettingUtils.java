package kd.epm.epbs.business.paramsetting.util;

/** Stand-in for the base library's setting utils: developer mode is the system property epbs.devmodel=true. */
public class ParamSettingUtils {
    public static boolean isDevModel() {
        return Boolean.getBoolean("epbs.devmodel");
    }
}
