/*
 * Runs a member Excel import as a real-time job. It resolves the dimension and view into an import
 * context, sets the import mode from isAddNew, and passes the file URL to
 * EpicMemberExcelImportHandler. A successful ValidResult becomes a job success carrying the
 * success count; otherwise the errors are joined with newlines into a job failure.
 * getMemberContext checks that the dimension exists and that the view belongs to it before reading
 * the model and dimension type.
 */
package kd.epm.epic.business.dimension.imports;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobTask;
import kd.epm.epic.business.dimension.EpicMemberExcelImportHandler;

/**
 * 维度成员导入任务：作业参数 modelId、dimensionId、viewId、isAddNew 和文件 fileUrl
 */
public class EpicMemberExcelImportTask extends RealTimeJobTask {

    @Override
    public JobResult execute() {
        EpicMemberImportContext context = getMemberContext(IDUtils.toLong(getCustomParam("dimensionId")),
                IDUtils.toLong(getCustomParam("viewId")));
        // Only a Boolean TRUE selects ADD; null, false or the string "true" all give
        // ADD_AND_UPDATE.
        context.setOperationType(Boolean.TRUE.equals(getCustomParam("isAddNew")) ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        ValidResult<String> result = new EpicMemberExcelImportHandler(context).importExcel(getCustomParam("fileUrl"));
        return result.isSuccess() ? JobResult.success(result.getSuccessCount()) : JobResult.fail(String.join("\n", result.getErrors()));
    }

    /**
     * 维度和视图的导入上下文，体系取自维度；维度或视图不存在时抛出异常
     */
    public EpicMemberImportContext getMemberContext(Long dimensionId, Long viewId) {
        DynamicObject dimension = QueryServiceHelper.queryOne("epic_dimension", "model,dimtype",
                new QFilter("id", "=", dimensionId).toArray());
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在。", "EpicMemberExcelImportTask_1", "epm-epic-business"));
        }
        // The view must exist and belong to this dimension, so a view id from another dimension is
        // rejected just like a missing one.
        if (!QueryServiceHelper.exists("epic_dimension_view", new QFilter("id", "=", viewId).and(new QFilter("dimension", "=", dimensionId)).toArray())) {
            throw new KDBizException(ResManager.loadKDString("视图不存在。", "EpicMemberExcelImportTask_2", "epm-epic-business"));
        }
        DimTypeBean dimType = DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dimtype"));
        // An unknown dimension type leaves a null enum in the context rather than failing.
        return new EpicMemberImportContext(dimension.getLong("model"), dimensionId, viewId,
                dimType == null ? null : dimType.getDimTypeEnum());
    }
}
