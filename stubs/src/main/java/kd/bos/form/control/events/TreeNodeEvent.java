package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: a click on a tree node. */
public class TreeNodeEvent extends EventObject {
    /**
     * No getter here, unlike the platform event.
     */
    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getNodeId() { return nodeId; }
}
