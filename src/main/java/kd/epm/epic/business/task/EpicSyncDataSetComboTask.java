/*
 * Syncs each model listed in the job parameter modelIds (0 means the public dimensions) into the
 * agent's semantic knowledge index. Every nonzero id must exist in epbs_model before any model is
 * touched. For each model, buildDocs turns dimension, member, data model and template member rows
 * into text documents, using the row filters from ModelMetadataService.ownerFilters. The task then
 * deletes the index documents of that model that are no longer produced, upserts the fresh ones
 * and writes a sync record. kinds() drives both the queried field list and the text layout, and
 * the first failing model ends the job.
 */
package kd.epm.epic.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobTask;
import kd.epm.epic.business.task.service.KnowledgeIndexService;
import kd.epm.epic.business.task.service.ModelMetadataService;

/**
 * 同步知识库任务（参数 modelIds，0 为公共维度）：把体系的维度、成员、数据模型和模版成员作为文本文档发送到智能体的知识索引，
 * 并删除该体系已不存在的文档
 */
public class EpicSyncDataSetComboTask extends RealTimeJobTask {

    /**
     * Index name used for the list, the delete and the upsert, so all three act on the same
     * document set.
     */
    public static final String INDEX = "epic_semantic";

    /**
     * 实体、文档类型、名称，及附加字段与其名称
     */
    private static String[][] kinds() {
        // Each row is laid out as entity code, document type, label, then field/label pairs
        // starting at index 3, which buildDocs walks in steps of 2, so a row needs an odd length.
        // Only these four entities become documents; the domain and catalog filters from
        // ownerFilters are not used here.
        String dimension = ResManager.loadKDString("维度", "EpicSyncDataSetComboTask_3", "epm-epic-business");
        String description = ResManager.loadKDString("描述", "EpicSyncDataSetComboTask_4", "epm-epic-business");
        return new String[][]{
                {ModelMetadataService.DIMENSION, "dimension", dimension},
                {ModelMetadataService.MEMBER, "member", ResManager.loadKDString("维度成员", "EpicSyncDataSetComboTask_5", "epm-epic-business"),
                        "dimension.name", dimension, "description", description,
                        "semantic", ResManager.loadKDString("语义", "EpicSyncDataSetComboTask_6", "epm-epic-business")},
                {ModelMetadataService.BIZ_MODEL, "bizmodel", ResManager.loadKDString("数据模型", "EpicSyncDataSetComboTask_7", "epm-epic-business"),
                        "businessdomain.name", ResManager.loadKDString("业务域", "EpicSyncDataSetComboTask_8", "epm-epic-business"),
                        "description", description},
                {ModelMetadataService.TEMPLATE_MEMBER, "templatemember", ResManager.loadKDString("模版成员", "EpicSyncDataSetComboTask_9", "epm-epic-business"),
                        "templatecatalog.name", ResManager.loadKDString("分类", "EpicSyncDataSetComboTask_10", "epm-epic-business"),
                        "description", description}};
    }

    @Override
    public JobResult execute() {
        // A parameter that is not a collection yields an empty list, so both loops are skipped and
        // the job succeeds with 0.
        List<Long> modelIds = ModelMetadataService.toModelIds(getCustomParam("modelIds"));
        for (Long modelId : modelIds) {
            // Every id is checked before any model is synced, so one unknown id fails the job
            // without changing the index; 0 skips the check because it stands for the public
            // model.
            if (modelId != 0L && !QueryServiceHelper.exists("epbs_model", new QFilter("id", "=", modelId).toArray())) {
                return JobResult.fail(String.format(ResManager.loadKDString("体系（%s）不存在。", "EpicSyncDataSetComboTask_1", "epm-epic-business"), modelId));
            }
        }
        for (Long modelId : modelIds) {
            try {
                // Documents are built before anything is deleted, so a failing query leaves the
                // index as it was.
                List<Map<String, Object>> docs = buildDocs(modelId);
                Set<String> stale = new HashSet<>();
                // The model values are compared as strings because a document's "model" may come
                // back from JSON as Integer, Long or text; modelId 5 and a stored 5 both give "5".
                for (Map<String, Object> doc : KnowledgeIndexService.get().list(INDEX)) {
                    if (String.valueOf(modelId).equals(String.valueOf(doc.get("model")))) {
                        stale.add(String.valueOf(doc.get("id")));
                    }
                }
                for (Map<String, Object> doc : docs) {
                    // What remains are ids that existed before but are no longer built, e.g.
                    // "member_123" after that member row is gone.
                    stale.remove(doc.get("id"));
                }
                if (!stale.isEmpty()) {
                    // Stale documents are deleted before the upsert; the delete call is skipped
                    // when there is nothing to delete.
                    KnowledgeIndexService.get().delete(INDEX, stale);
                }
                KnowledgeIndexService.get().upsert(INDEX, docs);
                ModelMetadataService.saveSyncRecord(modelId, "syncstatus", "1", "synctime", TimeServiceHelper.now(), "syncinfo",
                        String.format(ResManager.loadKDString("已同步知识文档 %s 个。", "EpicSyncDataSetComboTask_2", "epm-epic-business"), docs.size()));
            } catch (RuntimeException e) {
                // Only RuntimeException is caught: the failing model gets status "0" with the
                // message, models already synced keep their new documents, and later models are
                // not processed.
                ModelMetadataService.saveSyncRecord(modelId, "syncstatus", "0", "synctime", TimeServiceHelper.now(), "syncinfo", e.getMessage());
                return JobResult.fail(e.getMessage());
            }
        }
        // The success count is the number of models, not documents.
        return JobResult.success(modelIds.size());
    }

    /**
     * Returns one document per queried row, in the order of kinds() and then the query order.
     */
    private static List<Map<String, Object>> buildDocs(long modelId) {
        Map<String, QFilter> owners = ModelMetadataService.ownerFilters(modelId);
        List<Map<String, Object>> docs = new ArrayList<>();
        for (String[] kind : kinds()) {
            StringBuilder fields = new StringBuilder("id,number,name");
            // For a member row the select list becomes
            // "id,number,name,dimension.name,description,semantic".
            for (int i = 3; i < kind.length; i += 2) {
                fields.append(',').append(kind[i]);
            }
            // owners holds a filter for each of the four entity codes in kinds(), so get never
            // returns null here.
            for (DynamicObject row : QueryServiceHelper.query(kind[0], fields.toString(), owners.get(kind[0]).toArray())) {
                // The text is the label, number and name, then "；label：value" for each non-empty
                // extra field; a member A1 Cash whose dimension is Account and whose description
                // is empty becomes "<member label> A1 Cash；<dimension label>：Account".
                StringBuilder text = new StringBuilder(kind[2])
                        .append(' ').append(row.getString("number")).append(' ').append(row.getString("name"));
                for (int i = 3; i < kind.length; i += 2) {
                    String value = row.getString(kind[i]);
                    if (value != null && !value.isEmpty()) {
                        text.append('；').append(kind[i + 1]).append('：').append(value);
                    }
                }
                Map<String, Object> doc = new HashMap<>();
                // The type prefix keeps ids from different entities apart, e.g. "dimension_7" and
                // "member_7".
                doc.put("id", kind[1] + "_" + row.getLong("id"));
                doc.put("type", kind[1]);
                doc.put("model", modelId);
                doc.put("number", row.getString("number"));
                doc.put("name", row.getString("name"));
                doc.put("text", text.toString());
                docs.add(doc);
            }
        }
        return docs;
    }
}
