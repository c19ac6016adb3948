package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** Stand-in for the base library's tree node helpers. */
public class TreeNodeUtils {
    /** All descendants of the node, depth first, without the node itself; empty for null. */
    public static List<TreeNode> getAllChildren(TreeNode node) {
        List<TreeNode> all = new ArrayList<>();
        if (node != null && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                all.add(child);
                all.addAll(getAllChildren(child));
            }
        }
        return all;
    }
}
