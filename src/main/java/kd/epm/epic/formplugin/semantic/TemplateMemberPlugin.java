/*
 * Drives a list page with a template catalog tree on the left and two lists on the right: a
 * dimension list shown for model and public nodes, and a member list shown for catalog nodes. Tree
 * clicks record the selection in page-cache keys, chiefly modelNodeId and cacheTemplateCatalogId.
 * The list filter callbacks read those keys whenever a list refreshes, so a list shows the rows of
 * the node last clicked. Buttons open the catalog form modally or delete a catalog after a
 * confirm. The two sync operations start real-time jobs whose close callbacks reload the tree.
 */
package kd.epm.epic.formplugin.semantic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.dimension.TreeNodeIconUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epic.business.dimension.EpicTemplateTreeBuilder;
import kd.epm.epic.business.task.EpicSyncDataComboTask;
import kd.epm.epic.business.task.EpicSyncDataSetComboTask;

import org.jetbrains.annotations.NotNull;

/**
 * Registers itself for node clicks on the catalog tree and for hyperlink clicks on both lists; the
 * inherited leftSearch and leftSearchNext helpers do the tree search.
 */
public class TemplateMemberPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, LeftTreeSearch, HyperLinkClickListener {

    public static final String TREEVIEWAP = "treeviewap";
    protected static final String DIM_LIST = "dimlist";
    protected static final String DIM_TREE = "dimtree";
    protected static final String MEMBER_LIST = "memberlist";
    /**
     * Page-cache key that holds "1" only while the enter-key search handler is running leftSearch.
     */
    protected static final String IS_SEARCH = "issearch";
    /**
     * Each of these two values is used both as a page-cache flag key and as the close-callback
     * action id of the matching sync job.
     */
    private static final String CALLBACK_SYNC_SEMANTIC = "syncSemanticClose";
    private static final String CALLBACK_SYNC_KNOWLEDGE = "syncKnowledgeClose";
    /**
     * Operation keys compared in afterDoOperation to choose which sync job to start.
     */
    private static final String OP_SYNC_DATA = "sync_data";
    private static final String OP_SYNC_DATASET = "sync_dataset";

