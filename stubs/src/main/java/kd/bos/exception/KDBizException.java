package kd.bos.exception;

/** Stand-in for the host's business exception: its message is shown to the user. */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
