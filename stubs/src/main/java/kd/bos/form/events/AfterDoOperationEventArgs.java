package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

import java.util.EventObject;

/** Host stand-in: after an operation ran; the source is the FormOperate. */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() { return operateKey; }
    public OperationResult getOperationResult() { return operationResult; }
}
