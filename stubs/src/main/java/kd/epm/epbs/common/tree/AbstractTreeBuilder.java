package kd.epm.epbs.common.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;

/**
 * Stand-in for the base library's tree builder: a subclass builds the root from the context,
 * buildTree puts it into the TreeView and caches it per tree, nodeClick clicks the focus node.
 */
public abstract class AbstractTreeBuilder<C extends DynamicTreeContext> {
    private static final Map<String, TreeNode> ROOTS = new ConcurrentHashMap<>();
    protected final C context;
    protected TreeView treeView;
    protected TreeNode root;

    public AbstractTreeBuilder(C context) {
        this.context = context;
    }

    /** Builds the whole tree, children included, and returns its root. */
    protected abstract TreeNode createRoot();

    public AbstractTreeBuilder<C> buildTree(TreeView tv) {
        this.treeView = tv;
        this.root = createRoot();
        tv.deleteAllNodes();
        tv.setRootVisible(context.getTreeBooleanProp(TreePropEnum.TREEVIEW_RootVisible, true));
        tv.addNode(root);
        tv.expand(root.getId());
        cacheNode(tv, root);
        return this;
    }

    public TreeNode getRoot() {
        return root;
    }

    /** Clicks the focus node; else the root's first child when clickFirstChild is set; else nothing. */
    public void nodeClick() {
        TreeNode node = root == null ? null : root.getTreeNode(context.getFocusTreeId());
        if (node == null && context.isClickFirstChild() && root != null && root.getChildren() != null
                && !root.getChildren().isEmpty()) {
            node = root.getChildren().get(0);
        }
        if (node != null) {
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /** The rows of the context's entity with its fields, filters and order. */
    protected DynamicObjectCollection queryRows() {
        return QueryServiceHelper.query(context.getEntity(), context.getSelectFields(), context.getqFilters(),
                context.getOrderby());
    }

    /** A node of a row: id, text by the show type, data = the fill fields of the row. */
    protected TreeNode createNode(String parentId, DynamicObject row) {
        String text = row.getString("name");
        if (context.getShowTypeEnum() == ShowTypeEnum.NUMNAME) {
            text = row.getString("number") + " " + text;
        }
        Map<String, Object> data = new HashMap<>();
        List<String> fields = context.getFillNodeFields();
        for (String f : fields) {
            data.put(f, row.get(f));
        }
        return new TreeNode(parentId, String.valueOf(row.getLong("id")), text, data);
    }

    public static TreeNode getRootWithCache(TreeView tv) {
        return tv == null ? null : ROOTS.get(key(tv));
    }

    public static void cacheNode(TreeView tv, TreeNode root) {
        ROOTS.put(key(tv), root);
    }

    /** Forgets every cached root (the host stand-in's reset). */
    public static void reset() {
        ROOTS.clear();
    }

    private static String key(TreeView tv) {
        return (tv.getView() == null ? "" : tv.getView().getPageId()) + "/" + tv.getKey();
    }
}
