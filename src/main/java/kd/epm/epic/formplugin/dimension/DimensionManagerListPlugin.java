/*
 * Drives a dimension management list form. On the left is a dimension tree of model, public and
 * dimension nodes, and next to it a view tree for the chosen dimension. The member area is either
 * a tree grid or a paged member bill list, and a dimension list takes its place for model and
 * public nodes. Node clicks write the current selection into page cache keys (dimensionId,
 * modelNodeId, viewId, viewTreeId, isShowByPage), and filters, refreshes, buttons and exports read
 * those keys back rather than the controls. Buttons open forms or background jobs whose close
 * callbacks, told apart by action id, rebuild the trees or refresh the member area.
 */
package kd.epm.epic.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.dimension.TreeNodeIconUtil;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.model.bean.DimManagerMemberTree;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.RowTreeNode;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epic.business.dimension.EpicDimensionTreeBuilder;
import kd.epm.epic.business.dimension.EpicViewMemberDynamicTreeBuilder;
import kd.epm.epic.business.dimension.export.EpicMemberExcelExportHelper;
import kd.epm.epic.business.dimension.export.EpicMemberExportTask;
import kd.epm.epic.business.task.EpicSyncDataComboTask;
import kd.epm.epic.business.task.EpicSyncDataSetComboTask;

import org.jetbrains.annotations.NotNull;

/**
 * <h1>维度管理</h1>
 * <p>管理维度树、视图树、维度列表和成员列表
 */
