package kd.epm.epbs.common.util;

import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/** Stand-in for the base library's operation result display: success, or the errors. */
public class OperationResultUtil {
    public static void showOperationResult(IFormView view, OperationResult result, String opName) {
        if (result.isSuccess()) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "OperationResultUtil_0", "epm-epbs-common"), opName));
            return;
        }
        String errors = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        view.showErrorNotification(String.format(ResManager.loadKDString("%s失败：%s", "OperationResultUtil_1", "epm-epbs-common"),
                opName, errors.isEmpty() ? result.getMessage() : errors));
    }
}
