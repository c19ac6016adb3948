/*
 * Holds the entity codes of a model's semantic metadata and the helpers shared by the sync task
 * and the change check. ownerFilters builds one query filter per entity that selects the rows of a
 * model. toModelIds normalizes the job parameter. saveSyncRecord creates or updates the
 * epic_model_sync row of a model.
 */
package kd.epm.epic.business.task.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 体系的 EPIC 语义元数据：维度、成员、业务域、数据模型、模版分类和模版成员
 */
public class ModelMetadataService {

    public static final String DIMENSION = "epic_dimension";
    public static final String MEMBER = "epic_member";
    public static final String DOMAIN = "epic_businessdomain";
    public static final String BIZ_MODEL = "epic_bizmodel";
    public static final String CATALOG = "epic_templatecatalog";
    public static final String TEMPLATE_MEMBER = "epic_template_member";

    /**
     * 各实体中属于该体系（0 为公共）的行的过滤条件，按实体编码
     */
    public static Map<String, QFilter> ownerFilters(long modelId) {
        // Insertion order is kept, so callers that iterate the map query the entities in the order
        // listed, with template members last.
        Map<String, QFilter> filters = new LinkedHashMap<>();
        for (String entity : new String[]{DIMENSION, MEMBER, DOMAIN, BIZ_MODEL, CATALOG}) {
            filters.put(entity, new QFilter("model", "=", modelId));
        }
        // Template members are matched through the catalogs of the model, so they need this extra
        // query for catalog ids.
        List<Long> catalogIds = new ArrayList<>();
        for (DynamicObject catalog : QueryServiceHelper.query(CATALOG, "id", new QFilter("model", "=", modelId).toArray())) {
            catalogIds.add(catalog.getLong("id"));
        }
        filters.put(TEMPLATE_MEMBER, new QFilter("templatecatalog", "in", catalogIds));
        return filters;
    }

    /**
     * 任务参数 modelIds（经 JSON 后可能为 Integer、Long 或字符串）
     */
    public static List<Long> toModelIds(Object param) {
        List<Long> ids = new ArrayList<>();
        if (param instanceof Collection) {
            for (Object id : (Collection<?>) param) {
                // Going through String.valueOf makes 5, 5L and "5" all become 5L; a null or
                // non-numeric entry throws NumberFormatException.
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return ids;
    }

    /**
     * 保存体系的同步记录（epic_model_sync，没有则新建），值为字段名与值交替
     */
    public static void saveSyncRecord(long modelId, Object... fieldValues) {
        // The existing record is found by model; if none exists, a new one is created with the
        // model set.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("epic_model_sync", "id", new QFilter("model", "=", modelId).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("epic_model_sync");
            record.set("model", modelId);
        }
        // Arguments alternate name, value: saveSyncRecord(5, "syncstatus", "1") sets a single
        // field, and an odd-length list throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // The creator is overwritten with the current user on every save.
        record.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
