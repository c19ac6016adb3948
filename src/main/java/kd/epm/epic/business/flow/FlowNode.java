/*
 * Immutable flow node built from a query row: id, name and description come from the row, while
 * the type is passed in by the caller.
 */
package kd.epm.epic.business.flow;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程节点：流程操作或流程任务
 */
public class FlowNode {
    private final Long id;
    private final String type;
    private final String name;
    private final String description;

    /**
     * The row must contain id, name and description fields.
     */
    public FlowNode(DynamicObject row, String type) {
        this.id = row.getLong("id");
        this.type = type;
        this.name = row.getString("name");
        this.description = row.getString("description");
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
