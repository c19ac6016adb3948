/*
 * Sets up the Excel import of indicators behind the shared import form. It builds the import
 * handler, choosing add-only or add-and-update from isAddNew(). The import runs synchronously, and
 * the background job that can run the import task is set up here too. After a successful import,
 * it writes an operation log that lists the saved indicator numbers.
 */
package kd.epm.epic.formplugin.indicator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;
import kd.epm.epic.business.indicator.EpicIndicatorExcelImportHandler;
import kd.epm.epic.business.indicator.imports.EpicIndicatorExcelImportTask;
import kd.epm.epic.business.indicator.imports.EpicIndicatorImportContext;

public class IndicatorImportPlugin extends BaseImportBasePlugin {
    protected static Log log = LogFactory.getLog(IndicatorImportPlugin.class);

    /**
     *  获取导入指标的处理 handler
     * @return			EpicIndicatorExcelImportHandler
     */
    @Override
    protected EpicIndicatorExcelImportHandler getExcelImportHandler() {
        EpicIndicatorImportContext importContext = new EpicIndicatorExcelImportTask().getIndicatorContext();
        // In add-new mode the import may only add rows (ADD). Otherwise rows that already exist
        // may also be updated (ADD_AND_UPDATE).
        importContext.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return new EpicIndicatorExcelImportHandler(importContext);
    }

    protected boolean isImportBySync() {
        return true;
    }

    protected Class<? extends EpicIndicatorExcelImportTask> getTaskClass() {
        return EpicIndicatorExcelImportTask.class;
    }

    protected RealTimeJobBuilder getRealTimeJobBuilder() {
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job can move to the background. It gets isAddNew as a custom parameter, the same
        // flag that picks the mode in getExcelImportHandler.
        realTimeJobBuilder.setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("指标导入", "IndicatorImportPlugin_1", "epm-epic-formplugin", new Object[0]))
                .setTaskClassName(getTaskClass().getName())
                .addCustomParams("isAddNew", isAddNew());
        return realTimeJobBuilder;
    }

    @Override
    protected void afterSuccess(ExcelImportHandler handler, ValidResult<String> valid) {
        super.afterSuccess(handler, valid);
        // The cast expects the handler built by getExcelImportHandler. Saved numbers are joined
        // with commas, so numbers A01 and A02 give "A01,A02" in the log text.
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("导入指标编码：%s。", "IndicatorImportPlugin_2", "epm-epic-formplugin", new Object[]{String.join(",", ((EpicIndicatorExcelImportHandler)handler).getSaveIndicatorNumbers())});
        writeLog(new OperationTypeInfo("indicatorimport",
                new MultiLangEnumBridge("指标批量导入", "IndicatorImportPlugin_3", "epm-epic-formplugin")), opDescription);
    }
}
