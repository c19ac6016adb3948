package kd.epm.epbs.common.util.job;

/** Stand-in for the base library's job result: code ("200" = ok), message and data. */
public class JobResult {
    public static final String SUCCESS = "200";
    private final String code;
    private final String message;
    private final Object data;

    public JobResult(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static JobResult success(Object data) {
        return new JobResult(SUCCESS, "success", data);
    }

    public static JobResult fail(String message) {
        return new JobResult("500", message, null);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
