/*
 * Builds the template catalog tree. A root with id "#" holds a localized public node and one node
 * per model that the queried catalogs refer to. Each catalog sits under its model node, or under
 * the public node when its model is 0. Catalogs come from the context entity, using its fields,
 * filters and order, and keep that order under each parent. Each node's data map records its type
 * under TYPE, which getNodeType reads back.
 */
package kd.epm.epic.business.dimension;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * 模版分类树：隐藏根“#”，公共节点和各体系节点，其下为按 dseq 排序的分类节点
 */
public class EpicTemplateTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    public static final String TYPE = "type";
    public static final String PUBLIC_NODE_ID = "public";

    public EpicTemplateTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createRoot() {
        TreeNode root = new TreeNode("", "#", ResManager.loadKDString("全部", "EpicTemplateTreeBuilder_0", "epm-epic-business"));
        TreeNode publicNode = new TreeNode("#", PUBLIC_NODE_ID, ResManager.loadKDString("公共", "EpicTemplateTreeBuilder_1", "epm-epic-business"), typeData("public"));
        root.addChild(publicNode);
        Map<Long, TreeNode> modelNodes = new LinkedHashMap<>();
        Map<Long, DynamicObject> catalogs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(context.getEntity(), context.getSelectFields() + ",model", context.getqFilters(), context.getOrderby())) {
            catalogs.put(row.getLong("id"), row);
            // Null placeholders collect the distinct model ids in first-seen order; real nodes
            // replace them below.
            modelNodes.put(row.getLong("model"), null);
        }
        // Model nodes follow model number order and come after the public node.
        for (DynamicObject model : QueryServiceHelper.query("epbs_model", "id,name", new QFilter("id", "in", modelNodes.keySet()).toArray(), "number")) {
            String modelId = String.valueOf(model.getLong("id"));
            TreeNode modelNode = new TreeNode("#", modelId, model.getString("name"), typeData("model"));
            modelNodes.put(model.getLong("id"), modelNode);
            root.addChild(modelNode);
        }
        // This mapping is added after the model query, so model 0 always resolves to the public
        // node.
        modelNodes.put(0L, publicNode);
        for (DynamicObject row : catalogs.values()) {
            // A model id still mapped to its null placeholder had no model record, so its catalogs
            // are left out of the tree.
            TreeNode parent = modelNodes.get(row.getLong("model"));
            if (parent != null) {
                parent.addChild(new TreeNode(parent.getId(), String.valueOf(row.getLong("id")), row.getString("name"), typeData("catalog")));
            }
        }
        return root;
    }

    private static Map<String, Object> typeData(String type) {
        Map<String, Object> data = new HashMap<>();
        data.put(TYPE, type);
        return data;
    }

    /**
     * 节点类型：public、model、catalog；无数据时为 null
     */
    public static String getNodeType(Object nodeData) {
        return nodeData instanceof Map ? (String) ((Map<?, ?>) nodeData).get(TYPE) : null;
    }
}
