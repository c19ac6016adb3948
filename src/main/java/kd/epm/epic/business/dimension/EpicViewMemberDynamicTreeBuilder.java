/*
 * Builds the view tree for the dimension whose id is passed in the context's custom params. If the
 * dimension type does not show views, the tree has a single node "0" that stands for the whole
 * dimension. Otherwise the context's view rows are nested by parent id, and nodes whose parent is
 * not found go under the root. Views with more than PAGE_SIZE members, and the whole-dimension
 * node, get one child per level-1 member, so members can be loaded one branch at a time.
 */
package kd.epm.epic.business.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.IDUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 视图树：根“root”，视图组和视图按 parent/isgroup 嵌套；不显示视图的维度类型只有虚拟节点“0”（整个维度）。
 * 成员数超过 PAGE_SIZE 的视图分页显示：其一级成员作为“视图id@成员id”子节点，按成员及其下级列出
 */
public class EpicViewMemberDynamicTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    public static final String ROOT_ID = "root";
    public static final int PAGE_SIZE = 500;

    public EpicViewMemberDynamicTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createRoot() {
        long dimensionId = IDUtils.toLong(context.getCustomParams().get("dimensionId"));
        DynamicObject dimension = QueryServiceHelper.queryOne("epic_dimension", "name,dimtype",
                new QFilter("id", "=", dimensionId).toArray());
        // An unknown dimension gives an empty root label and a null type, which sends it to the
        // view branch below.
        TreeNode root = new TreeNode("", ROOT_ID, dimension == null ? "" : dimension.getString("name"));
        root.setIsOpened(true);
        DimTypeBean dimType = dimension == null ? null : DimTypeCacheHelper.get().getDimTypeById(dimension.getLong("dimtype"));
        if (dimType != null && !dimType.isShowView()) {
            TreeNode node = new TreeNode(ROOT_ID, "0", dimension.getString("name"));
            root.addChild(node);
            addPages(node, new QFilter("dimension", "=", dimensionId));
            return root;
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        Map<String, String> parents = new LinkedHashMap<>(16);
        // The first pass creates every node, so a child listed before its parent can still be
        // linked in the second pass.
        for (DynamicObject row : queryRows()) {
            TreeNode node = createNode(null, row);
            nodes.put(node.getId(), node);
            // Parent ids are stored as strings so they match node ids. Group rows get no pages.
            parents.put(node.getId(), String.valueOf(row.getLong("parent")));
            if (!row.getBoolean("isgroup")) {
                addPages(node, new QFilter("view", "=", row.getLong("id")));
            }
        }
        for (TreeNode node : nodes.values()) {
            // A parent id not found among the nodes, such as 0 for a top-level view, places the
            // node under the root.
            TreeNode parent = nodes.getOrDefault(parents.get(node.getId()), root);
            node.setParentid(parent.getId());
            parent.addChild(node);
        }
        return root;
    }

    /**
     * 成员过多时，一级成员作为分页子节点
     */
    private void addPages(TreeNode node, QFilter members) {
        // The count comes from fetching every matching member id. For example, 500 members stay
        // unpaged, while 501 trigger paging.
        if (QueryServiceHelper.query("epic_member", "id", members.toArray()).size() <= PAGE_SIZE) {
            return;
        }
        for (DynamicObject member : QueryServiceHelper.query("epic_member", "id,name",
                new QFilter[]{members, new QFilter("level", "=", 1)}, "dseq")) {
            // The page node id joins the owner id and the member id, so view 8 with member 31
            // gives "8@31".
            node.addChild(new TreeNode(node.getId(), node.getId() + "@" + member.getLong("id"), member.getString("name")));
        }
    }
}
