package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: a node of a tree view. */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private String icon;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public String getText() { return text; }
    public Object getData() { return data; }
    public void setIcon(String icon) { this.icon = icon; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    /** The children, or null for a leaf (as on the host). */
    public List<TreeNode> getChildren() { return children; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or the descendant with the id, else null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
