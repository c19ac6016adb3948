package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

import java.util.List;
import java.util.Map;

/** Host stand-in: a form view as the plug-ins see it (the stand-in is kd.bos.mvc.base.BaseView). */
public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void showForm(FormShowParameter parameter);

    void close();

    void activate();

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    Object getReturnData();

    void updateView();

    void updateView(String key);

    void addCustomControls(String... keys);

    void createControlIndex(List<Control> controls);

    OperationResult invokeOperation(String opKey);

    OperationResult invokeOperation(String opKey, OperateOption option);
}
