package kd.epm.epbs.business.model.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;

/** Stand-in for the base library's tree icons: only sets icon names on nodes. */
public class TreeNodeIconUtil {
    public static final String FOLDER_ICON = "icon-folder";
    public static final String VIEW_ICON = "icon-view";
    public static final String DIMTYPE_ICON = "icon-dimtype";

    /** Folder icons on the node and its descendants that have children. */
    public static void setTreeFolderIcon(TreeNode node) {
        if (node != null && node.getChildren() != null && !node.getChildren().isEmpty()) {
            node.setIcon(FOLDER_ICON);
            node.getChildren().forEach(TreeNodeIconUtil::setTreeFolderIcon);
        }
    }

    /** View icons on the descendants of the view tree's root. */
    public static void setViewIcon(TreeNode root) {
        if (root != null && root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                child.setIcon(VIEW_ICON);
                setViewIcon(child);
            }
        }
    }

    /** A type icon on each dimension node whose id is in the rows (id, dtypeid). */
    public static void setDimTypeIcon(DynamicObjectCollection types, List<TreeNode> nodes) {
        for (DynamicObject type : types) {
            for (TreeNode node : nodes) {
                if (node.getId().equals(String.valueOf(type.getLong("id")))) {
                    node.setIcon(DIMTYPE_ICON + "-" + type.getLong("dtypeid"));
                }
            }
        }
    }
}
