/*
 * Base class for mirroring the rows of one entity into the knowledge index named by that entity's
 * code. syncBatchToEs queries the given ids and upserts one document per row, keyed by the
 * configured field names. batchDeleteDataFromEs deletes the documents whose ids are the given ids
 * as strings.
 */
package kd.epm.epic.business.task.service.flowtask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epic.business.task.service.KnowledgeIndexService;

/**
 * 按 id 把实体数据写入或移出知识索引（索引名即实体编码）
 */
public abstract class FlowIndexSyncService {
    private final String entity;
    private final String fields;

    protected FlowIndexSyncService(String entity, String fields) {
        this.entity = entity;
        this.fields = fields;
    }

    public void syncBatchToEs(Set<Long> ids) {
        List<Map<String, Object>> docs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter("id", "in", ids).toArray(), null)) {
            Map<String, Object> doc = new LinkedHashMap<>();
            // Splitting on a comma plus any following spaces turns "id, number" into the keys "id"
            // and "number".
            for (String field : fields.split(",\\s*")) {
                // The id is stored as a string so it matches the string ids that
                // batchDeleteDataFromEs sends.
                doc.put(field, "id".equals(field) ? row.getString(field) : row.get(field));
            }
            docs.add(doc);
        }
        // Ids with no matching row are skipped, and nothing is sent when no row matched.
        if (!docs.isEmpty()) {
            KnowledgeIndexService.get().upsert(entity, docs);
        }
    }

    public void batchDeleteDataFromEs(Set<Long> ids) {
        // An empty set sends no request.
        if (!ids.isEmpty()) {
            KnowledgeIndexService.get().delete(entity, ids.stream().map(String::valueOf).collect(Collectors.toList()));
        }
    }
}
