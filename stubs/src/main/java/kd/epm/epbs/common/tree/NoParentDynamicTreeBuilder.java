package kd.epm.epbs.common.tree;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/** Stand-in for the base library's flat tree builder: every row is a child of one root. */
public class NoParentDynamicTreeBuilder<C extends DynamicTreeContext> extends AbstractTreeBuilder<C> {
    public NoParentDynamicTreeBuilder(C context) {
        super(context);
    }

    @Override
    protected TreeNode createRoot() {
        TreeNode root = new TreeNode("", "0", "");
        root.setIsOpened(true);
        for (DynamicObject row : queryRows()) {
            root.addChild(createNode(root.getId(), row));
        }
        return root;
    }
}
