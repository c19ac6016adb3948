package kd.bos.logging;

/** Stand-in for the host's log: writes to stderr; "{}" in a message takes the next argument. */
public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);
}
