/*
 * Builds the dimension tree. A root with id "#" holds a localized "public dimensions" node and one
 * node per model that the queried dimensions refer to. Each dimension sits under its model node,
 * or under the public node when its model is 0. Dimensions come from the context entity, using its
 * fields plus model, its filters and its order. Every node except the root records its type under
 * NODE_TYPE, which getNodeType reads back.
 */
package kd.epm.epic.business.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 维度树：隐藏根“#”，公共维度节点和各体系节点，其下为按 dseq 排序的维度节点
 */
public class EpicDimensionTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    public static final String NODE_TYPE = "nodetype";
    public static final String ROOT_ID = "#";

    public EpicDimensionTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    /**
     * 节点类型：public、model、dimension；根节点或无数据时为 null
     */
    public static String getNodeType(Object nodeData) {
        // The root is built without a data map, so it yields null.
        return nodeData instanceof Map ? (String) ((Map<?, ?>) nodeData).get(NODE_TYPE) : null;
    }

    @Override
    protected TreeNode createRoot() {
        TreeNode root = new TreeNode("", ROOT_ID, "");
        root.setIsOpened(true);
        TreeNode publicNode = node(root, "public", ResManager.loadKDString("公共维度", "EpicDimensionTreeBuilder_1", "epm-epic-business"), "public");
        DynamicObjectCollection dims = QueryServiceHelper.query(context.getEntity(), context.getSelectFields() + ",model",
                context.getqFilters(), context.getOrderby());
        Set<Long> modelIds = new HashSet<>();
        // Public dimensions add id 0 to this set as well.
        dims.forEach(dim -> modelIds.add(dim.getLong("model")));
        Map<Long, TreeNode> modelNodes = new HashMap<>(16);
        for (DynamicObject model : QueryServiceHelper.query("epbs_model", "id,name",
                new QFilter("id", "in", modelIds).toArray(), "number")) {
            // Model nodes are attached to the root after the public node, in model number order,
            // so the public node stays first.
            modelNodes.put(model.getLong("id"), node(root, String.valueOf(model.getLong("id")), model.getString("name"), "model"));
        }
        for (DynamicObject dim : dims) {
            // Model 0 means a public dimension; a dimension whose model has no record is left out
            // of the tree.
            TreeNode parent = dim.getLong("model") == 0L ? publicNode : modelNodes.get(dim.getLong("model"));
            if (parent != null) {
                node(parent, String.valueOf(dim.getLong("id")), dim.getString("name"), "dimension");
            }
        }
        return root;
    }

    /**
     * Attaches a new child that records the parent's id. Container nodes start expanded, while
     * dimension leaves start collapsed.
     */
    private static TreeNode node(TreeNode parent, String id, String text, String nodeType) {
        TreeNode node = new TreeNode(parent.getId(), id, text, new HashMap<>(Collections.singletonMap(NODE_TYPE, nodeType)));
        node.setIsOpened(!"dimension".equals(nodeType));
        parent.addChild(node);
        return node;
    }
}
