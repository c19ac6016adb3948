/*
 * Builds the business-domain tree: a root labelled with the localized "all" text, one node per
 * model, and each business domain under its model node. Model ids are gathered from the domain
 * records and also from the context entity's rows that match the context filters, so a model can
 * appear even when it has no domain. Model nodes carry type "model" and the model id in their data
 * map; domain nodes carry type "domain".
 */
package kd.epm.epic.business.bizmodel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * 数据模型树：隐藏根“#”，体系节点（id 为 "model_" 加体系 id），其下为按 dseq 排序的业务域节点（id 为业务域 id）
 */
public class EpicBizModelTreeBuilder extends AbstractTreeBuilder<DynamicTreeContext> {

    private static final String MODEL_NODE_PREFIX = "model_";

    public EpicBizModelTreeBuilder(DynamicTreeContext context) {
        super(context);
    }

    @Override
    protected TreeNode createRoot() {
        TreeNode root = new TreeNode("", "#", ResManager.loadKDString("全部", "EpicBizModelTreeBuilder_0", "epm-epic-business"));
        // Domains are read without a filter, in the context's sort order, and that order is kept
        // when they are attached below.
        DynamicObject[] domains = QueryServiceHelper.query("epic_businessdomain", "id,name,model", new QFilter[0], context.getOrderby()).toArray(new DynamicObject[0]);
        // The LinkedHashSet drops duplicate model ids and keeps them in first-seen order.
        Set<Long> modelIds = new LinkedHashSet<>();
        for (DynamicObject domain : domains) {
            modelIds.add(domain.getLong("model"));
        }
        for (DynamicObject bizModel : QueryServiceHelper.query(context.getEntity(), "model", context.getqFilters())) {
            modelIds.add(bizModel.getLong("model"));
        }
        Map<Long, TreeNode> modelNodes = new LinkedHashMap<>();
        // Model nodes are added in model number order; a collected id with no matching model
        // record gets no node.
        for (DynamicObject model : QueryServiceHelper.query("epbs_model", "id,name", new QFilter("id", "in", modelIds).toArray(), "number")) {
            Map<String, Object> data = new HashMap<>();
            data.put("type", "model");
            data.put("modelId", String.valueOf(model.getLong("id")));
            // The prefix keeps model node ids apart from domain node ids, which are the raw ids:
            // model 12 becomes "model_12", while domain 12 stays "12".
            TreeNode modelNode = new TreeNode("#", MODEL_NODE_PREFIX + model.getLong("id"), model.getString("name"), data);
            modelNodes.put(model.getLong("id"), modelNode);
            root.addChild(modelNode);
        }
        for (DynamicObject domain : domains) {
            // A domain whose model has no node is attached directly to the root.
            TreeNode parent = modelNodes.getOrDefault(domain.getLong("model"), root);
            Map<String, Object> data = new HashMap<>();
            data.put("type", "domain");
            parent.addChild(new TreeNode(parent.getId(), String.valueOf(domain.getLong("id")), domain.getString("name"), data));
        }
        return root;
    }
}
