package kd.bos.entity.operate.result;

/** Stand-in for the host's operation error of one data entity. */
public class OperateErrorInfo implements IOperateInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() { return message; }
}
