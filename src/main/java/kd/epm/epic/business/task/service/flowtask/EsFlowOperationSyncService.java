/*
 * Shared instance that ties FlowIndexSyncService to epic_flow_operation and its six fields; the
 * entity code is also the index name.
 */
package kd.epm.epic.business.task.service.flowtask;

/**
 * 流程操作同步到智能体的知识索引
 */
public class EsFlowOperationSyncService extends FlowIndexSyncService {
    private static final EsFlowOperationSyncService INSTANCE = new EsFlowOperationSyncService();

    private EsFlowOperationSyncService() {
        // The field list is both the select list and, split on commas, the document keys.
        super("epic_flow_operation", "id, number, name, description, type, serviceconfig");
    }

    public static EsFlowOperationSyncService get() {
        return INSTANCE;
    }
}
