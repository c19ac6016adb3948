package kd.bos.logging;

/** Stand-in for the host's log factory: logs to stderr. */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String msg, Object[] args, Throwable t) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
                int i = 0;
                int at = 0;
                String text = String.valueOf(msg);
                for (int p; (p = text.indexOf("{}", at)) >= 0 && args != null && i < args.length; at = p + 2) {
                    sb.append(text, at, p).append(args[i++]);
                }
                System.err.println(sb.append(text.substring(at)));
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg, Object... args) { write("INFO", msg, args, null); }
            public void warn(String msg, Object... args) { write("WARN", msg, args, null); }
            public void error(String msg, Object... args) { write("ERROR", msg, args, null); }
            public void error(String msg, Throwable t) { write("ERROR", msg, null, t); }
        };
    }
}