    @Override
    public void initialize() {
        super.initialize();
        // 初始化依赖左侧需要添加左树的点击事件
        TreeView dimTreeView = this.getView().getControl(DIM_TREE);
        dimTreeView.addTreeNodeClickListener(this);
        // 列表设置 setFilter 的监听事件
        BillList billList = this.getView().getControl(MEMBER_LIST);
        // The member list is filtered by the overridden setFilter, which reads the cached template
        // catalog id.
        billList.addSetFilterListener(this::setFilter);
        BillList dimList = this.getView().getControl(DIM_LIST);
        // The dimension list control may be absent from the form, so every use of it checks for
        // null.
        if (dimList != null) {
            dimList.addSetFilterListener(this::setDimListFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Fallback filter on id 0, used while no catalog is cached, so the list is never left
        // unfiltered.
        QFilter qFilter = new QFilter("id", "=", 0L);
        Long catalogId = getCacheTemplateCatalogId();
        // getCacheTemplateCatalogId yields 0 when nothing is cached or the text is not numeric.
        // Example: a cached "1024" replaces the fallback with templatecatalog = 1024.
        if (catalogId != 0) {
            qFilter = new QFilter("templatecatalog", "=", catalogId);
        }
        e.getQFilters().add(qFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are handled in click: the three catalog buttons and the previous/next buttons
        // of the tree search.
        this.addClickListeners(new String[]{"btn_adddim", "btn_editdim", "btn_deldim", "searchbefore", "searchnext"});
        this.addItemClickListeners(new String[]{"toolbarap"});
        // 左树搜索
        Search searchap = this.getView().getControl("searchap");
        searchap.addEnterListener(evt -> {
            String text = evt.getText().trim();
            TreeView dimTv = this.getView().getControl("dimtree");
            // The flag is put before the search and removed right after it, so it is present only
            // for the duration of the leftSearch call.
            this.getView().getPageCache().put(IS_SEARCH, "1");
            this.leftSearch(dimTv, text);
            this.getView().getPageCache().remove(IS_SEARCH);
        });
        BillList billList = this.getView().getControl(MEMBER_LIST);
        // Hyperlink clicks on the number column of either list open an edit form; see
        // hyperLinkClick.
        billList.addHyperClickListener(this);
        BillList dimListCtrl = this.getView().getControl(DIM_LIST);
        if (dimListCtrl != null) {
            dimListCtrl.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts with the member list hidden and both sync buttons disabled; treeNodeClick enables
        // the buttons only for model nodes.
        getView().setVisible(false, MEMBER_LIST);
        getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
        // A null focus id makes initDimTree reuse the tree's current focus node.
        initDimTree(null);
    }

    // 初始化树形结构
    private void initDimTree(String focusNodeId) {
        TreeView treeView = this.getView().getControl(DIM_TREE);
        // "0" is treated like null: both fall back to the node the tree view currently has
        // focused.
        if (focusNodeId == null || "0".equals(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        DynamicTreeContext context = getDimTreeContext(focusNodeId);

        // 设置除了基本字段 id,name,parentid,isleaf 外，额外需要的信息
        context.setSelectFields("id,name,number");

        // Builds the catalog tree from the epic_templatecatalog entity into the tree view, using
        // the context's focus, ordering and click-first-child settings.
        AbstractTreeBuilder<?> treeBuilder = new EpicTemplateTreeBuilder(context).buildTree(treeView);
        // 如果根节点是 # 或 0，则隐藏虚拟根节点
        TreeNode root = treeBuilder.getRoot();
        // A root id of "#" or "0" marks a virtual root: the built nodes are cleared, the root is
        // added back, and root visibility is turned off so only its children show.
        if (root.getId().equals("#") || root.getId().equals("0")) {
            // 隐藏虚拟根节点
            treeView.setRootVisible(false);
            treeView.deleteAllNodes();
            treeView.addNode(root);
        }
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            // 处理文件夹图标：根节点下的所有节点显示为文件夹形态
            setDimTreeFolderIcon(root);

            List<TreeNode> leafNodes = new ArrayList<>();
            collectLeafNodes(children, leafNodes);
        }
        // Called after the icons are set, so whatever node click the builder performs sees the
        // finished tree.
        treeBuilder.nodeClick();
    }

    /**
     * 处理树节点图标：根节点下的所有节点设置为文件夹图标
     *
     * @param root 虚拟根节点
     */
    public static void setDimTreeFolderIcon(TreeNode root) {
        // Any exception raised while setting icons is caught and dropped, so an icon failure does
        // not stop the tree from loading.
        try {
            if (root == null) {
                return;
            }
            List<TreeNode> nodes = root.getChildren();
            if (nodes == null || nodes.isEmpty()) {
                return;
            }
            // One visited set is shared by the whole walk, so a node id met twice anywhere in the
            // tree is processed only once.
            setDimTreeFolderIconRecursively(nodes, new HashSet<>(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * 递归设置树节点图标：所有节点设置为文件夹图标
     *
     * @param nodes   当前层级的节点列表
     * @param visited 已访问的节点ID集合，用于防止循环引用
     * @param depth   当前递归深度，用于防止无限递归
     */
    private static void setDimTreeFolderIconRecursively(List<TreeNode> nodes, Set<String> visited, int depth) {
        // 防止无限递归
        if (nodes == null || nodes.isEmpty() || depth >= 20) {
            // Depth 0 is the root's children. Recursion stops at depth 20, so nodes more than 20
            // levels below them keep their old icon.
            return;
        }

        for (TreeNode node : nodes) {
            // 防止循环引用，如果节点已访问过，跳过
            if (!visited.add(node.getId())) {
                continue;
            }

            // 设置文件夹图标
            node.setIcon(TreeNodeIconUtil.FOLDER_ICON);

            // 递归处理子节点
            List<TreeNode> children = node.getChildren();
            if (children != null && !children.isEmpty()) {
                setDimTreeFolderIconRecursively(children, visited, depth + 1);
            }
        }
    }

    private void collectLeafNodes(List<TreeNode> nodes, List<TreeNode> result) {
        // Starts a fresh visited set at depth 0 for each collection run.
        collectLeafNodes(nodes, result, new HashSet<>(), 0);
    }
    
    /**
     * 递归收集树的叶子节点，增加了防无限递归机制
     * @param nodes 当前层级的节点
     * @param result 收集到的叶子节点结果列表
     * @param visited 已访问的节点ID集合，用于防止循环引用
     * @param depth 当前递归深度
     */
    private void collectLeafNodes(List<TreeNode> nodes, List<TreeNode> result, Set<String> visited, int depth) {
        // 防止无限递归，设置递归深度限制
        if (nodes == null || depth >= 20) {
            // Only null is checked here; an empty list simply loops zero times.
            return;
        }
        
        for (TreeNode node : nodes) {
            // 防止循环引用，如果节点已访问过，跳过
            if (!visited.add(node.getId())) {
                continue;
            }
            List<TreeNode> children = node.getChildren();
            if (children == null || children.isEmpty()) {
                // A node with a null or empty child list counts as a leaf; nodes with children are
                // only walked, never added.
                result.add(node);
            } else {
                collectLeafNodes(children, result, visited, depth + 1);
            }
        }
    }

    @NotNull
    private DynamicTreeContext getDimTreeContext(String focusNodeId) {
        // The context reads its nodes from the epic_templatecatalog entity.
        DynamicTreeContext context = new DynamicTreeContext("epic_templatecatalog");
        // 默认选中节点：一般用于从其他页面返回，然后选中原始节点
        context.setFocusTreeId(focusNodeId);
        // 添加额外的树属性，具体属性代表含义 参考 TreePropEnum 中字段解释
        context.addTreeBooleanProp(true, TreePropEnum.TREEVIEW_RootVisible);
        // 默认点击选中节点的第一个子节点
        context.setClickFirstChild(true);
        // Sibling nodes are ordered by the dseq field.
        context.setOrderby("dseq");
        return context;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        try {
            // Opens the catalog form modally in add mode; the button key becomes the
            // close-callback action id, so closedCallBack reloads the tree afterwards.
            if ("btn_adddim".equals(key)) {
                // 新增分类
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epic_templatecatalog");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                showParameter.setStatus(OperationStatus.ADDNEW);
                getView().showForm(showParameter);
            } else if ("btn_editdim".equals(key)) {
                // 编辑分类
                Long id = this.getCacheTemplateCatalogIdWithCheck();
                String name = "";
                // 用于弹窗标题
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epic_templatecatalog", "name", new QFilter("id", "=", id).toArray());
                if (dynamicObject != null) {
                    name = dynamicObject.getString("name");
                }
                BaseShowParameter param = new BaseShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("epic_templatecatalog");
                param.setPkId(id);
                param.setStatus(OperationStatus.EDIT);
                param.setCloseCallBack(new CloseCallBack(this, key));
                param.setCaption(String.format(ResManager.loadKDString("%s分类", "TemplateMemberPlugin_7", "epm-epic-formplugin", new Object[0]), name));
                getView().showForm(param);
            } else if ("btn_deldim".equals(key)) {
                // 删除分类
                Long focusNodeId = this.getCacheTemplateCatalogId();
                // A cached id of 0 means no catalog node is selected, so nothing is deleted.
                if (Objects.equals(focusNodeId, 0L)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "TemplateMemberPlugin_1", "epm-epic-formplugin", new Object[0]));
                    return;
                }
                TreeView treeView = this.getView().getControl(DIM_TREE);
                // The node text for the confirm message comes from the cached tree. If the cached
                // root or the node is missing, no confirm is shown and nothing happens.
                TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(treeView);
                if (rootWithCache != null) {
                    TreeNode treeNode = rootWithCache.getTreeNode(String.valueOf(focusNodeId));
                    if (treeNode != null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_deldim", this);
                        this.getView().showConfirm(String.format(ResManager.loadKDString("删除分类\"%s\"时会将该分类下的模版成员全部删除，是否继续删除？", "TemplateMemberPlugin_2", "epm-epic-formplugin", new Object[0]),
                                treeNode.getText()), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                                confirmCallBacks, null, String.valueOf(focusNodeId));
                    }
                }
            } else if ("searchbefore".equals(key) || "searchnext".equals(key)) {

                TreeView treeView = this.getView().getControl(DIM_TREE);
                // The button key tells the search helper which direction to move among the
                // matches.
                this.leftSearchNext(treeView, key);
            }
        } catch (KDBizException kdBizException) {
            // KDBizExceptions from any branch above end here as a tip notification instead of
            // propagating.
            this.getView().showTipNotification(kdBizException.getMessage());
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both toolbar refresh items rebuild the tree around the current focus node.
        if ("btn_refresh".equals(itemKey) || "bar_refresh".equals(itemKey)) {
            initDimTree(null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        // Failed operations start no sync; a null result is treated as success and falls through.
        if (result != null && !result.isSuccess()) {
            return;
        }
        String opKey = e.getOperateKey();
        try {
            if (OP_SYNC_DATA.equals(opKey)) {
                // 同步元数据
                syncData();
            } else if (OP_SYNC_DATASET.equals(opKey)) {
                // 同步知识库
                syncDataSet();
            }
        } catch (KDBizException ex) {
            getView().showTipNotification(ex.getMessage());
        }
    }

    private void syncData() {
        Long modelId = getModelNodeIdForSync();
        // 0 means no model node is cached or a public node was clicked, because the public branch
        // stores "0".
        if (Objects.equals(modelId, 0L)) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系节点。", "TemplateMemberPlugin_8", "epm-epic-formplugin", new Object[0]));
            return;
        }
        // handleSyncClose acts only when this flag is "1", so it must be set before the job form
        // opens.
        getView().getPageCache().put(CALLBACK_SYNC_SEMANTIC, "1");
        new RealTimeJobBuilder()
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("同步元数据", "TemplateMemberPlugin_12", "epm-epic-formplugin", new Object[0]))
                .setTaskClassName(EpicSyncDataComboTask.class.getName())
                .addCustomParams("modelIds", Collections.singletonList(modelId))
                .showForm(this, new CloseCallBack(this, CALLBACK_SYNC_SEMANTIC));
    }

    private void syncDataSet() {
        Long modelId = getModelNodeIdForSync();
        if (Objects.equals(modelId, 0L)) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系节点。", "TemplateMemberPlugin_8", "epm-epic-formplugin", new Object[0]));
            return;
        }
        getView().getPageCache().put(CALLBACK_SYNC_KNOWLEDGE, "1");
        new RealTimeJobBuilder()
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("同步知识库", "TemplateMemberPlugin_11", "epm-epic-formplugin", new Object[0]))
                .setTaskClassName(EpicSyncDataSetComboTask.class.getName())
                .addCustomParams("modelIds", Collections.singletonList(modelId))
                .showForm(this, new CloseCallBack(this, CALLBACK_SYNC_KNOWLEDGE));
    }

    /**
     * Delegates to getModelNodeId, so the sync buttons and the dimension list filter read the same
     * cached value.
     */
    private Long getModelNodeIdForSync() {
        return getModelNodeId();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView tree = (TreeView) evt.getSource();
        if (DIM_TREE.equals(tree.getKey())) {
            // Other trees are ignored; only clicks on the catalog tree change the cached
            // selection.
            String nodeId = (String) evt.getNodeId();
            // 点击根节点：清除选中的分类，置灰同步按钮，清空并隐藏列表
            if ("#".equals(nodeId) || "0".equals(nodeId)) {
                getPageCache().remove("dimensionId");
                getPageCache().remove("modelNodeId");
                getPageCache().remove("cacheTemplateCatalogId");
                getPageCache().remove("viewTreeId");
                getPageCache().remove("viewId");
                getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
                BillList billList = getView().getControl(MEMBER_LIST);
                billList.setClearSelection(true);
                billList.refreshData();
                this.refreshDimList();
                getView().setVisible(false, DIM_LIST, MEMBER_LIST);
                return;
            }
            TreeNode dimRoot = AbstractTreeBuilder.getRootWithCache(tree);
            TreeNode clickedNode = dimRoot != null ? dimRoot.getTreeNode(nodeId) : null;
            // Node type comes from the node's data. If the node is not in the cached tree the type
            // is null and the click is handled as a catalog node.
            String nodeType = clickedNode != null ? EpicTemplateTreeBuilder.getNodeType(clickedNode.getData()) : null;
            // 体系节点 和 公共节点 点击后展示维度列表
            if ("model".equals(nodeType) || "public".equals(nodeType)) {

                getPageCache().remove("dimensionId");
                getPageCache().remove("cacheTemplateCatalogId");
                // A public node stores "0" as the model id. The dimension list is then filtered on
                // model = 0, and the sync helpers refuse to run.
                getPageCache().put("modelNodeId", "public".equals(nodeType) ? "0" : nodeId);

                getView().setVisible(true, DIM_LIST);
                getView().setVisible(false, MEMBER_LIST);
                BillList memberList = getView().getControl(MEMBER_LIST);
                memberList.setClearSelection(true);
                memberList.refreshData();
                // Sync buttons are enabled only for model nodes; public nodes leave them disabled.
                getView().setEnable("model".equals(nodeType), "btn_sync_data", "btn_sync_dataset");
                this.setDimListNamePath(clickedNode, dimRoot);
                this.refreshDimList();
                return;
            }
            getPageCache().remove("modelNodeId");
            // The catalog branch drops the model id and caches the catalog id before refreshing,
            // so setFilter sees the new catalog.
            this.cacheTemplateCatalogId(nodeId);
            // 点击分类节点 展示模版成员
            getView().setVisible(false, DIM_LIST);
            getView().setVisible(true, MEMBER_LIST);
            getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
            // The label shows the path from the top node to the clicked node, for example "Model A
            // / Catalog B".
            this.setDimListNamePath(clickedNode, dimRoot);
            BillList memberList = getView().getControl(MEMBER_LIST);
            memberList.setClearSelection(true);
            memberList.refreshData();
        }
    }

    private void setDimListNamePath(TreeNode clickedNode, TreeNode dimRoot) {
        try {
            List<String> pathParts = new ArrayList<>();
            buildPathParts(clickedNode, dimRoot, pathParts);
            Label label = this.getControl("membername");
            // Any exception, such as a missing label control, is swallowed, so the click handling
            // still finishes.
            label.setText(String.join(" / ", pathParts));
        } catch (Exception ex) {
        }
    }

    private void buildPathParts(TreeNode startNode, TreeNode root, List<String> pathParts) {
        if (startNode == null || root == null) {
            return;
        }
        List<String> parts = new ArrayList<>();
        TreeNode cur = startNode;
        int limit = 20;
        Set<String> visited = new HashSet<>();
        // Walks up through parents. It stops at the "0" root, which is not added, at a repeated
        // id, or after at most 20 nodes: limit is tested before it is decremented, so the 21st
        // test sees 0.
        while (cur != null && !cur.getId().equals("0") && limit-- > 0 && visited.add(cur.getId())) {
            // Inserting at index 0 turns the upward walk into top-down order.
            parts.add(0, cur.getText());
            String parentId = cur.getParentid();
            // The current node is already added, so a node whose parent is null, "root" or "#"
            // ends the path as its first part.
            if (parentId == null || "root".equals(parentId) || "#".equals(parentId)) {
                break;
            }
            TreeNode parentNode = root.getTreeNode(parentId);
            if (parentNode == null) {
                break;
            }
            cur = parentNode;
        }
        // Parts are appended to the caller's list only after the walk, never partially.
        pathParts.addAll(parts);
    }

    protected void refreshDimList() {
        BillList dimList = getView().getControl(DIM_LIST);
        if (dimList != null) {
            dimList.setClearSelection(true);
            dimList.refreshData();
        }
    }

    protected void cacheTemplateCatalogId(String templateCatalogId) {
        // "#" is the virtual root and is stored as "0", which the getters treat as no selection.
        this.getView().getPageCache().put("cacheTemplateCatalogId", templateCatalogId.equals("#") ? "0" : templateCatalogId);
    }

    protected Long getCacheTemplateCatalogId() {
        try {
            String id = getPageCache().get("cacheTemplateCatalogId");
            // A missing key or non-numeric text yields 0 rather than an exception.
            return id != null ? Long.parseLong(id) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private Long getCacheTemplateCatalogIdWithCheck() {
        Long catalogId = this.getCacheTemplateCatalogId();
        if (catalogId == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择分类", "TemplateMemberPlugin_3", "epm-epic-formplugin", new Object[0]));
        }
        return catalogId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        try {
            // member_edit comes from editMember and catalog_edit from editTemplateCatalog; each
            // refreshes only its own list.
            if ("member_edit".equals(actionId)) {
                refreshList();
            } else if ("catalog_edit".equals(actionId)) {
                refreshDimList();
            } else if ("btn_adddim".equals(actionId) || "btn_editdim".equals(actionId)) {
                // 新增或编辑分类后刷新左树，编辑有返回数据时提示保存成功
                if ("btn_editdim".equals(actionId) && !ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TemplateMemberPlugin_4", "epm-epic-formplugin", new Object[0]));
                }
                Object returnData = closedCallBackEvent.getReturnData();
                // A Long return value becomes the new focus id; anything else keeps the tree's
                // current focus.
                if (returnData instanceof Long) {
                    initDimTree(String.valueOf(returnData));
                } else {
                    initDimTree(null);
                }
            } else if (CALLBACK_SYNC_SEMANTIC.equals(actionId)) {
                // The job's return data is cast to a map and passed on with the matching flag key
                // and success text.
                handleSyncClose(CALLBACK_SYNC_SEMANTIC, ResManager.loadKDString("同步元数据完成。", "TemplateMemberPlugin_9", "epm-epic-formplugin", new Object[0]), (Map<String, Object>) closedCallBackEvent.getReturnData());
            } else if (CALLBACK_SYNC_KNOWLEDGE.equals(actionId)) {
                handleSyncClose(CALLBACK_SYNC_KNOWLEDGE, ResManager.loadKDString("同步知识库完成。", "TemplateMemberPlugin_10", "epm-epic-formplugin", new Object[0]), (Map<String, Object>) closedCallBackEvent.getReturnData());
            }
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    private void handleSyncClose(String cacheKey, String successMsg, Map<String, Object> returnData) {
        // Returns without clearing anything unless the flag set by syncData or syncDataSet is
        // present.
        if (!"1".equals(getView().getPageCache().get(cacheKey))) {
            return;
        }
        try {
            Object taskEnd = returnData == null ? null : returnData.get("taskend");
            // Only a taskend value equal to the string "true" counts as finished. The early return
            // still runs the finally block, so the flag is removed either way.
            if (!Objects.equals(taskEnd, "true")) {
                return;
            }
            JobResult result = RealTimeJobBuilder.getJobResult(returnData);
            // Any result code other than "200" is thrown with the job's message and shown as a tip
            // by the catch below.
            if (!"200".equals(result.getCode())) {
                throw new KDBizException(result.getMessage());
            }
            getView().showSuccessNotification(successMsg);
            // The tree is reloaded only after a successful job.
            initDimTree(null);
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
        } finally {
            getView().getPageCache().remove(cacheKey);
        }
    }

    private void refreshList() {
        Long catalogId = getCacheTemplateCatalogId();
        // Nothing is refreshed when no catalog is cached, so the member list stays as it was.
        if (catalogId != 0) {
            getView().setVisible(true, MEMBER_LIST);
            BillList memberList = getView().getControl(MEMBER_LIST);
            memberList.setClearSelection(true);
            memberList.refreshData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the Yes answer on the delete confirm acts; No or closing the box does nothing.
        if ("btn_deldim".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customValue = evt.getCustomVaule();
            // The custom value is the catalog id string set when the confirm was shown.
            this.deleteTemplateCatalog(Long.parseLong(customValue));
        }
    }

    private void deleteTemplateCatalog(Long catalogId) {
        // Runs the standard delete operation on the catalog entity for this single id.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "epic_templatecatalog", new Object[]{catalogId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TemplateMemberPlugin_5", "epm-epic-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("删除失败。", "TemplateMemberPlugin_6", "epm-epic-formplugin", new Object[0]));
        }
        // The tree is reloaded whether the delete succeeded or failed.
        this.initDimTree(null);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        Control source = (Control) hyperLinkClickEvent.getSource();
        // A number link on the dimension list opens the catalog editor. The return keeps the
        // member-list check below from running.
        if (DIM_LIST.equals(source.getKey()) && "number".equals(fieldName)) {
            BillList dimList = (BillList) source;
            Object pkId = dimList.getFocusRowPkId();
            if (pkId != null) {
                // The focused row's primary key is cast to Long, because both lists are expected
                // to hold Long ids.
                this.editTemplateCatalog((Long) pkId);
            }
            return;
        }
        if (MEMBER_LIST.equals(source.getKey()) && "number".equals(fieldName)) {
            BillList memberList = (BillList) source;
            Object pkId = memberList.getFocusRowPkId();
            if (pkId != null) {
                this.editMember((Long) pkId);
            }
        }
    }

    protected void editTemplateCatalog(Long catalogId) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("epic_templatecatalog");
        param.setPkId(catalogId);
        param.setStatus(OperationStatus.EDIT);
        param.setBillStatus(BillOperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // On close, catalog_edit refreshes only the dimension list.
        param.setCloseCallBack(new CloseCallBack(this, "catalog_edit"));
        getView().showForm(param);
    }

    protected void editMember(Long editId) {
        BaseShowParameter editShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(editShowParameter, getView(), getBizAppId());
        editShowParameter.setStatus(OperationStatus.EDIT);
        editShowParameter.setFormId("epic_template_member");
        editShowParameter.setBillStatus(BillOperationStatus.EDIT);
        // The member editor opens in a new main tab. On close, member_edit refreshes the member
        // list if a catalog is still cached.
        editShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        editShowParameter.setPkId(editId);
        editShowParameter.setCloseCallBack(new CloseCallBack((this), "member_edit"));
        this.getView().showForm(editShowParameter);
    }

    protected void setDimListFilter(SetFilterEvent e) {
        // getModelNodeId never returns null, so unboxing to long is always possible; with no model
        // cached the filter becomes model = 0.
        long modelId = getModelNodeId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        e.getQFilters().add(qFilter);
    }

    protected Long getModelNodeId() {
        try {
            // Same parsing rule as the catalog id: a missing key or bad text gives 0.
            String id = getPageCache().get("modelNodeId");
            return id != null ? Long.parseLong(id) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
