/*
 * Runs as a real-time job over the models in the modelIds parameter. Every id is checked against
 * epbs_model before any work, so one unknown id fails the job with nothing changed. Each model is
 * then synced in turn: its members are marked synced, and counts of its dimensions, members, data
 * models and template members form the info text. A status record is written through
 * ModelMetadataService.
 */
package kd.epm.epic.business.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobTask;
import kd.epm.epic.business.task.service.ModelMetadataService;

/**
 * 同步元数据任务（参数 modelIds）：刷新各体系的语义元数据，标记成员同步状态并记录到 epic_model_sync
 */
public class EpicSyncDataComboTask extends RealTimeJobTask {

    @Override
    public JobResult execute() {
        List<Long> modelIds = ModelMetadataService.toModelIds(getCustomParam("modelIds"));
        for (Long modelId : modelIds) {
            if (!QueryServiceHelper.exists("epbs_model", new QFilter("id", "=", modelId).toArray())) {
                return JobResult.fail(String.format(ResManager.loadKDString("体系（%s）不存在。", "EpicSyncDataComboTask_1", "epm-epic-business"), modelId));
            }
        }
        // Models are handled in order, and the first exception stops the job. Earlier models keep
        // their success records, while the failing model gets status 0 with the exception message.
        for (Long modelId : modelIds) {
            try {
                String info = syncModel(modelId);
                ModelMetadataService.saveSyncRecord(modelId, "syncdatastatus", "1", "syncdatatime", TimeServiceHelper.now(), "syncinfo", info);
            } catch (RuntimeException e) {
                ModelMetadataService.saveSyncRecord(modelId, "syncdatastatus", "0", "syncdatatime", TimeServiceHelper.now(), "syncinfo", e.getMessage());
                return JobResult.fail(e.getMessage());
            }
        }
        // The success payload is the number of models synced.
        return JobResult.success(modelIds.size());
    }

    private String syncModel(long modelId) {
        Map<String, QFilter> owners = ModelMetadataService.ownerFilters(modelId);
        // ownerFilters must hold a filter for each entity read here: MEMBER, DIMENSION, BIZ_MODEL
        // and TEMPLATE_MEMBER.
        DynamicObject[] members = BusinessDataServiceHelper.load(ModelMetadataService.MEMBER, "id,syncstatus,synctime", owners.get(ModelMetadataService.MEMBER).toArray());
        for (DynamicObject member : members) {
            member.set("syncstatus", "1");
            member.set("synctime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(members);
        return String.format(ResManager.loadKDString("已同步维度 %1$s 个、成员 %2$s 个、数据模型 %3$s 个、模版成员 %4$s 个。", "EpicSyncDataComboTask_2", "epm-epic-business"),
                count(owners, ModelMetadataService.DIMENSION), members.length, count(owners, ModelMetadataService.BIZ_MODEL), count(owners, ModelMetadataService.TEMPLATE_MEMBER));
    }

    private static int count(Map<String, QFilter> owners, String entity) {
        // Counts by loading every id that matches the model's filter for that entity.
        return QueryServiceHelper.query(entity, "id", owners.get(entity).toArray()).size();
    }
}