public class DimensionManagerListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, LeftTreeSearch,
        HyperLinkClickListener {
    /**
     * Key of the view tree control; its node ids are view ids, paged member nodes of the form
     * viewId@memberId, or root.
     */
    protected final static String VIEW_TREE = "viewtree";
    /**
     * Key of the left dimension tree; node ids are dimension ids, model node ids, or # and 0 for
     * the root, told apart by the node type stored in each node's data.
     */
    protected final static String DIM_TREE = "dimtree";
    /**
     * Key of the tree entry grid that shows a view's members as a tree when not paged; it is also
     * the entry name used for row creation, reading and deletion on the model.
     */
    protected final static String MEMBER_TREE = "treeentryentity";
    /**
     * Key of the paged member bill list, visible when isShowByPage is 1; its rows are limited by
     * setFilter.
     */
    protected final static String MEMBER_LIST = "memberlist";
    /** 维度列表 */
    protected final static String DIM_LIST = "dimlist";
    /**
     * Entry key registered as a custom control when the form initializes.
     */
    protected final static String MEMBER_ENTITY = "entryentity";
    /**
     * Page cache key set to 1 only while a left-tree search runs; initMemberTree skips reselecting
     * rows while it is set.
     */
    protected final static String IS_SEARCH = "issearch";


    /**
     * Wires listeners for this form instance: both trees report clicks to treeNodeClick, the
     * member list gets column, row-packaging and filter hooks, and the dimension list, when the
     * layout has one, gets its own filter so it can be limited to a model.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(MEMBER_ENTITY);

        final TreeView treeView = this.getView().getControl(VIEW_TREE);
        treeView.addTreeNodeClickListener(this);

        final TreeView dimTreeView = this.getView().getControl(DIM_TREE);
        dimTreeView.addTreeNodeClickListener(this);

        // Column creation goes through beforeCreateListColumns, so the datatype, debit/credit and
        // default currency columns follow the selected dimension's type.
        final BillList billList = this.getView().getControl(MEMBER_LIST);
        // 遍历列
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        // 遍历行
        billList.addPackageDataListener(this::packageData);
        billList.addSetFilterListener(this::setFilter);

        final BillList dimList = this.getView().getControl(DIM_LIST);
        // The dimension list is optional in the layout, so a null control is tolerated here as
        // well as in registerListener and refreshDimList.
        if (dimList != null) {
            dimList.addSetFilterListener(this::setDimListFilter);
        }
    }

    /**
     * 校验维度和维度成员的查询权限
     */
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Resolves the app's primary key id from the app id in the show parameter; the permission
        // check takes that id.
        final String appPkId = AppMetadataCache.getAppInfo(e.getFormShowParameter().getAppId()).getId();

        // A result of 0 means no permission. The dimension check runs first, so a user lacking
        // both rights sees only the dimension message, and the form is cancelled before any tree
        // is built.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_NULL", 0L, appPkId, "epic_dimension", "47150e89000000ac") == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“维度”的“查询”权限，请联系管理员。", "DimensionManagerListPlugin_1", "epm-epic-formplugin"));
        } else if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_NULL", 0L, appPkId, "epic_member", "47150e89000000ac") == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无“维度成员”的“查询”权限，请联系管理员。", "DimensionManagerListPlugin_2", "epm-epic-formplugin"));
        }
    }

    /**
     * 只有当数据类型打开的时候，才展示数据类型
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The same hook can fire for other bill lists, so the source key is checked and only the
        // member list's columns are changed.
        BillList list = (BillList) args.getSource();
        try {
            // 只处理成员列表的列
            if (!list.getKey().equals(MEMBER_LIST)) {
                return;
            }
            // With no dimension selected the id is 0, getDimTypeBeanByDimensionId returns null,
            // and the columns stay as designed.
            Long dimensionId = getDimensionId();
            DimTypeEnum dimTypeEnum = getDimTypeEnumByDimensionId(dimensionId);
            if (dimTypeEnum == null) {
                return;
            }

            //数据类型列
            IListColumn listColumn = args.getListColumn("datatype");
            //设置数据类型列
            if (listColumn != null) {
                // The datatype column is shown only for dimension types that carry a data type; it
                // gets 63 when shown and 0 when hidden.
                listColumn.setVisible(dimTypeEnum.hasDataType() ? 63 : 0);
            }

            List<IListColumn> listColumns = args.getListColumns();
            //添加借贷算法列
            if (dimTypeEnum == DimTypeEnum.Account) {
                // The extra combo column is inserted at index 5, so the list must already hold at
                // least five columns or List.add throws; Account adds the debit/credit algorithm
                // column and Entity adds the default currency column read through
                // defcurrency.name.
                listColumns.add(5,
                        BillListUtil.createComboListColumn("drcrdirect", "drcrdirect", ResManager.loadKDString("借贷算法", "DimensionManagerListPlugin_3", "epm-epic-formplugin")));
            } else if (dimTypeEnum == DimTypeEnum.Entity) {
                listColumns.add(5,
                        BillListUtil.createComboListColumn("defcurrency", "defcurrency.name", ResManager.loadKDString("默认币", "DimensionManagerListPlugin_4", "epm-epic-formplugin")));
            }

        } catch (KDBizException e) {
            // Business errors, such as an unreadable dimension, show as a tip instead of breaking
            // column creation.
            this.getView().showTipNotification(e.getMessage());
        }


    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // This starting filter on id 0 is kept whenever the list is not paged, no view node is
        // focused, or the focused member no longer exists.
        QFilter qFilter = new QFilter("id", QCP.equals, 0L);
        if (isShowByPage()) {
            //视图树焦点id
            String viewTreeFocusId = getViewTreeFocusId();
            if (viewTreeFocusId != null) {
                // A focus id like 123@456 names view node 123 and member 456; a plain id like 123
                // names a view, and 0 stands for the dimension itself.
                String[] ids = viewTreeFocusId.split("@");
                if (ids.length > 1) {
                    long memberId = Long.parseLong(ids[1]);

                    //查询成员的视图、长编码、维度
                    DynamicObject member = QueryServiceHelper.queryOne("epic_member", "view,longnumber,dimension", new QFilter("id", QCP.equals, memberId).toArray());
                    if (member != null) {
                        long memberViewId = member.getLong("view");
                        String longnumber = member.getString("longnumber");
                        if (memberViewId != 0) {
                            // Descendants carry the member's long number followed by !, so with
                            // longnumber A!B the filter matches A!B!C and deeper, plus member 456
                            // itself. A member with no view is matched within its dimension
                            // instead of within a view.
                            qFilter = new QFilter("view", QCP.equals, memberViewId)
                                    .and(new QFilter("longnumber", QCP.like, longnumber + "!%")
                                            .or(new QFilter("id", QCP.equals, memberId)));
                        } else {
                            long dimId = member.getLong("dimension");
                            qFilter = new QFilter("dimension", QCP.equals, dimId)
                                    .and(new QFilter("longnumber", QCP.like, longnumber + "!%").or(new QFilter("id", QCP.equals, memberId)));
                        }
                    }
                } else {
                    // For a plain focus id, a non-zero value limits the list to that view; 0 falls
                    // back to the whole selected dimension, and if that is also 0 the id-0 filter
                    // stays.
                    long focusId = Long.parseLong(viewTreeFocusId);
                    if (focusId != 0) {
                        qFilter = new QFilter("view", QCP.equals, focusId);
                    } else {
                        long dimId = getDimensionId();
                        if (dimId != 0) {
                            qFilter = new QFilter("dimension", QCP.equals, dimId);
                        }
                    }
                }
            }

        }


        e.getQFilters().add(qFilter);
        // Ordering by level and then dseq puts parents ahead of their children in the paged list.
        e.setOrderBy("level,dseq");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮点击事件
        this.addClickListeners("btn_adddim", "btn_editdim", "btn_deldim", "searchbefore", "searchnext");
        // 按钮分组内下拉项点击事件
        this.addItemClickListeners("operationtoor", "toolbarap");
        final Search searchap = this.getView().getControl("searchap");
        // Pressing enter in the search box searches the dimension tree. IS_SEARCH is set only for
        // that call and removed afterwards, so a member-tree rebuild run during the search does
        // not reselect rows.
        searchap.addEnterListener((final SearchEnterEvent evt) -> {
            String text = evt.getText().trim();
            TreeView dimTv = this.getView().getControl(DIM_TREE);
            this.getView().getPageCache().put(IS_SEARCH, "1");
            this.leftSearch(dimTv, text);
            this.getView().getPageCache().remove(IS_SEARCH);
        });
        //超链接点击事件
        TreeEntryGrid entryGrid = this.getView().getControl(MEMBER_TREE);
        entryGrid.addHyperClickListener(this);

        final BillList billList = this.getView().getControl(MEMBER_LIST);
        billList.addHyperClickListener(this);

        final BillList dimListCtrl = this.getView().getControl(DIM_LIST);
        if (dimListCtrl != null) {
            dimListCtrl.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both lists start hidden and the sync buttons disabled until a model or public node is
        // clicked. The tree is built with no explicit focus, so initDimTree falls back to the tree
        // state's focus node.
        this.getView().setVisible(false, MEMBER_LIST, DIM_LIST);
        this.getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
        initDimTree(null);
    }

    /**
     * 获取焦点的树节点
     *
     * @return 焦点的树节点
     */
    protected String getViewTreeFocusId() {
        // Returns the raw view tree node id cached by cacheViewId, possibly in the form
        // viewId@memberId, or null before any view node is clicked.
        return this.getPageCache().get("viewTreeId");
    }

    /**
     * 获取选中的视图id
     *
     * @return 视图id，没有则为0
     */
    protected long getViewId() {
        String viewIdStr = this.getPageCache().get("viewId");
        // Reads the id cached by cacheViewId; a missing key yields 0, while a non-numeric value
        // would throw NumberFormatException.
        return viewIdStr != null ? Long.parseLong(viewIdStr) : 0L;
    }

    /**
     * 获取左侧维度树的选中的维度，没有选中维度则为0
     * @return 维度id没有则为0，不可能为null
     */
    protected Long getDimensionId() {
        // Long.parseLong also throws NumberFormatException for a null string, so a missing key and
        // a removed one both yield 0; the key is removed on model, public and root clicks.
        try {
            String dimensionIdStr = this.getPageCache().get("dimensionId");
            return Long.parseLong(dimensionIdStr);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 获取左侧维度树的选中的维度，没有选中维度时抛出异常
     *
     * @return 维度id
     */
    private Long getDimensionIdWithCheck() {
        final Long dimensionId = getDimensionId();
        // When reached from click, itemClick or closedCallBack, this KDBizException is caught
        // there and shown as a tip.
        if (dimensionId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择维度", "DimensionManagerListPlugin_5", "epm-epic-formplugin"));
        }
        return dimensionId;
    }

    /**
     * 通过维度id显示其下属视图树
     */
    private void initViewTreeRouter(final String focusNodeId) {
        // Single entry point for rebuilding the view tree, used after a dimension click and after
        // members are added or imported in tree mode.
        this.initViewTree(focusNodeId);
    }

    /**
     * 构造视图树
     *
     * @param focusNodeId 焦点节点
     */
    private void initViewTree(final String focusNodeId) {

        final Long dimensionId = getDimensionId();
        final TreeView treeView = this.getView().getControl(VIEW_TREE);
        String curFocusNodeId = focusNodeId;
        // A null or 0 focus keeps the node the client tree has focused now, so a rebuild keeps the
        // user's place.
        if (curFocusNodeId == null || "0".equals(curFocusNodeId)) {
            curFocusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        // Only views of the cached dimension are loaded; with no dimension selected the id is 0.
        QFilter qFilter = new QFilter("dimension", "=", dimensionId);
        DynamicTreeContext context = new DynamicTreeContext("epic_dimension_view");
        context.setSelectFields("id,number,name,parent,isgroup");
        context.setOrderby("createtime");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(curFocusNodeId);
        // The builder is set to click the first child, allow several roots, hide selection of the
        // root and show names; the dimension id also goes to EpicViewMemberDynamicTreeBuilder as a
        // custom parameter.
        context.setClickFirstChild(true);
        context.setMultiRoot(true);
        context.addTreeBooleanProp(false, TreePropEnum.TREENODE_CanSelectRoot);
        context.setShowTypeEnum(ShowTypeEnum.NAME);
        HashMap<String, Object> customParam = new HashMap<>(16);
        customParam.put("dimensionId", getDimensionId());
        context.setCustomParams(customParam); //传递参数 维度id
        AbstractTreeBuilder<?> treeBuilder = new EpicViewMemberDynamicTreeBuilder(context).buildTree(treeView);
        TreeNodeIconUtil.setViewIcon(treeBuilder.getRoot());
        // View icons are set on the built root before the builder's node click runs.
        treeBuilder.nodeClick();

    }


    /**
     * 构造维度树
     *
     * @param focusNodeId 焦点节点id
     */
    private void initDimTree(final String focusNodeId) {
        final TreeView treeView = this.getView().getControl(DIM_TREE);
        String curFocusNodeId = focusNodeId;
        // Same focus fallback as the view tree: null or 0 keeps the client tree's current focus
        // node.
        if (curFocusNodeId == null || "0".equals(curFocusNodeId)) {
            curFocusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        final DynamicTreeContext context = this.getDimTreeContext(curFocusNodeId);
        // Only id, name and number are selected; each node's type is read from its data through
        // EpicDimensionTreeBuilder.getNodeType.
        context.setSelectFields("id,name,number");
        AbstractTreeBuilder<?> treeBuilder = new EpicDimensionTreeBuilder(context).buildTree(treeView);
        final TreeNode root = treeBuilder.getRoot();
        // When the built root is the # or 0 node, the client tree is emptied, its root hidden, and
        // that root added again, so nodes from an earlier build do not remain.
        if (root.getId().equals("#") || root.getId().equals("0")) {
            treeView.setRootVisible(false);
            treeView.deleteAllNodes();
            treeView.addNode(root);
        }
        // 为维度树文件夹节点设置图标
        final List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            // Folder icons are set first; dimension nodes then get type icons from one batched
            // query instead of one query per node.
            setDimTreeFolderIcon(root);
            // 收集所有维度节点（递归遍历公共维度和体系节点）
            List<TreeNode> dimNodes = new java.util.ArrayList<>();
            collectDimensionNodes(children, dimNodes);
            if (!dimNodes.isEmpty()) {
                // 批量查询维度数据，为维度节点设置图标
                List<Long> ids = dimNodes.stream().map(x -> Long.parseLong(x.getId())).collect(Collectors.toList());
                // Dimension node ids are parsed as numeric dimension ids; dimtype is read under
                // the alias dtypeid in the rows passed to TreeNodeIconUtil.setDimTypeIcon.
                DynamicObjectCollection types = QueryServiceHelper.query("epic_dimension", "id, dimtype as dtypeid", new QFilter[]{new QFilter("id", "in", ids)});
                TreeNodeIconUtil.setDimTypeIcon(types, dimNodes);
            }
        }
        // The node click runs last, after the tree content and icons are final.
        treeBuilder.nodeClick();
    }

    /**
     * 为维度树文件夹节点设置图标
     * 有子节点的节点和公共维度节点设置文件夹图标
     *
     * @param root 树根节点
     */
    public static void setDimTreeFolderIcon(TreeNode root) {
        // Any exception, including one from node data, is swallowed, so icon trouble never stops
        // the tree from loading; the root itself gets no icon, only its descendants do.
        try {
            if (root == null) {
                return;
            }
            List<TreeNode> nodes = root.getChildren();
            if (nodes == null || nodes.isEmpty()) {
                return;
            }
            setDimTreeFolderIconRecursively(nodes, new HashSet<>(), 0);
        } catch (Exception e) {
            // 图标设置失败不影响主功能
        }
    }

    /**
     * 递归设置维度树节点图标
     *
     * @param nodes 节点列表
     */
    private static void setDimTreeFolderIconRecursively(List<TreeNode> nodes, Set<String> visited, int depth) {
        // 使用已构建的树数据结构
        if (nodes == null || nodes.isEmpty() || depth >= 20) {
            return;
        }
        // Depth is capped at 20 levels and a shared visited set skips ids already seen, so a cycle
        // or repeated id cannot recurse forever; nodes past the cap keep their default icons.
        for (TreeNode node : nodes) {
            if (!visited.add(node.getId())) {
                continue; // 跳过已处理的节点，避免循环引用
            }
            String nodeType = EpicDimensionTreeBuilder.getNodeType(node.getData());
            List<TreeNode> children = node.getChildren();
            // Any node with children becomes a folder. A childless node becomes a folder only when
            // it is a public node, so an empty public grouping still looks like a folder while
            // leaf dimensions keep the icons set later by type.
            if (children != null && !children.isEmpty()) {
                // 有子节点的节点，设置默认文件夹图标
                node.setIcon(TreeNodeIconUtil.FOLDER_ICON);
                // 递归处理子节点
                setDimTreeFolderIconRecursively(children, visited, depth + 1);
            } else {
                // 没有子节点的文件夹节点
                if ("public".equals(nodeType)) {
                    // 公共维度设置文件夹图标
                    node.setIcon(TreeNodeIconUtil.FOLDER_ICON);
                }
            }
        }
    }

    /**
     * 递归收集所有维度节点（nodetype为dimension）
     *
     * @param nodes  节点列表
     * @param result 结果集合，用于收集维度节点
     */
    private void collectDimensionNodes(List<TreeNode> nodes, List<TreeNode> result) {
        // Starts each collection with a fresh visited set at depth 0.
        collectDimensionNodes(nodes, result, new HashSet<>(), 0);
    }

    /**
     * 递归收集维度节点（带循环检测和深度限制）
     */
    private void collectDimensionNodes(List<TreeNode> nodes, List<TreeNode> result, Set<String> visited, int depth) {
        // Same 20-level cap and visited set as the icon walk. Children are searched under
        // dimension nodes too, so nested dimensions are collected. Example: model M with
        // dimensions D1 and D2, plus public P with D3, yields D1, D2, D3 in tree order.
        if (nodes == null || depth >= 20) {
            return;
        }
        for (TreeNode node : nodes) {
            if (!visited.add(node.getId())) {
                continue; // 避免循环
            }
            String nodeType = EpicDimensionTreeBuilder.getNodeType(node.getData());
            if ("dimension".equals(nodeType)) {
                result.add(node);
            }
            List<TreeNode> children = node.getChildren();
            if (children != null && !children.isEmpty()) {
                collectDimensionNodes(children, result, visited, depth + 1);
            }
        }
    }

    /**
     * 构造维度树的通用模型
     *
     * @param focusNodeId 焦点节点
     * @return 动态树模型
     */
    @NotNull
    private DynamicTreeContext getDimTreeContext(final String focusNodeId) {
        // Shared dimension tree settings: hidden root, first child clicked, ordering by dseq.
        // Callers add the select fields.
        final DynamicTreeContext context = new DynamicTreeContext("epic_dimension");         // 实体编码
        context.setFocusTreeId(focusNodeId);     // 焦点节点
        context.addTreeBooleanProp(false, TreePropEnum.TREEVIEW_RootVisible); // 树的属性：不显示根节点
        context.setClickFirstChild(true); // 属性：定位第一个子节点
        context.setOrderby("dseq");
        return context;
    }

    /**
     * 按钮点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        try {
            // Add opens the dimension form modally with an empty parameter map; its close callback
            // uses the button key, so closedCallBack rebuilds the dimension tree.
            if ("btn_adddim".equals(key)) {
                Map<String, Object> params = new HashMap<>(16);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epic_dimension");
                showParameter.setCustomParams(params);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                showParameter.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(showParameter);
            } else if ("btn_editdim".equals(key)) {
                // Edit needs a selected dimension. The name, read through the epbs_dimension
                // metadata entity, only builds the caption, and an unfound row leaves it empty.
                Long id = getDimensionIdWithCheck();
                //查询名字
                String name = "";
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getMetaDataEntity(this.getView(), "epbs_dimension"), "name", new QFilter("id", QCP.equals, id).toArray());
                if (dynamicObject != null) {
                    name = dynamicObject.getString("name");
                }


                BaseShowParameter param = new BaseShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("epic_dimension");
                param.setPkId(id);
                param.setStatus(OperationStatus.EDIT);
                param.setCloseCallBack(new CloseCallBack(this, key));
                param.setCaption(String.format(ResManager.loadKDString("%s维度", "DimensionManagerListPlugin_6", "epm-epic-formplugin"), name));
                this.getView().showForm(param);
            } else if ("btn_deldim".equals(key)) {
                // Delete asks for confirmation only when the cached id is non-zero and present in
                // the cached dimension tree; otherwise nothing happens. The id travels as the
                // confirm's custom value string and comes back in confirmCallBack.
                final Long focusNodeId = getDimensionId();
                if (!Objects.equals(focusNodeId, 0L)) {
                    final TreeView treeView = this.getView().getControl(DIM_TREE);
                    final TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(treeView);
                    if (rootWithCache != null) {
                        TreeNode treeNode = rootWithCache.getTreeNode(String.valueOf(focusNodeId));
                        if (treeNode != null) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                            this.getView().showConfirm(
                                    String.format(ResManager.loadKDString("删除维度“%s”时会将该维度下的视图组、视图、成员全部删除，是否继续删除？",
                                            "DimensionManagerListPlugin_8", "epm-epic-formplugin"), treeNode.getText()),
                                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                                    confirmCallBacks, null, String.valueOf(focusNodeId)
                            );
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的维度。",
                            "DimensionManagerListPlugin_7", "epm-epic-formplugin"));
                }
            } else if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                // The button key is passed through to leftSearchNext from LeftTreeSearch, so both
                // buttons share one handler.
                final TreeView treeView = this.getView().getControl(DIM_TREE);
                this.leftSearchNext(treeView, key);
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 删除维度
     *
     * @param dimId 维度id
     */
    private void deleteDim(final Long dimId) {
        // Runs the platform delete operation on one dimension. The dimension tree is rebuilt after
        // success and after failure, both times without an explicit focus.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "epic_dimension", new Object[]{dimId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerListPlugin_9", "epm-epic-formplugin"));
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult, ResManager.loadKDString("删除", "DimensionManagerListPlugin_10", "epm-epic-formplugin"));
        }
        this.initDimTree(null);
    }

    /**
     * 删除成员
     *
     * @param memberIds 成员id
     */
    private void deleteMember(final Long[] memberIds) {
        // Deletes all confirmed member ids in one operation. The member area is refreshed only on
        // success; a failure shows the operation result under the delete title.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "epic_member", memberIds, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerListPlugin_9", "epm-epic-formplugin"));
            refreshList();
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult, ResManager.loadKDString("删除", "DimensionManagerListPlugin_10", "epm-epic-formplugin"));
        }
    }

    /**
     * 维度和成员删除确认
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Both branches act only on Yes. The dimension branch parses the id string set by click,
        // and the member branch parses the JSON array written by memberDel; for example [11,12]
        // becomes Long ids 11 and 12.
        if ("btn_deldim".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customValue = evt.getCustomVaule();
            deleteDim(Long.parseLong(customValue));
        } else if ("member_del".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customValue = evt.getCustomVaule();
            List<Long> memberIds = JSONArray.parseArray(customValue, Long.class);
            deleteMember(memberIds.toArray(new Long[]{}));

        }
    }

    /**
     * 下拉框项
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        try {
            // Toolbar items map one to one onto member actions; a KDBizException from any of them,
            // such as no dimension selected, becomes a tip.
            if ("btn_add".equals(itemKey)) {
                memberAdd();
            } else if ("btn_delete".equals(itemKey)) {
                memberDel();
            } else if ("btn_import".equals(itemKey)) {
                memberImport();
            } else if ("btn_export".equals(itemKey)) {
                memberExport();
            } else if ("btn_enable".equals(itemKey)) {
                memberEnable(true);
            } else if ("btn_disable".equals(itemKey)) {
                memberEnable(false);
            } else if ("btn_refresh".equals(itemKey)) {
                // Refresh rebuilds only the dimension tree, keeping its current focus through the
                // tree state.
                this.initDimTree(null);
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "DimensionManagerListPlugin_11", "epm-epic-formplugin"));
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        // Stops only when a result exists and failed; a null result still lets the sync actions
        // run.
        if (result != null && !result.isSuccess()) {
            return;
        }
        String opKey = e.getOperateKey();
        try {
            // Sync runs after the platform operation has finished, using the model node cached by
            // treeNodeClick.
            if (OP_SYNC_DATA.equals(opKey)) {
                syncData();
            } else if (OP_SYNC_DATASET.equals(opKey)) {
                syncDataSet();
            }
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
        }
    }


    /**
     * Each sync uses the same string as its page cache flag and its close callback id, so
     * handleSyncClose can check that the job was started from this page.
     */
    private static final String CALLBACK_SYNC_SEMANTIC = "syncSemanticClose";
    private static final String CALLBACK_SYNC_KNOWLEDGE = "syncKnowledgeClose";
    /**
     * Operation keys handled in afterDoOperation.
     */
    private static final String OP_SYNC_DATA = "sync_data";
    private static final String OP_SYNC_DATASET = "sync_dataset";

    /**
     * 同步元数据
     */
    private void syncData() {
        // getModelNodeId returns null only for an unparseable cached value. With nothing cached it
        // returns 0, and a public node caches 0.
        Long modelId = getModelNodeId();
        if (modelId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系节点。", "DimensionManagerListPlugin_23", "epm-epic-formplugin"));
            return;
        }
        // The flag is set before the job form opens; handleSyncClose ignores a close unless it
        // finds the flag.
        this.getView().getPageCache().put(CALLBACK_SYNC_SEMANTIC, "1");
        // Runs EpicSyncDataComboTask as a real-time job that may move to the background, passing
        // the model id in a one-element list under modelIds.
        new RealTimeJobBuilder()
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("同步元数据", "DimensionManagerListPlugin_26", "epm-epic-formplugin"))
                .setTaskClassName(EpicSyncDataComboTask.class.getName())
                .addCustomParams("modelIds", java.util.Collections.singletonList(modelId))
                .showForm(this, new CloseCallBack(this, CALLBACK_SYNC_SEMANTIC));
    }

    /**
     * Same flow as syncData but runs EpicSyncDataSetComboTask under the knowledge flag; a public
     * node passes model id 0.
     */
    private void syncDataSet() {
        Long modelId = getModelNodeId();
        if (modelId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系节点或公共维度节点。", "DimensionManagerListPlugin_24", "epm-epic-formplugin"));
            return;
        }
        this.getView().getPageCache().put(CALLBACK_SYNC_KNOWLEDGE, "1");
        new RealTimeJobBuilder()
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("同步知识库", "DimensionManagerListPlugin_25", "epm-epic-formplugin"))
                .setTaskClassName(EpicSyncDataSetComboTask.class.getName())
                .addCustomParams("modelIds", java.util.Collections.singletonList(modelId))
                .showForm(this, new CloseCallBack(this, CALLBACK_SYNC_KNOWLEDGE));
    }


    /**
     * 成员导出
     */
    protected void memberExport() {
        // With nothing selected in paged mode, the focused view node id is passed to the task;
        // otherwise it stays null and the selected ids are sent.
        Long[] memberIds = getMemberIds(false);
        String viewTreeFocusId = null;
        if (memberIds.length == 0 && isShowByPage()) {
            viewTreeFocusId = getViewTreeFocusId();
        }

        // Set before the job form opens so memberExportClose acts only on an export started here.
        // If getDimensionIdWithCheck throws inside the builder chain below, no job form is shown.
        this.getView().getPageCache().put("memberExport", "1");
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job gets model, dimension, view, focus node and selected member ids as custom
        // parameters; the dimension id is checked here and throws when none is selected.
        realTimeJobBuilder.setShowClose(false)
                .setJobTitle(ResManager.loadKDString("数据导出", "DimensionManagerListPlugin_12", "epm-epic-formplugin"))
                //导出任务
                .setTaskClassName(EpicMemberExportTask.class.getName())

                //导出上下文
                .setContext(new EpicMemberExcelExportHelper())
                //添加自定义参数
                .addCustomParams("modelId", getModelId())
                .addCustomParams("dimensionId", getDimensionIdWithCheck())
                .addCustomParams("viewId", getViewId())
                .addCustomParams("viewTreeFocusId", viewTreeFocusId)
                .addCustomParams("memberIds", memberIds)
                //弹出任务状态页面
                .showForm(this, new CloseCallBack(this, "memberExport_close"));
    }

    /**
     * 导出完成回调，下载导出文件
     *
     * @param returnData 任务返回数据
     */
    protected void memberExportClose(Map<String, Object> returnData) {
        if ("1".equals(this.getView().getPageCache().get("memberExport"))) {
            try {
                // Closing before the task ends raises the please-wait message, and a job code
                // other than 200 raises the job's own message; both are caught below and shown as
                // tips.
                if (!Objects.equals(returnData.get("taskend"), "true")) {
                    throw new KDBizException(ResManager.loadKDString("数据导出中，请勿关闭导出页面。", "DimensionManagerListPlugin_14", "epm-epic-formplugin"));
                }
                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                if (!"200".equals(jobResult.getCode())) {
                    throw new KDBizException(jobResult.getMessage());
                }
                String fileUrl = (String) jobResult.getData();
                // 下载权限校验
                DownFileUtil.authorizedDownLoadFileUrl(fileUrl, 0L, this.getView().getFormShowParameter().getAppId(), "epic_dimension_manager", "47150e89000000ac");
                if (!StringUtils.isNotEmpty(fileUrl)) {
                    throw new KDBizException(ResManager.loadKDString("没有维度成员查询权限。", "DimensionManagerListPlugin_13", "epm-epic-formplugin"));
                }
                POIUtils.downloadFile(getView(), fileUrl);
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            } finally {
                // The flag is removed in every outcome, so a later close of another job form is
                // not taken for an export.
                this.getView().getPageCache().remove("memberExport");
            }
        }
    }

    /**
     * 成员导入
     */
    protected void memberImport() {
        // Runs the import operation on an empty array first and continues only if it succeeds. A
        // view must then be selected, or a KDBizException reaches itemClick.
        OperationResult operationResult = OperationServiceHelper.executeOperate("import", "epic_member", new DynamicObject[0],
                OperateOption.create());
        if (operationResult.isSuccess()) {
            long viewId = this.getViewId();
            if (viewId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择一个视图。", "DimensionManagerListPlugin_15", "epm-epic-formplugin"));
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epic_import");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("dimensionId", getDimensionIdWithCheck());
            showParameter.setCustomParam("viewId", getViewId());
            //加载导入页面配置并挂载成员导入插件
            FormConfig formConfig = FormMetadataCache.getFormConfig("epic_import");
            showParameter.setFormConfig(formConfig);
            showParameter.addCustPlugin("kd.epm.epic.formplugin.dimension.DimMemImportPlugin");

            CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "member_import");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }
    }

    protected void memberDel() {
        // No selection is required here: the message shows the selected count, which may be zero,
        // and the ids go as a JSON array in the confirm's custom value for confirmCallBack.
        Long[] memberIds = getMemberIds(false);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("member_del", this);
        final String msg = String.format(ResManager.loadKDString("选中%s条数据，确认删除选中成员及其所有下级成员吗？",
                "DimensionManagerListPlugin_16", "epm-epic-formplugin"), memberIds.length);

        this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, JSON.toJSONString(memberIds));
    }

    /**
     * 启用和禁用
     *
     * @param isEnable true为启用，false为禁用
     */
    protected void memberEnable(boolean isEnable) {
        // Enable and disable share one path; the operation key and the localized operation name
        // are chosen from the flag.
        Long[] memberIds = getMemberIds(false);
        final String opName;
        if (isEnable) {
            opName = ResManager.loadKDString("启用", "DimensionManagerListPlugin_17", "epm-epic-formplugin");
        } else {
            opName = ResManager.loadKDString("禁用", "DimensionManagerListPlugin_18", "epm-epic-formplugin");
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate(isEnable ? "enable" : "disable", "epic_member", memberIds, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功", "DimensionManagerListPlugin_19", "epm-epic-formplugin"), opName));
            refreshList();
        } else {
            // On failure the member area still refreshes if any id succeeded, then the operation
            // result is shown with the operation name.
            if (!operationResult.getSuccessPkIds().isEmpty()) {
                refreshList();
            }
            OperationResultUtil.showOperationResult(this.getView(), operationResult, opName);
        }
    }

    /**
     * 添加成员，新成员作为选中成员的下级
     * 只能选中一个成员
     */

    protected void memberAdd() {
        // Requires exactly one selected member: zero, or two and more, show a tip and stop. The
        // new member form opens in a new main tab with the dimension, the view and the selected id
        // as parent, and closes back as member_add.
        final Long[] memberIds = getMemberIds(false);
        if (memberIds.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个成员。", "DimensionManagerListPlugin_20", "epm-epic-formplugin"));
            return;
        }
        if (memberIds.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一个成员。", "DimensionManagerListPlugin_21", "epm-epic-formplugin"));
            return;
        }
        final Long memberId = memberIds[0]; //被选中成员的id

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(baseShowParameter, getView(), getBizAppId());
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setFormId("epic_member");
        baseShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setCustomParam("dimensionId", getDimensionIdWithCheck());
        baseShowParameter.setCustomParam("viewId", getViewId());
        baseShowParameter.setCustomParam("parentId", memberId);

        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "member_add"));
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 获得选中的ids
     *
     * @param mustSelect 是否必须选择
     * @return 选中的成员id
     */
    private Long[] getMemberIds(Boolean mustSelect) {
        Long[] memberIds;
        // Paged mode reads primary keys from the bill list; tree mode reads the id field of each
        // selected grid row. Every call in this class passes false, so an empty selection returns
        // an empty array rather than throwing.
        if (isShowByPage()) {
            final BillList billList = this.getView().getControl(MEMBER_LIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            if (mustSelect && primaryKeyValues.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择一个成员。", "DimensionManagerListPlugin_20", "epm-epic-formplugin"));
            }
            // Primary keys are cast to Long, so the list's key values must be Long.
            memberIds = Arrays.stream(primaryKeyValues).map(p -> ((Long) p)).toArray(Long[]::new);
        } else {
            TreeEntryGrid entryentity = this.getView().getControl("treeentryentity");
            int[] selectRows = entryentity.getSelectRows();
            if (mustSelect && selectRows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择一个成员。", "DimensionManagerListPlugin_20", "epm-epic-formplugin"));
            }
            memberIds = new Long[selectRows.length];
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[i]);
                memberIds[i] = entryRowEntity.getLong("id");
            }
        }
        return memberIds;
    }

    /**
     * 树节点（维度树和视图树）点击
     *
     * @param evt 点击参数
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView tree = (TreeView) evt.getSource();
        if ("dimtree".equals(tree.getKey())) {
            String nodeId = (String) evt.getNodeId();
            // # and 0 mark the dimension tree root; any other id is a model, public or dimension
            // node, told apart by the node type in the cached tree's node data.
            if (!"#".equals(nodeId) && !"0".equals(nodeId)) {
                TreeNode dimRoot = AbstractTreeBuilder.getRootWithCache(tree);
                TreeNode clickedNode = dimRoot != null ? dimRoot.getTreeNode(nodeId) : null;
                String nodeType = clickedNode != null
                        ? EpicDimensionTreeBuilder.getNodeType(clickedNode.getData()) : null;
                // Model and public nodes clear the dimension and view state, empty the member area
                // and show the dimension list. modelNodeId is the node id for a model and 0 for
                // public, which setDimListFilter turns into a model filter.
                if ("model".equals(nodeType) || "public".equals(nodeType)) {
                    this.getPageCache().remove("dimensionId");
                    this.getPageCache().put("modelNodeId",
                            "public".equals(nodeType) ? "0" : nodeId);
                    TreeView viewTree = this.getView().getControl(VIEW_TREE);
                    viewTree.deleteAllNodes();
                    this.getPageCache().remove("viewTreeId");
                    this.getPageCache().remove("viewId");
                    this.getModel().deleteEntryData(MEMBER_TREE);
                    BillList memberList = this.getView().getControl(MEMBER_LIST);
                    memberList.setClearSelection(true);
                    memberList.refreshData();
                    setDimListNamePath(clickedNode, dimRoot);
                    // Adding dimensions is allowed only under a public node, metadata sync only on
                    // a model, dataset sync on both; edit and delete stay off because no dimension
                    // is selected.
                    this.getView().setEnable("public".equals(nodeType), "btn_adddim");
                    this.getView().setEnable(false, "btn_deldim");
                    this.getView().setEnable(false, "btn_editdim");
                    this.getView().setEnable("model".equals(nodeType), "btn_sync_data");
                    this.getView().setEnable(true, "btn_sync_dataset");
                    showDimList(true);
                    refreshDimList();
                    return;
                }
                // For a dimension node the model id is dropped and the dimension cached before the
                // view tree is built, since initViewTree and the member filters read dimensionId
                // from the cache.
                this.getPageCache().remove("modelNodeId");
                showDimList(false);
                this.cacheDimensionId(nodeId);
                this.getView().setEnable(false, "btn_adddim");
                this.getView().setEnable(true, "btn_editdim");
                this.getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
                // The dimension type decides whether the view panel shows and which type-specific
                // tree columns are visible; an unknown type leaves the layout as it was.
                DimTypeBean dimTypeBean = getDimTypeBeanByDimensionId(Long.parseLong(nodeId));
                if (dimTypeBean != null) {
                    DimTypeEnum dimTypeEnum = dimTypeBean.getDimTypeEnum();
                    SplitContainer splitContainer = this.getControl("splitcontainer_inside");
                    boolean hidePanel = !dimTypeBean.isShowView();
                    splitContainer.hidePanel(SplitDirection.left, hidePanel);
                    this.getView().setVisible(dimTypeBean.isShowView(), "view_tree");
                    this.getView().setVisible(dimTypeEnum.hasDataType(), "datatype_tree");
                    this.getView().setVisible(DimTypeEnum.Account == dimTypeEnum, "drcrdirect_tree");
                    this.getView().setVisible(DimTypeEnum.Entity == dimTypeEnum, "defcurrency_tree");
                }

                this.initViewTreeRouter(null);

                // 只有公共维度（未关联体系）可删除、可维护成员
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                        "epic_dimension", "model", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(nodeId))});
                // A dimension whose model field is 0 belongs to no model; only then are delete and
                // the member button panel enabled.
                boolean isPublicDim = dynamicObject != null && dynamicObject.getLong("model") == 0L;
                this.getView().setEnable(isPublicDim, "btn_deldim");
                this.getView().setEnable(isPublicDim, "buttonpanel");
            } else {
                // 点击根节点，清空选中状态
                this.getPageCache().remove("dimensionId");
                // A root click resets the dimension, model and view keys and the member data,
                // hides both lists and the view panel, and disables the dimension and sync
                // buttons.
                this.getPageCache().remove("modelNodeId");
                TreeView viewTree = this.getView().getControl(VIEW_TREE);
                viewTree.deleteAllNodes();
                this.getPageCache().remove("viewTreeId");
                this.getPageCache().remove("viewId");
                this.getModel().deleteEntryData(MEMBER_TREE);
                BillList billList = this.getView().getControl(MEMBER_LIST);
                billList.setClearSelection(true);
                billList.refreshData();
                this.refreshDimList();
                showDimList(false);
                this.getView().setEnable(false, "buttonpanel");
                this.getView().setEnable(false, "btn_adddim");
                this.getView().setEnable(false, "btn_deldim");
                this.getView().setEnable(false, "btn_editdim");
                this.getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
                this.getView().setVisible(false, DIM_LIST, MEMBER_LIST);
                SplitContainer splitContainer = this.getControl("splitcontainer_inside");
                splitContainer.hidePanel(SplitDirection.left, true);
            }

        } else if ("viewtree".equals(tree.getKey())) {
            // The view is cached first. For the root node cacheViewId returns early, leaving
            // viewId and viewTreeId as before, so only the grid rows are cleared.
            String viewNodeId = (String) evt.getNodeId();
            this.cacheViewId(viewNodeId);
            if ("root".equals(evt.getNodeId())) {
                this.getModel().deleteEntryData("treeentryentity");
                return;
            }
            // For other nodes the breadcrumb is updated and refreshList picks the tree or the
            // paged list from the isShowByPage flag just written.
            setMemberNamePath(tree, viewNodeId);
            this.refreshList();
        }
    }


    /**
     * 切换维度列表与成员区域的显隐
     * @param show 显示维度列表
     */
    private void showDimList(boolean show) {
        // Records the choice in page cache and toggles the dimension list against the view split,
        // the buttons and both member controls; the left view panel is hidden whenever the
        // dimension list shows.
        getPageCache().put("showDimList",show?"1":"0");
        this.getView().setVisible(show, DIM_LIST);
        this.getView().setVisible(!show, "viewtreesplit", "buttonpanel", MEMBER_TREE, MEMBER_LIST);
        //显示维度列表时隐藏视图树面板
        SplitContainer splitContainer = this.getControl("splitcontainer_inside");
        splitContainer.hidePanel(SplitDirection.left, show);
    }

    /**
     * 获取体系节点id（维度树选中体系节点时设置，选中公共维度节点时为0，选中维度节点时清空）
     *
     * @return 体系节点id，未选择则为0，无法解析则为null
     */
    protected Long getModelNodeId() {
        try {
            String id = getPageCache().get("modelNodeId");
            // Example: after clicking model node 88 this returns 88; after clicking a dimension
            // node the key is removed and this returns 0.
            return id != null ? Long.parseLong(id) : 0L;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 刷新维度列表
     */
    protected void refreshDimList() {
        BillList dimList = this.getView().getControl(DIM_LIST);
        if (dimList != null) {
            dimList.setClearSelection(true);
            dimList.refreshData();
        }
    }

    /**
     * 设置体系查看维度列表的过滤条件
     */
    protected void setDimListFilter(SetFilterEvent e) {
        Long modelId = getModelNodeId();
        // With modelNodeId 0 the list shows dimensions whose model is 0, the public dimensions; a
        // null id adds no filter.
        if (modelId != null) {
            QFilter qFilter = new QFilter("model", QCP.equals, modelId);
            e.getQFilters().add(qFilter);
        }
    }

    /**
     * 设置维度列表区域名称
     * @param clickedNode 被选中的树节点
     * @param dimRoot 维度树的根节点
     */
    private void setDimListNamePath(TreeNode clickedNode, TreeNode dimRoot) {
        try {
            List<String> pathParts = new ArrayList<>();
            // The breadcrumb is the path from the top down to the clicked node, joined with " / "
            // into the membername label; any error is ignored.
            buildPathParts(clickedNode, dimRoot, pathParts);
            Label label = this.getControl("membername");
            label.setText(String.join(" / ", pathParts));
        } catch (Exception e) {
            // 面包屑设置失败不影响主功能
        }
    }

    /**
     * 设置成员区域名称（维度名称 / 视图名称）
     */
    private void setMemberNamePath(TreeView treeView, String nodeId) {
        try {
            List<String> pathParts = new ArrayList<>();
            // The dimension's tree path comes first; the view's path is added only when the
            // dimension type shows views.
            String dimensionId = getPageCache().get("dimensionId");
            boolean showView = false;
            if (dimensionId != null && !"0".equals(dimensionId)) {
                TreeView dimTreeView = this.getView().getControl(DIM_TREE);
                TreeNode dimRoot = AbstractTreeBuilder.getRootWithCache(dimTreeView);
                if (dimRoot != null) {
                    TreeNode dimNode = dimRoot.getTreeNode(dimensionId);
                    buildPathParts(dimNode, dimRoot, pathParts);
                }
                DimTypeBean dimTypeBean = getDimTypeBeanByDimensionId(Long.parseLong(dimensionId));
                showView = dimTypeBean != null && dimTypeBean.isShowView();
            }
            if (showView) {
                // A paged node id like 12@34 maps back to view node 12 for the path.
                String viewNodeId = nodeId.contains("@") ? nodeId.split("@")[0] : nodeId;
                TreeNode viewRoot = AbstractTreeBuilder.getRootWithCache(treeView);
                if (viewRoot != null) {
                    TreeNode viewNode = viewRoot.getTreeNode(viewNodeId);
                    buildPathParts(viewNode, viewRoot, pathParts);
                }
            }
            Label label = this.getControl("membername");
            label.setText(String.join(" / ", pathParts));
        } catch (Exception e) {
            // 面包屑设置失败不影响主功能
        }
    }

    /**
     * 从起始树节点向上遍历到根，构建路径部分列表
     */
    private void buildPathParts(TreeNode startNode, TreeNode root,List<String> pathParts) {
        if (startNode == null || root == null) return;
        List<String> parts = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        TreeNode current = startNode;
        int limit = 20;
        // Walks parent ids up to 20 steps, stopping at a 0 id, a null parent, a root or # parent,
        // or a repeated id. Example: node Revenue whose parent is Model A, whose parent is #,
        // gives Model A then Revenue, appended after any parts already in pathParts.
        while (current != null && !"0".equals(current.getId()) && limit-- > 0) {
            if (!visited.add(current.getId())) break;
            parts.add(0, current.getText());
            String parentId = current.getParentid();
            if (parentId == null || "root".equals(parentId) || "#".equals(parentId)) break;
            current = root.getTreeNode(parentId);
        }
        pathParts.addAll(parts);
    }

    /**
     * <p>缓存选中的视图id</p>
     * <p>分页计算</p>
     *
     * @param viewNodeId 视图节点id
     */
    protected void cacheViewId(String viewNodeId) {
        long view;
        // Ids containing @ are paged member nodes, so the view id is the part before @ and paging
        // is switched on.
        if (viewNodeId.contains("@")) {
            //分页处理
            view = Long.parseLong(viewNodeId.split("@")[0]);
            this.getView().getPageCache().put("isShowByPage", "1");
        } else {
            // Paging is reset first; the root node returns here, before viewTreeId and viewId are
            // written.
            this.getView().getPageCache().put("isShowByPage", "0");
            if (viewNodeId.equals("root")) {
                return;
            }
            view = Long.parseLong(viewNodeId);
            TreeNode root = AbstractTreeBuilder.getRootWithCache(getTreeView());
            if (root != null) {
                TreeNode treeNode = root.getTreeNode(viewNodeId);
                if (treeNode != null) {
                    // A plain view node with child nodes in the cached view tree also switches to
                    // paged mode; only a childless view node is shown as a member tree.
                    if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()) {
                        this.getView().getPageCache().put("isShowByPage", "1");
                    }
                }
            }

        }

        // Example: node 12@34 caches viewTreeId 12@34 and viewId 12; node 12 without children
        // caches 12 and 12 with paging off.
        this.getPageCache().put("viewTreeId", viewNodeId);
        this.getPageCache().put("viewId", String.valueOf(view));
    }

    /**
     * 缓存维度树选中id
     *
     * @param dimensionNodeId 维度树选中的id
     */
    protected void cacheDimensionId(String dimensionNodeId) {
        // # is stored as 0 so getDimensionId yields 0 for the root.
        this.getView().getPageCache().put("dimensionId", dimensionNodeId.equals("#") ? "0" : dimensionNodeId);
    }

    /**
     * 是否分页显示成员
     */
    public Boolean isShowByPage() {
        // A missing flag counts as tree mode.
        return "1".equals(this.getPageCache().get("isShowByPage"));
    }

    /**
     * 刷新成员树或成员列表
     */
    private void refreshList() {
        Boolean showByPage = isShowByPage();

        // Only one member control is visible at a time; paged mode refreshes the bill list,
        // otherwise the tree grid is rebuilt from the database.
        this.getView().setVisible(!showByPage, MEMBER_TREE);
        this.getView().setVisible(showByPage, MEMBER_LIST);
        if (showByPage) {
            initMemberList();
        } else {
            initMemberTree();
        }
    }

    private TreeView getTreeView() {
        return this.getView().getControl(VIEW_TREE);
    }

    /**
     * 刷新成员树
     */
    private void initMemberTree() {
        final long viewId = getViewId();

        final TreeEntryGrid treeEntity = this.getView().getControl(MEMBER_TREE);
        //记录选中项，当点击了维度会清空此表，但选中还是存在，所以需要重新选上，同页面切换事该页面的选中项仍存在
        int[] selectRows = treeEntity.getSelectRows();
        List<Long> selectIds = new ArrayList<>(10);
        // The key names what the grid shows: dim_5 for dimension 5 with no view, or a view id such
        // as 12. It is compared with membertree_view, which initMemberList also writes, to decide
        // whether old selections still apply.
        final String treeKey = viewId == 0 ? "dim_" + getDimensionId() : String.valueOf(viewId);
        //仅在同一视图下保留选中项
        final boolean sameView = treeKey.equals(this.getView().getPageCache().get("membertree_view"));
        if (sameView) {
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, selectRow);
                if (entryRowEntity != null) {
                    selectIds.add(entryRowEntity.getLong("id"));
                }
            }
        } else {
            // Another view or dimension: the grid's old selection is cleared, also when the new view has no members.
            treeEntity.selectRows(new int[0], -1);
        }

        // Without a view the whole dimension's members are loaded; with no dimension either,
        // nothing is rebuilt or cached.
        if (viewId == 0) {
            final long dimId = getDimensionId();
            if (dimId == 0) {
                return;
            }
            this.getView().getPageCache().put("membertree_view", treeKey);
            // Rows are deleted before rebuilding so the grid never mixes old and new rows;
            // selected ids are passed on only for the same view.
            this.getModel().deleteEntryData(MEMBER_TREE);
            this.initMemberTree(new QFilter("dimension", "=", dimId), sameView ? selectIds : null);
            return;
        }
        this.getView().getPageCache().put("membertree_view", treeKey);
        this.getModel().deleteEntryData(MEMBER_TREE);
        this.initMemberTree(new QFilter("view", "=", viewId), sameView ? selectIds : null);
    }

    /**
     * 构造树
     *
     * @param qFilter  条件
     * @param selectIds 记录的selectRows行
     */
    private void initMemberTree(final QFilter qFilter, List<Long> selectIds) {
        // Fields beyond the fixed list are added by dimension type so createMemberRow can copy
        // datatype, drcrdirect or defcurrency.name.
        DimTypeEnum dimTypeEnum = getDimTypeEnumByDimensionId(getDimensionId());
        String select = "id,number,name,enable,level,parent,modifier.name,modifytime,dseq,isleaf,simplename,shownumber,description,semantic,syncstatus,synctime";
        if (dimTypeEnum != null) {
            if (dimTypeEnum.hasDataType()) {
                select = select + ",datatype";
            }
            if (dimTypeEnum == DimTypeEnum.Account) {
                select = select + ",drcrdirect";
            } else if (dimTypeEnum == DimTypeEnum.Entity) {
                select = select + ",defcurrency.name";
            }
        }
        // At most 50000 members are read, ordered by dseq.
        final DynamicObjectCollection dataList = QueryServiceHelper.query(
                "epic_member",
                select,
                qFilter.toArray(),
                "dseq", 50000);
        if (!dataList.isEmpty()) {
            // The first pass indexes every row by id; the second attaches each row to its parent,
            // and rows whose parent is not in the result become roots. Example: A(1, parent 0),
            // B(2, parent 1), C(3, parent 0) give roots A and C, with B under A.
            Map<Long, RowTreeNode<DynamicObject>> nodeMap = new HashMap<>(dataList.size());
            for (DynamicObject dynamicObject : dataList) {
                long id = dynamicObject.getLong("id");
                long pid = dynamicObject.getLong("parent");
                nodeMap.put(id, new RowTreeNode<>(id, pid, dynamicObject));
            }

            List<RowTreeNode<DynamicObject>> nodeList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : dataList) {
                Long id = dynamicObject.getLong("id");
                Long parentId = dynamicObject.getLong("parent");
                final RowTreeNode<DynamicObject> treeNode = nodeMap.get(id);
                final RowTreeNode<DynamicObject> parentNode = nodeMap.get(parentId);
                if (parentNode != null) {
                    parentNode.addChild(treeNode);
                } else {
                    nodeList.add(treeNode);
                }
            }
            // Depth-first flattening puts each parent directly before its subtree, giving A, B, C
            // in the example; createMemberRow matches created rows to this order.
            List<RowTreeNode<DynamicObject>> listNode = new ArrayList<>(10);
            for (final RowTreeNode<DynamicObject> dynamicObjectTreeNode : nodeList) {
                this.listNode(dynamicObjectTreeNode, listNode);
            }

            // Rows the user had expanded are read before new rows are added so they can be
            // expanded again.
            final TreeEntryGrid treeEntity = this.getView().getControl(MEMBER_TREE);
            // 获取展开的节点
            final List<String> expandNodes = treeEntity.getExpandNodes();
            // 创建行数据
            DimManagerMemberTree dimManagerMemberTree = createMemberRow(listNode, expandNodes, dimTypeEnum, selectIds);

            final int[] rows = dimManagerMemberTree.getRows();
            List<Integer> selectRows = new ArrayList<>(10);
            // 批量创建了行数据时，需要重置树，才能正确显示出结构
            if (rows != null && rows.length > 0) {
                // Captured before updateView resets the grid; old row positions only within the same view.
                if (selectIds != null) {
                    selectRows = Arrays.stream(treeEntity.getSelectRows()).boxed().collect(Collectors.toList());
                }
                // updateView and collapseOne run only when rows were created, resetting the grid
                // so the pid links show as a tree.
                this.getView().updateView(MEMBER_TREE);
                treeEntity.collapseOne(rows);
            }
            // 展开
            Set<Integer> expands = dimManagerMemberTree.getExpands();
            if (expands != null) {
                treeEntity.expandOne(expands.stream().mapToInt(Integer::intValue).toArray());
            }
            // 选中
            List<Integer> moreSelectRows = dimManagerMemberTree.getSelectRows();
            selectRows.addAll(moreSelectRows);
            // The first selected row becomes the focus row; selection is skipped while IS_SEARCH
            // is set.
            if (!selectRows.isEmpty() && !"1".equals(this.getView().getPageCache().get(IS_SEARCH))) {
                // 以第一个选中行为焦点行
                int rowKey = selectRows.get(0);
                treeEntity.selectRows(selectRows.stream().mapToInt(Integer::intValue).toArray(), rowKey);
            }

        }
    }

    /**
     * 递归列表打平树
     *
     * @param node     处理的节点
     * @param nodeList 打平后的节点列表
     */
    private void listNode(RowTreeNode<DynamicObject> node, List<RowTreeNode<DynamicObject>> nodeList) {
        // Pre-order: the node is added before its children, recursively.
        nodeList.add(node);
        List<RowTreeNode<DynamicObject>> children = node.getChildren();
        for (RowTreeNode<DynamicObject> child : children) {
            listNode(child, nodeList);
        }
    }

    /**
     * Member fields copied into tree grid fields named by dropping dots and adding _tree, so
     * modifier.name goes to modifiername_tree and number to number_tree.
     */
    private final static String[] MEMBER_FIELDS =
            {"number", "name",
                    "enable", "level", "modifier.name", "modifytime",
                    "simplename", "shownumber", "description", "semantic",
                    "syncstatus", "synctime"};

    private DimTypeBean getDimTypeBeanByDimensionId(long dimensionId) {
        // 0 means no dimension and returns null without a query; an unknown id or any exception
        // during the lookup also gives null, which callers treat as leaving layout and columns
        // unchanged.
        if (dimensionId == 0) {
            return null;
        }

        try {
            DynamicObject dimDy = QueryServiceHelper.queryOne(
                    "epic_dimension",
                    "dimtype", new QFilter[]{new QFilter("id", "=", dimensionId)});
            if (dimDy == null) {
                return null;
            }
            long dimTypeId = dimDy.getLong("dimtype");
            // The type bean comes from DimTypeCacheHelper by the dimension's dimtype id.
            return DimTypeCacheHelper.get().getDimTypeById(dimTypeId);
        } catch (Exception e) {
            return null;
        }
    }

    private DimTypeEnum getDimTypeEnumByDimensionId(long dimensionId) {
        DimTypeBean dimTypeBean = getDimTypeBeanByDimensionId(dimensionId);
        return dimTypeBean != null ? dimTypeBean.getDimTypeEnum() : null;
    }

    /**
     * 创建树结构的实体数据
     *
     * @param nodeList   列表树集合
     * @param expandNodes 展开节点
     * @return 返回新建的行
     */
    private DimManagerMemberTree createMemberRow(List<RowTreeNode<DynamicObject>> nodeList, final List<String> expandNodes, DimTypeEnum dimTypeEnum, List<Long> selectIds) {
        DimManagerMemberTree dimManagerMemberTree = new DimManagerMemberTree();
        if (nodeList.isEmpty()) {
            return dimManagerMemberTree;
        }
        // One batch creates a row per node; rows[i] belongs to nodeList.get(i), so the flattened
        // order becomes grid order.
        final int[] rows = this.getModel().batchCreateNewEntryRow("treeentryentity", nodeList.size());
        dimManagerMemberTree.setRows(rows);
        for (int i = 0; i < nodeList.size(); i++) {
            RowTreeNode<DynamicObject> dynamicObjectTreeNode = nodeList.get(i);
            int row = rows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", row);
            DynamicObject rowData = dynamicObjectTreeNode.getRow();
            // Selection is restored by member id, not by row position, so it follows the member
            // even when rows move.
            long id = rowData.getLong("id");
            //加回选中项
            if (selectIds != null && selectIds.contains(id)) {
                dimManagerMemberTree.addSelectRow(row);
            }
            // pid is taken from parent so the tree grid can nest rows.
            dynamicObject.set("id", id);
            dynamicObject.set("pid", rowData.get("parent"));
            for (String memberField : MEMBER_FIELDS) {
                // 树字段为列表字段去掉"."后加"_tree"后缀
                dynamicObject.set(memberField.replace(".", "") + "_tree", rowData.get(memberField));
            }
            //默认币，借贷算法在MEMBER_FIELDS设置不了，只能单独处理
            if (dimTypeEnum != null) {
                if (dimTypeEnum.hasDataType()) {
                    dynamicObject.set("datatype_tree", rowData.getString("datatype"));
                }
                if (dimTypeEnum == DimTypeEnum.Account) {
                    dynamicObject.set("drcrdirect_tree", rowData.getString("drcrdirect"));
                } else if (dimTypeEnum == DimTypeEnum.Entity) {
                    dynamicObject.set("defcurrency_tree", rowData.getString("defcurrency.name"));
                }
            }


            // A previously expanded id is expanded again; otherwise only level-1 members with
            // children expand by default. isgroupnode follows the stored isleaf flag, not whether
            // children were loaded.
            List<RowTreeNode<DynamicObject>> children = dynamicObjectTreeNode.getChildren();
            // 展开节点处理，只展开指定集合和有子节点的一级节点。展开节点集合默认上次的展开节点
            if (expandNodes != null && expandNodes.contains(String.valueOf(id))) {
                dimManagerMemberTree.addExpands(row);
            } else if (!children.isEmpty() && rowData.getInt("level") == 1) {
                //有子节点的一级节点默认展开
                dimManagerMemberTree.addExpands(row);
            }
            // 非叶子节点为分组节点
            dynamicObject.set("isgroupnode", !rowData.getBoolean("isleaf"));
        }
        return dimManagerMemberTree;
    }

    /**
     * 关闭回调，刷新树或列表
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        try {
            if ("member_add".equals(actionId) || "member_edit".equals(actionId)
                    || "member_import".equals(actionId)) {
                // In tree mode an add or import rebuilds the view tree; edits, and anything in
                // paged mode, only refresh the member area.
                if (!isShowByPage() && ("member_add".equals(actionId) || "member_import".equals(actionId))) {
                    // 成员右侧直接新增或导入新数据了，需要重新构建成员树才能正确显示出数据
                    this.initViewTreeRouter(null);
                } else {
                    this.refreshList();
                }

            } else if ("btn_adddim".equals(actionId) || "btn_editdim".equals(actionId) || "btn_deldim".equals(actionId)) {
                //刷新树
                if ("btn_editdim".equals(actionId) && !ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionManagerListPlugin_22", "epm-epic-formplugin"));
                }
                // For edit, any non-empty return data counts as a save and shows a success
                // message.
                Object returnData = closedCallBackEvent.getReturnData();
                // A Long return value is a dimension id and becomes the focus of the rebuilt tree;
                // anything else keeps the current focus.
                if (returnData instanceof Long) {
                    this.initDimTree(String.valueOf(returnData));
                } else {
                    this.initDimTree(null);
                }
            } else if ("memberExport_close".equals(actionId)) {
                // Export and sync closes each pass the job's return data on; their handlers check
                // their own page cache flags.
                memberExportClose((Map<String, Object>) closedCallBackEvent.getReturnData());
            } else if (CALLBACK_SYNC_SEMANTIC.equals(actionId)) {
                handleSyncClose(CALLBACK_SYNC_SEMANTIC, ResManager.loadKDString("同步元数据完成。", "DimensionManagerListPlugin_27", "epm-epic-formplugin"),
                        (Map<String, Object>) closedCallBackEvent.getReturnData());
            } else if (CALLBACK_SYNC_KNOWLEDGE.equals(actionId)) {
                handleSyncClose(CALLBACK_SYNC_KNOWLEDGE, ResManager.loadKDString("同步知识库完成。", "DimensionManagerListPlugin_28", "epm-epic-formplugin"),
                        (Map<String, Object>) closedCallBackEvent.getReturnData());
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private void handleSyncClose(String cacheKey, String successMsg, Map<String, Object> returnData) {
        // Acts only if syncData or syncDataSet set the matching flag. A close before the task ends
        // shows nothing; a finished job with code 200 shows the message and rebuilds the dimension
        // tree; another code shows the job's message. Past this check the flag is removed in
        // finally.
        if (!"1".equals(this.getView().getPageCache().get(cacheKey))) {
            return;
        }
        try {
            boolean isTaskEnd = Objects.equals(returnData == null ? null : returnData.get("taskend"), "true");
            if (isTaskEnd) {
                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                if (!"200".equals(jobResult.getCode())) {
                    throw new KDBizException(jobResult.getMessage());
                }
                this.getView().showSuccessNotification(successMsg);
                this.initDimTree(null);
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        } finally {
            this.getView().getPageCache().remove(cacheKey);
        }
    }


    /**
     * 初始化成员列表
     */
    public void initMemberList() {
        final long viewId = this.getViewId();
        // Called only for its check: with no dimension it throws before the list is touched.
        getDimensionIdWithCheck();
        // Stores the plain view id as the grid key, the same form initMemberTree uses for a view,
        // so returning to tree mode in that view keeps grid selections.
        this.getView().getPageCache().put("membertree_view", String.valueOf(viewId));

        // Selected keys are read before the refresh clears the selection, then rows on the
        // refreshed page whose keys match are selected again.
        final BillList billList = this.getView().getControl(MEMBER_LIST);
        //选择行
        Object[] selectPks = billList.getSelectedRows().getPrimaryKeyValues();
        billList.setOrderBy("level,dseq");
        billList.setClearSelection(true);
        billList.refreshData();


        //重新选中刷新前已选中的行
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
        List<Integer> selectRows = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : currentListAllRowCollection) {
            if (Arrays.asList(selectPks).contains(listSelectedRow.getPrimaryKeyValue())) {
                selectRows.add(listSelectedRow.getRowKey());
            }
        }
        billList.selectRows(selectRows.stream().mapToInt(s -> s).toArray());
    }

    /**
     * 超链接事件
     *
     * @param hyperLinkClickEvent 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Number links in the dimension list edit that dimension, number links in the member list
        // edit that member, and number_tree links in the tree grid edit the member of the clicked
        // row.
        String fieldName = hyperLinkClickEvent.getFieldName();
        Control source = (Control) hyperLinkClickEvent.getSource();
        // 维度列表点击编码列，编辑维度
        if (DIM_LIST.equals(source.getKey()) && "number".equals(fieldName)) {
            BillList dimList = (BillList) source;
            Object pkId = dimList.getFocusRowPkId();
            if (pkId != null) {
                editDimension((Long) pkId);
            }
            return;
        }
        // 成员列表点击编码列，编辑成员
        if (MEMBER_LIST.equals(source.getKey()) && "number".equals(fieldName)) {
            BillList memberList = (BillList) source;
            Object pkId = memberList.getFocusRowPkId();
            if (pkId != null) {
                editMember((Long) pkId);
            }
            return;
        }
        // The hyperlinked row index gives the grid entry row, whose id is cast to Long.
        if ("number_tree".equals(fieldName)) {
            //成员树，成员编辑
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, rowIndex);
            Object id = entryRowEntity.get("id");
            editMember((Long) id);
        }
    }

    /**
     * 编辑维度
     */
    protected void editDimension(Long dimId) {
        BaseShowParameter param = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, getView(), getBizAppId());
        param.setFormId("epic_dimension");
        param.setPkId(dimId);
        param.setStatus(OperationStatus.EDIT);
        param.setBillStatus(BillOperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Reuses the btn_editdim callback id, so closing is handled like the edit button: a
        // success message when data is returned, then a dimension tree rebuild.
        param.setCloseCallBack(new CloseCallBack(this, "btn_editdim"));
        this.getView().showForm(param);
    }

    /**
     * 编辑成员
     */
    protected void editMember(Long editId){
        BaseShowParameter editShowParameter = new BaseShowParameter();
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(editShowParameter, getView(), getBizAppId());
        editShowParameter.setStatus(OperationStatus.EDIT);
        editShowParameter.setFormId("epic_member");
        editShowParameter.setBillStatus(BillOperationStatus.EDIT);
        editShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        editShowParameter.setPkId(editId);

        // Closes as member_edit, which refreshes the member area in either mode.
        editShowParameter.setCloseCallBack(new CloseCallBack(this, "member_edit"));
        this.getView().showForm(editShowParameter);
    }

}
