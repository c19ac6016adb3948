package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's operation result: success, the pks it succeeded for, and its errors. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public List<IOperateInfo> getAllErrorOrValidateInfo() { return errors; }

    /** Records an error; the operation then fails. */
    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }
}
