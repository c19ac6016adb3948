/*
 * Supplies the flow designer's node lists. Enabled flow operations, ordered by sequence, and
 * enabled flow tasks, ordered by number, are each read through the shared query method and wrapped
 * in FlowNode. createNode builds the plain map form of a single node.
 */
package kd.epm.epic.business.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 流程设计器可用的节点：启用的流程操作和流程任务
 */
public class FlowNodeServiceHelper {

    public static List<FlowNode> getFlowNodeList(String app) {
        List<FlowNode> list = new ArrayList<>();
        for (DynamicObject row : query("epic_flow_operation", "id, type, name, description", "sequence asc")) {
            // Operations take their type from their own row.
            list.add(new FlowNode(row, row.getString("type")));
        }
        return list;
    }

    public static List<FlowNode> getFlowTaskList(String app) {
        List<FlowNode> list = new ArrayList<>();
        for (DynamicObject row : query("epic_flow_task", "id, name, description", "number asc")) {
            // Every task is given the fixed type "subTask".
            list.add(new FlowNode(row, "subTask"));
        }
        return list;
    }

    public static Map<String, Object> createNode(String id, String type, String name, String shape, String description) {
        // Five keys are stored, so a capacity of 8 holds them without resizing.
        Map<String, Object> node = new HashMap<>(8);
        node.put("id", id);
        node.put("type", type);
        node.put("name", name);
        node.put("shape", shape);
        node.put("description", description);
        return node;
    }

    private static Iterable<DynamicObject> query(String entity, String fields, String orderBy) {
        // Both lists use the same filter, so disabled rows never appear in either.
        return QueryServiceHelper.query(entity, fields, new QFilter("isenable", "=", true).toArray(), orderBy);
    }
}
