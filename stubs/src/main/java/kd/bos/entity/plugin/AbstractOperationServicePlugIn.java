package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Stand-in for the host's operation plug-in base: called inside an operation before its store work. */
public abstract class AbstractOperationServicePlugIn {
    private OperationResult operationResult;
    private OperateOption option;

    /** Set by the operation runner before the plug-in is called. */
    public void init(OperationResult operationResult, OperateOption option) {
        this.operationResult = operationResult;
        this.option = option;
    }

    public OperationResult getOperationResult() { return operationResult; }

    public OperateOption getOption() { return option; }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
