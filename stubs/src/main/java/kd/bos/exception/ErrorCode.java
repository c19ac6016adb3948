package kd.bos.exception;

/** Stand-in for the host's error code: a code and its message (a format). */
public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
