/*
 * Each call supplies a new import context, so settings are not shared between calls.
 */
package kd.epm.epic.business.indicator.imports;

/**
 * 指标导入任务
 */
public class EpicIndicatorExcelImportTask {

    public EpicIndicatorImportContext getIndicatorContext() {
        return new EpicIndicatorImportContext();
    }
}
