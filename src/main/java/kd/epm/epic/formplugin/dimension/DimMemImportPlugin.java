/*
 * Sets up the Excel import of dimension members and logs what it saved. getExcelImportHandler
 * builds a handler bound to the dimension and view ids passed as form custom parameters.
 * getRealTimeJobBuilder describes a real-time job that runs the import task class with the same
 * model, dimension, view and add-new values. getDimensionId and getViewId throw a business
 * exception when their parameter is missing, so neither the handler nor the job can be built
 * without both ids. After a successful import, an operation log lists the saved member numbers.
 */
package kd.epm.epic.formplugin.dimension;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;
import kd.epm.epic.business.dimension.EpicMemberExcelImportHandler;
import kd.epm.epic.business.dimension.imports.EpicMemberExcelImportTask;
import kd.epm.epic.business.dimension.imports.EpicMemberImportContext;

public class DimMemImportPlugin extends BaseImportBasePlugin {

	protected static Log log = LogFactory.getLog(DimMemImportPlugin.class);
	
    @Override
    protected EpicMemberExcelImportHandler getExcelImportHandler() {
        EpicMemberExcelImportTask task = new EpicMemberExcelImportTask();
        // The task seeds the member context from the dimension and view; each getter throws first
        // if its parameter is absent.
        EpicMemberImportContext importContext = task.getMemberContext(getDimensionId(), getViewId());
        // isAddNew true gives ADD, so only new members are created; false gives ADD_AND_UPDATE, so
        // existing members are updated as well.
        importContext.setOperationType(this.isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return new EpicMemberExcelImportHandler(importContext);
    }

    protected boolean isImportBySync() {
        return true;
    }

    /**
     * The job builder takes this class by name, so an override here changes which task the job
     * runs.
     */
    protected Class<? extends EpicMemberExcelImportTask> getTaskClass() {
        return EpicMemberExcelImportTask.class;
    }

    protected RealTimeJobBuilder getRealTimeJobBuilder() {
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The close button is hidden while the job runs. The custom params pass the task the same
        // ids and add-new flag this form uses.
        realTimeJobBuilder.setShowClose(false).setJobTitle(ResManager.loadKDString("导入数据中，请勿关闭页面。","DimMemImportPlugin_1","epm-epic-formplugin"))
            .setTaskClassName(getTaskClass().getName())
            .addCustomParams("modelId", getModelId())
            .addCustomParams("dimensionId", getDimensionId())
            .addCustomParams("viewId", getViewId())
            .addCustomParams("isAddNew", isAddNew());
        return realTimeJobBuilder;
    }
    protected Long getDimensionId(){
        // The raw parameter is converted with IDUtils.toLong; a value IDUtils.isNull treats as
        // empty aborts with the "please select a dimension" message.
        Long id = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
        if(IDUtils.isNull(id)){
            throw new KDBizException(ResManager.loadKDString("请选择维度。","DimMemImportPlugin_4","epm-epic-formplugin"));
        }
        return id;
    }
    protected Long getViewId(){
        // Same rule as getDimensionId, applied to the "viewId" parameter.
        Long id = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("viewId"));
        if(IDUtils.isNull(id)){
            throw new KDBizException(ResManager.loadKDString("请选择视图。","DimMemImportPlugin_5","epm-epic-formplugin"));
        }
        return id;
    }
    @Override
    protected void afterSuccess(ExcelImportHandler handler, ValidResult<String> valid) {
        // The base success handling runs before the log entry is written.
        super.afterSuccess(handler, valid);
        // The cast relies on the handler coming from getExcelImportHandler. Saved numbers A01 and
        // A02 become "A01,A02" in the description text.
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导入成员编码：%s。","DimMemImportPlugin_2","epm-epic-formplugin",
            String.join(",", ((EpicMemberExcelImportHandler) handler).getSaveMemberNumbers()));
        this.writeLog(new OperationTypeInfo("dimmemberimport",
                new MultiLangEnumBridge("维度成员批量导入", "DimMemImportPlugin_3","epm-epic-formplugin")), opDescription);
    }
}
