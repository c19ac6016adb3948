/*
 * Shared instance that ties FlowIndexSyncService to epic_flow_task and its four fields; the entity
 * code is also the index name.
 */
package kd.epm.epic.business.task.service.flowtask;

/**
 * 流程任务同步到智能体的知识索引
 */
public class EsFlowTaskSyncService extends FlowIndexSyncService {
    private static final EsFlowTaskSyncService INSTANCE = new EsFlowTaskSyncService();

    private EsFlowTaskSyncService() {
        super("epic_flow_task", "id, number, name, description");
    }

    public static EsFlowTaskSyncService get() {
        return INSTANCE;
    }
}
