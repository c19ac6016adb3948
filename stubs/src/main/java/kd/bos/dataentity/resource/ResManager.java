package kd.bos.dataentity.resource;

/** Stand-in for the host's resource manager: one language, so the given text is the text. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
