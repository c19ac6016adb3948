package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Host stand-in: a tree; keeps its nodes, focus and expanded nodes; a click fires the listeners at once. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final Set<String> expanded = new LinkedHashSet<>();
    private boolean rootVisible = true;
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(TreeNodeClickListener.class, listener);
    }

    public void addNode(TreeNode node) { nodes.add(node); }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNode = null;
    }

    /** The root nodes added. */
    public List<TreeNode> getNodes() { return nodes; }

    /** The node with the id anywhere in the tree, else null. */
    public TreeNode findNode(String nodeId) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void setRootVisible(boolean rootVisible) { this.rootVisible = rootVisible; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public void expand(String nodeId) { expanded.add(nodeId); }

    public void focusNode(TreeNode node) {
        treeState.focusNode = node;
    }

    public TreeState getTreeState() { return treeState; }

    /** Focuses the node and fires treeNodeClick on the listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = findNode(nodeId);
        treeState.focusNode = node != null ? node : new TreeNode(parentId, nodeId, null);
        for (TreeNodeClickListener l : getListeners(TreeNodeClickListener.class)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** Host stand-in: the client state of a tree (its focus node). */
    public static class TreeState {
        private TreeNode focusNode;

        public String getFocusNodeId() { return focusNode == null ? null : focusNode.getId(); }
    }
}
