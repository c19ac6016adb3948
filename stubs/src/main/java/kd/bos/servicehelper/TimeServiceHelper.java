package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the host's time service: this machine's clock. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }
}
