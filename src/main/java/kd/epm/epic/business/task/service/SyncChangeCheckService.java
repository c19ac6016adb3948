/*
 * Shared checker that, for each model with a last-sync time, asks each metadata entity of
 * ownerFilters whether a row of that model has a modifytime later than that time. The answer is
 * stored per model id.
 */
package kd.epm.epic.business.task.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 检查体系自上次同步元数据后是否有元数据变更
 */
public class SyncChangeCheckService {

    private static final SyncChangeCheckService INSTANCE = new SyncChangeCheckService();

    public static SyncChangeCheckService get() {
        return INSTANCE;
    }

    /**
     * 有上次同步时间的体系：其任一元数据行的修改时间晚于该时间则为 true
     */
    public Map<Long, Boolean> checkChanges(List<Long> modelIds, Map<Long, Date> sinceTimeMap) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long modelId : modelIds) {
            Date since = sinceTimeMap.get(modelId);
            // A model without a time is left out of the map rather than mapped to false, so
            // callers must tell an absent key from false.
            if (since == null) {
                continue;
            }
            boolean changed = false;
            for (Map.Entry<String, QFilter> owner : ModelMetadataService.ownerFilters(modelId).entrySet()) {
                // Stops at the first entity with a newer row; template members count through their
                // catalogs, as in the sync.
                if (QueryServiceHelper.exists(owner.getKey(), new QFilter[]{owner.getValue(), new QFilter("modifytime", ">", since)})) {
                    changed = true;
                    break;
                }
            }
            result.put(modelId, changed);
        }
        return result;
    }
}
