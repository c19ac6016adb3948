package kd.bos.entity.operate.result;

/** Stand-in for the host's operation error of one data entity. */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public Object getPkValue() { return pkValue; }

    @Override
    public String getMessage() { return message; }
}
