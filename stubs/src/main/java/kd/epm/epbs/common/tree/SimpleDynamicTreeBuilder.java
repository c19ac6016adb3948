package kd.epm.epbs.common.tree;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/** Stand-in for the base library's parent tree builder: rows hang under their "parent" row, else under the root. */
public class SimpleDynamicTreeBuilder<C extends DynamicTreeContext> extends AbstractTreeBuilder<C> {
    public SimpleDynamicTreeBuilder(C context) {
        super(context);
    }

    @Override
    protected TreeNode createRoot() {
        TreeNode root = new TreeNode("", "0", "");
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        for (DynamicObject row : queryRows()) {
            TreeNode node = createNode(null, row);
            nodes.put(node.getId(), node);
            parents.put(node.getId(), String.valueOf(row.getLong("parent")));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.getOrDefault(parents.get(node.getId()), root);
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
        return root;
    }
}
