package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Stand-in for the host's operation plug-in base: called inside an operation before its store work. */
public abstract class AbstractOperationServicePlugIn {
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
