/*
 * Runs the indicator list page. Opening the list is refused unless the user has the required
 * permission on indicator groups. Each operation that succeeds starts its own follow-up: a new
 * calculated-indicator form, a query-data tab, a sync job, the import dialog or an export job.
 * Sync and export run as real-time jobs whose close callbacks return through closedCallBack. Each
 * sets a page-cache flag before showing its job, and its callback handler acts only while that
 * flag is set, clearing it in finally.
 */
package kd.epm.epic.formplugin.indicator;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.New;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epic.business.indicator.export.EpicIndicatorExcelExportHelper;
import kd.epm.epic.business.indicator.export.EpicIndicatorExportTask;
import kd.epm.epic.business.task.IndicatorSyncDataSetTask;
import kd.epm.epic.common.enums.IndicatorTypeEnum;

/**
 * @Description 指标的列表
 */
public class IndicatorListPlugin extends AbstractBaseListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String appId = showParameter.getAppId();// 应用id
        // The app id from the show parameter is turned into the app's primary key, which the
        // permission check needs.
        String appPkId = AppMetadataCache.getAppInfo(appId).getId();
        // checkPermission returns a count. Zero cancels opening the list and shows the message
        // below.
        int queryCount = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_NULL",
                0L, appPkId, "epic_indicator_group", "47150e89000000ac");
        if (queryCount == 0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“指标分组”的“查询”权限，请联系管理员。","IndicatorListPlugin_1","epm-epic-formplugin",new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation stops here, so no form or job starts. A null result counts as
        // success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Operation keys not listed here get only the superclass handling.
        if ("new_calc".equals(operateKey)) {
            openNewCalcForm();
        } else if ("querydata".equals(operateKey)) {
            openQueryDataForm();
        } else if ("syncdataset".equals(operateKey)) {//同步数据集
            this.syncDataSet();
        } else if ("import".equals(operateKey)) {//导入
            this.indicatorImport();
        }else if ("export".equals(operateKey)) {
            indicatorExport();
        }
    }

    protected void openQueryDataForm() {
        FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(this.getView(), "epic_indicator_querydata", ShowType.MainNewTabPage, "", null, this.getView().getPageId(), null);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Exactly one row must be selected. With zero or several rows the exception is thrown
        // before showForm, so the query tab never opens.
        if(selectedRows.size() != 1){
            throw new KDBizException(ResManager.loadKDString("请选择一条数据","IndicatorListPlugin_5","epm-epic-formplugin",new Object[0]));
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // The selected row's primary key reaches the query form as the "indicatorId" custom
        // parameter.
        formShowParameter.setCustomParam("indicatorId",primaryKeyValue);
        this.getView().showForm(formShowParameter);
    }

    protected void openNewCalcForm() {
        IListView view = (IListView) this.getView();
        FormShowParameter formShowParameter = FormShowParameterUtil.getBaseFormShowParameter(this.getView(), view.getBillFormId(), ShowType.MainNewTabPage, "", null, this.getView().getPageId(), null);
        // Opens the list's own bill form in add-new status, typed as a calculated indicator. Its
        // close callback is registered under New's class name with action "listoperation".
        formShowParameter.setCustomParam("type", IndicatorTypeEnum.CALC_INDICATOR.getValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(New.class.getName(), "listoperation"));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        view.showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // These action ids match the CloseCallBack ids set in syncDataSet, indicatorImport and
        // indicatorExport. Closing the import dialog only refreshes the list.
        if ("syncDataSet".equals(actionId)) {
            syncDataSetCloseBack((Map) closedCallBackEvent.getReturnData());
        } else if ("indicator_import".equals(actionId)) {
            ListView view = (ListView) this.getView();
            view.refresh();
        } else if ("indicatorExport_close".equals(actionId)) {
            indicatorExportClose((Map) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 同步数据集
     */
    protected void syncDataSet(){
        List<Long> ids = getSelectedIds();
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The flag is set before the job form opens, so syncDataSetCloseBack can tell that this
        // page started a sync.
        this.getView().getPageCache().put("syncDataSet", "1");
        realTimeJobBuilder.setCanBackground(true).setJobTitle(ResManager.loadKDString("同步知识库", "IndicatorListPlugin_2", "epm-epic-formplugin", new Object[0]))
                .setTaskClassName(IndicatorSyncDataSetTask.class.getName())
                .addCustomParams("ids",ids).showForm(this, new CloseCallBack(this, "syncDataSet"));
    }

    protected void syncDataSetCloseBack(Map<String, Object> returnData) {

        String isSyncing = this.getView().getPageCache().get("syncDataSet");
        // With no flag set, the callback is ignored without any message, for example after finally
        // has already cleared it.
        if (!"1".equals(isSyncing)) {
            return;
        }
        try {
            // Null return data, or a taskend other than the string "true", means the job has not
            // finished, so nothing is shown, but finally still clears the flag. Example:
            // returnData {taskend:"true"} whose job code is "500" throws, and the job's message
            // appears as a tip.
            Object taskend = returnData == null ? null : returnData.get("taskend");
            if (Objects.equals(taskend, "true")) {
                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                String code = jobResult.getCode();
                if (!"200".equals(code)) {
                    throw new KDBizException(jobResult.getMessage());
                }
                ListView view = (ListView) this.getView();
                view.refresh();
                view.showSuccessNotification(ResManager.loadKDString("同步成功。", "IndicatorListPlugin_3", "epm-epic-formplugin", new Object[0]));
            }
        } catch (Exception ex) {
            // Every exception here, including the one thrown for a code other than "200", ends as
            // a tip notification and does not propagate.
            this.getView().showTipNotification(ex.getMessage());
        } finally {
            // Cleared on every path, so a later callback with no new sync is ignored.
            this.getView().getPageCache().remove("syncDataSet");
        }
    }

    protected void indicatorImport() {
        // Runs the "import" operation on epic_indicator with no data objects, as a gate. The
        // dialog opens only if that operation succeeds, and on failure nothing is shown here.
        OperationResult operationResult = OperationServiceHelper.executeOperate("import", "epic_indicator", new DynamicObject[0], OperateOption.create());
        if (operationResult.isSuccess()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epic_import_indicator");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            FormConfig formConfig = FormMetadataCache.getFormConfig("epic_import_indicator");
            showParameter.setFormConfig(formConfig);
            // The plugin is attached by class name string, so renaming or moving
            // IndicatorImportPlugin needs this string changed as well.
            showParameter.addCustPlugin("kd.epm.epic.formplugin.indicator.IndicatorImportPlugin");
            // The "indicator_import" action id is what lets closedCallBack refresh the list when
            // the dialog closes.
            CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "indicator_import");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }
    }

    protected void indicatorExport() {
        // Taken from all selected rows. An empty selection gives an empty array, which is passed
        // on as an empty list.
        Long[] indicatorIds = getSelectedIndicatorIds();
        // Works like the sync flag: indicatorExportClose acts only while "indicatorExport" is "1".
        this.getView().getPageCache().put("indicatorExport", "1");
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setShowClose(false).setJobTitle(ResManager.loadKDString("数据导出", "IndicatorListPlugin_4", "epm-epic-formplugin", new Object[0]))
                .setTaskClassName(EpicIndicatorExportTask.class.getName())
                .setContext(new EpicIndicatorExcelExportHelper())
                .addCustomParams("indicatorIds", Arrays.asList(indicatorIds)).showForm(this, new CloseCallBack(this, "indicatorExport_close"));
    }

    protected void indicatorExportClose(Map<String, Object> returnData) {
        String isExporting = this.getView().getPageCache().get("indicatorExport");
        if (!"1".equals(isExporting)) {
            return;
        }
        try {
            // Follows the same rules as the sync callback. On top of that, the job data must be a
            // non-empty file URL, which is then downloaded; an empty URL throws and ends as a tip.
            Object taskend = returnData == null ? null : returnData.get("taskend");
            if (Objects.equals(taskend, "true")) {
                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                String code = jobResult.getCode();
                if (!"200".equals(code)) {
                    throw new KDBizException(jobResult.getMessage());
                }
                // The cast expects the job's data to be a String. Any other type throws, and the
                // catch block below turns that into a tip.
                String fileUrl = (String) jobResult.getData();
                if (StringUtils.isNotEmpty(fileUrl)) {
                    POIUtils.downloadFile(this.getView(), fileUrl);
                } else {
                    throw new KDBizException(ResManager.loadKDString("导出失败，未获取到文件地址。", "IndicatorListPlugin_6", "epm-epic-formplugin", new Object[0]));
                }
            }
        } catch (Exception ex) {
            this.getView().showTipNotification(ex.getMessage());
        } finally {
            // Always removed, whatever happened above, so a stale callback cannot start a second
            // download.
            this.getView().getPageCache().remove("indicatorExport");
        }
    }
    protected Long[] getSelectedIndicatorIds(){
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Keeps the order of the selected rows. Each primary key is cast to Long, so a key of any
        // other type throws ClassCastException.
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).map((p)-> (Long) p).toArray(Long[]::new);
    }
}
