/*
 * Runs as a real-time job: reads ids from the indicatorIds parameter, loads those indicators,
 * exports them with the helper held in the job context, and returns what POIUtils.saveTempFile
 * gives for epic_indicator.xlsx.
 */
package kd.epm.epic.business.indicator.export;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobTask;
import kd.epm.epic.business.indicator.IndicatorServiceHelper;

/**
 * 指标导出任务：导出参数 indicatorIds 的指标，返回文件地址
 */
public class EpicIndicatorExportTask extends RealTimeJobTask {
    @Override
    public JobResult execute() {
        List<Long> ids = getCustomParam("indicatorIds");
        // The job context must be an EpicIndicatorExcelExportHelper, or the cast throws.
        EpicIndicatorExcelExportHelper helper = (EpicIndicatorExcelExportHelper) getJobContext();
        return JobResult.success(POIUtils.saveTempFile(helper.export(IndicatorServiceHelper.get().find(new QFilter("id", "in", ids))),
                "epic_indicator.xlsx"));
    }
}
