package kd.epm.epbs.formplugin.model.importplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.stub.Layouts;
import kd.bos.stub.Store;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * Stand-in for the base library's import dialog: the user gives an Excel file ("fileurl": its URL
 * or path) and add or add-and-update ("importtype"), then clicks "btnok"; the handler reads,
 * validates and saves, and the counts and row errors are shown (a KDBizException shows as an error).
 */
public abstract class BaseImportBasePlugin extends AbstractBaseFormPlugin {
    private static final String JOB_CALLBACK = "importjob";

    protected abstract ExcelImportHandler getExcelImportHandler();

    /** Whether the import runs in this request; otherwise it runs as the job of getRealTimeJobBuilder. */
    protected boolean isImportBySync() {
        return false;
    }

    protected Class<?> getTaskClass() {
        return null;
    }

    protected RealTimeJobBuilder getRealTimeJobBuilder() {
        return new RealTimeJobBuilder().setTaskClassName(getTaskClass().getName());
    }

    protected boolean isAddNew() {
        return "add".equals(getModel().getValue("importtype"));
    }

    protected Long getModelId() {
        return IDUtils.toLong(getFormCustomParam("modelId"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            importData();
        }
    }

    protected void importData() {
        String fileUrl = (String) getModel().getValue("fileurl");
        if (StringUtils.isEmpty(fileUrl)) {
            getView().showTipNotification(ResManager.loadKDString("请上传文件。", "BaseImportBasePlugin_0", "epm-epbs-formplugin"));
            return;
        }
        if (!isImportBySync()) {
            getRealTimeJobBuilder().addCustomParams("fileUrl", fileUrl).showForm(this, new CloseCallBack(this, JOB_CALLBACK));
            return;
        }
        ExcelImportHandler handler = getExcelImportHandler();
        ValidResult<String> result = handler.importExcel(fileUrl);
        if (result.getSuccessCount() > 0) {
            afterSuccess(handler, result);
        }
        if (result.isSuccess()) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("导入成功%s条。",
                    "BaseImportBasePlugin_1", "epm-epbs-formplugin"), result.getSuccessCount()));
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("导入成功%s条，失败%s条：\n%s",
                    "BaseImportBasePlugin_2", "epm-epbs-formplugin"), result.getSuccessCount(), result.getFailCount(),
                    String.join("\n", result.getErrors())));
        }
    }

    /** Runs after rows were saved. */
    protected void afterSuccess(ExcelImportHandler handler, ValidResult<String> valid) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (JOB_CALLBACK.equals(e.getActionId())) {
            @SuppressWarnings("unchecked")
            JobResult result = RealTimeJobBuilder.getJobResult((Map<String, Object>) e.getReturnData());
            if (JobResult.SUCCESS.equals(result.getCode())) {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BaseImportBasePlugin_3", "epm-epbs-formplugin"));
            } else {
                getView().showErrorNotification(result.getMessage());
            }
        }
    }

    /** Records an operation log row (epbs_operationlog). */
    protected void writeLog(OperationTypeInfo type, MultiLangEnumBridge description) {
        DynamicObject log = new DynamicObject(Layouts.entityType("epbs_operationlog"));
        log.set("appid", getView().getFormShowParameter().getAppId());
        log.set("formid", getView().getFormShowParameter().getFormId());
        log.set("opkey", type.getKey());
        log.set("opname", type.getName().loadKDString());
        log.set("description", description.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", TimeServiceHelper.now());
        Store.save("epbs_operationlog", log);
    }
}
