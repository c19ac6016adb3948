/*
 * Drives a model-management list page where a left tree of domains and models decides which rows
 * the bill list shows, and two toolbar operations start background sync jobs for the selected
 * model. A tree click writes the node type and either a domain id or a model id into the page
 * cache, then refreshes the list. The list refresh calls setFilter, which reads those cache
 * entries back. A successful sync operation opens a real-time job form, and the job's close
 * callback reports the result and rebuilds the tree.
 */
package kd.epm.epic.formplugin.bizmodel;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.model.dimension.TreeNodeIconUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epic.business.bizmodel.EpicBizModelTreeBuilder;
import kd.epm.epic.business.task.EpicSyncDataComboTask;
import kd.epm.epic.business.task.EpicSyncDataSetComboTask;

/**
 * 数据模型管理列表插件
 */
public class ModelManagerListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, LeftTreeSearch, HyperLinkClickListener {

	/**
	 * Control keys of the left tree and the right bill list; the list is filtered from what the
	 * tree click leaves in the page cache.
	 */
	protected static final String BIZ_MODEL_TREE = "bizmodeltree";
	protected static final String BIZ_MODEL_LIST = "bizmodellist";

	// PageCache keys
	private static final String CACHE_DOMAIN_ID = "domainId";
	/**
	 * CACHE_NODE_TYPE decides which of the two id entries is read, and a tree click leaves at most
	 * one of them set.
	 */
	private static final String CACHE_MODEL_ID = "modelId";
	private static final String CACHE_NODE_TYPE = "nodeType";

	/**
	 * Compared with the "type" entry of a tree node's data map to tell domain nodes from model
	 * nodes.
	 */
	private static final String NODE_TYPE_DOMAIN = "domain";
	private static final String NODE_TYPE_MODEL = "model";

	// Callback keys
	private static final String CALLBACK_SYNC_SEMANTIC = "syncSemanticClose";
	/**
	 * Each callback key is also a page cache flag set to "1" when its job starts, so
	 * handleSyncClose can ignore callbacks it did not start.
	 */
	private static final String CALLBACK_SYNC_KNOWLEDGE = "syncKnowledgeClose";

	// Operation keys
	private static final String OP_SYNC_DATA = "sync_data";
	/**
	 * Matched against the operate key in afterDoOperation after the operation itself has
	 * succeeded.
	 */
	private static final String OP_SYNC_DATASET = "sync_dataset";

	@Override
	public void initialize() {
		super.initialize();
		// Registers this plugin as the tree's click listener and routes the list's filter event to
		// setFilter, so every list refresh rebuilds the filter from the cache.
		TreeView treeView = this.getControl(BIZ_MODEL_TREE);
		treeView.addTreeNodeClickListener(this);
		BillList billList = this.getControl(BIZ_MODEL_LIST);
		billList.addSetFilterListener(this::setFilter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("searchbefore", "searchnext");
		this.addItemClickListeners("toolbarap");
		Search searchap = this.getControl("searchap");
		// The search box may be absent from the form; when it is present, pressing Enter searches
		// the tree for the trimmed text.
		if (searchap != null) {
			searchap.addEnterListener(evt -> {
				String text = evt.getText().trim();
				TreeView tree = this.getControl(BIZ_MODEL_TREE);
				leftSearch(tree, text);
			});
		}
		BillList billList = this.getControl(BIZ_MODEL_LIST);
		billList.addHyperClickListener(this);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String appPkId = AppMetadataCache.getAppInfo(e.getFormShowParameter().getAppId()).getId();
		// The business domain is checked first, then the model; a return of 0 means no permission,
		// and the first failing check cancels opening with its own message.
		if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_NULL", 0L, appPkId, "epic_businessdomain", "47150e89000000ac") == 0) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("无“业务模型”的“查询”权限，请联系管理员。",
					"ModelManagerListPlugin_1", "epm-epic-formplugin", new Object[0]));
		} else if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_NULL", 0L, appPkId, "epic_bizmodel", "47150e89000000ac") == 0) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("无“数据模型”的“查询”权限，请联系管理员。",
					"ModelManagerListPlugin_2", "epm-epic-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化时按钮置灰
		this.getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
		initBizModelTree(null);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Fallback filter on id 0, kept when nothing valid is cached; for example, type "model"
		// with modelId "123" becomes model = 123, while modelId "0" or a missing id keeps id = 0.
		QFilter qFilter = new QFilter("id", "=", 0L);
		String nodeType = this.getPageCache().get(CACHE_NODE_TYPE);
		if (NODE_TYPE_DOMAIN.equals(nodeType)) {
			long domainId = this.getDomainId();
			if (domainId != 0L) {
				qFilter = new QFilter("businessdomain", "=", domainId);
			}
		} else if (NODE_TYPE_MODEL.equals(nodeType)) {
			String modelId = this.getPageCache().get(CACHE_MODEL_ID);
			if (modelId != null && !"0".equals(modelId)) {
				qFilter = new QFilter("model", "=", Long.parseLong(modelId));
			}
		}
		e.getQFilters().add(qFilter);
		// Rows are ordered by dseq, the same field used to order the tree.
		e.setOrderBy("dseq");
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		TreeView tree = (TreeView) evt.getSource();
		// Clicks from any tree other than the model tree are ignored.
		if (!BIZ_MODEL_TREE.equals(tree.getKey())) {
			return;
		}
		String nodeId = (String) evt.getNodeId();
		// 根节点或空节点：清除缓存，禁用按钮
		if ("0".equals(nodeId) || "#".equals(nodeId)) {
			// The root ("0") or an empty id ("#") resets the selection, disables syncing and shows
			// the fallback list.
			this.clearCache();
			this.getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
			this.refreshBizModelList();
			return;
		}

		// 判断节点类型
		TreeNode root = AbstractTreeBuilder.getRootWithCache(tree);
		// If the cached root or the clicked node cannot be found, the cache is left as it was but
		// the list is still refreshed.
		if (root != null) {
			TreeNode clickedNode = root.getTreeNode(nodeId);
			if (clickedNode != null) {
				Object data = clickedNode.getData();
				// Node data that is not a map yields a null type and falls into the reset branch.
				String type = data instanceof Map ? (String) ((Map) data).get("type") : null;
				if (NODE_TYPE_DOMAIN.equals(type)) {
					// Selecting a domain drops any cached model id, so setFilter filters by domain
					// only.
					this.getPageCache().put(CACHE_DOMAIN_ID, nodeId);
					this.getPageCache().remove(CACHE_MODEL_ID);
					this.getPageCache().put(CACHE_NODE_TYPE, NODE_TYPE_DOMAIN);
					this.getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
				} else if (NODE_TYPE_MODEL.equals(type)) {
					// The model id comes from the node data's "modelId" entry, falling back to the
					// node id when that entry is missing.
					String modelId = data instanceof Map ? (String) ((Map) data).get("modelId") : nodeId;
					this.getPageCache().put(CACHE_MODEL_ID, modelId != null ? modelId : nodeId);
					this.getPageCache().remove(CACHE_DOMAIN_ID);
					this.getPageCache().put(CACHE_NODE_TYPE, NODE_TYPE_MODEL);
					// Sync buttons are enabled only while a model node is selected.
					this.getView().setEnable(true, "btn_sync_data", "btn_sync_dataset");
				} else {
					this.clearCache();
					this.getView().setEnable(false, "btn_sync_data", "btn_sync_dataset");
				}
			}
		}
		// Refreshing the list here makes setFilter run again with the cache just written.
		this.refreshBizModelList();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		// The before and next buttons step through the tree's search matches.
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			TreeView tree = this.getControl(BIZ_MODEL_TREE);
			leftSearchNext(tree, key);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		try {
			if ("btn_refresh".equals(itemKey)) {
				// Rebuilds the tree; a null focus keeps the node currently focused in the tree.
				initBizModelTree(null);
				this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
						"ModelManagerListPlugin_3", "epm-epic-formplugin", new Object[0]));
			}
		} catch (KDBizException e) {
			this.getView().showTipNotification(e.getMessage());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult result = e.getOperationResult();
		// A failed operation skips syncing; a null result is treated as success.
		if (result != null && !result.isSuccess()) {
			return;
		}

		String opKey = e.getOperateKey();
		try {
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
	 * 同步元数据
	 */
	private void syncData() {
		Long modelId = getModelIdForSync();
		if (modelId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系节点。",
					"ModelManagerListPlugin_4", "epm-epic-formplugin", new Object[0]));
			return;
		}
		// The flag is set before the job form opens so the matching close callback is recognised.
		this.getView().getPageCache().put(CALLBACK_SYNC_SEMANTIC, "1");
		// Runs EpicSyncDataComboTask for the one selected model, and the job may continue in the
		// background; its closing fires the semantic-sync callback.
		new RealTimeJobBuilder().setCanBackground(true)
				.setJobTitle(ResManager.loadKDString("同步元数据", "ModelManagerListPlugin_5", "epm-epic-formplugin", new Object[0]))
				.setTaskClassName(EpicSyncDataComboTask.class.getName())
				.addCustomParams("modelIds", Collections.singletonList(modelId))
				.showForm(this, new CloseCallBack(this, CALLBACK_SYNC_SEMANTIC));
	}

	/**
	 * 同步知识库
	 */
	private void syncDataSet() {
		Long modelId = getModelIdForSync();
		if (modelId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系节点。",
					"ModelManagerListPlugin_4", "epm-epic-formplugin", new Object[0]));
			return;
		}

		// Same flow as syncData, using the knowledge-base task and callback key.
		this.getView().getPageCache().put(CALLBACK_SYNC_KNOWLEDGE, "1");
		new RealTimeJobBuilder().setCanBackground(true)
				.setJobTitle(ResManager.loadKDString("同步知识库", "ModelManagerListPlugin_6",
                        "epm-epic-formplugin", new Object[0]))
				.setTaskClassName(EpicSyncDataSetComboTask.class.getName())
				.addCustomParams("modelIds", Collections.singletonList(modelId))
				.showForm(this, new CloseCallBack(this, CALLBACK_SYNC_KNOWLEDGE));
	}

	/**
	 * 获取同步所需的modelId
	 */
	private Long getModelIdForSync() {
		String nodeType = this.getPageCache().get(CACHE_NODE_TYPE);
		// Returns 0 unless a model node is selected; the callers treat 0 as "nothing selected" and
		// show a tip.
		if (!NODE_TYPE_MODEL.equals(nodeType)) {
			return 0L;
		}
		String modelId = this.getPageCache().get(CACHE_MODEL_ID);
		return modelId != null ? Long.parseLong(modelId) : 0L;
	}

	private void initBizModelTree(String focusNodeId) {
		TreeView treeView = this.getControl(BIZ_MODEL_TREE);
		// A null or "0" focus falls back to the tree's current focus node, so a rebuild keeps the
		// user's place.
		if (focusNodeId == null || "0".equals(focusNodeId)) {
			focusNodeId = treeView.getTreeState().getFocusNodeId();
		}
		DynamicTreeContext context = new DynamicTreeContext("epic_bizmodel");
		context.setFocusTreeId(focusNodeId);
		// The root node is hidden, and the first child is clicked when the tree is built.
		context.addTreeBooleanProp(false, new TreePropEnum[]{TreePropEnum.TREEVIEW_RootVisible});
		context.setClickFirstChild(true);
		context.setOrderby("dseq");
		AbstractTreeBuilder<?> treeBuilder = new EpicBizModelTreeBuilder(context).buildTree(treeView);
		TreeNode root = treeBuilder.getRoot();
		// When the builder's root id is "#" or "0", every node is removed and the whole root is
		// added back, with the root hidden.
		if (root.getId().equals("#") || root.getId().equals("0")) {
			treeView.setRootVisible(false);
			treeView.deleteAllNodes();
			treeView.addNode(root);
		}
		TreeNodeIconUtil.setTreeFolderIcon(root);
		// Runs after the folder icons are set on the finished tree.
		treeBuilder.nodeClick();
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		// Only the number column opens the detail form; the focused row's primary key is cast to
		// Long.
		if ("number".equals(fieldName)) {
			BillList list = (BillList) hyperLinkClickEvent.getSource();
			Object id = list.getFocusRowPkId();
			openBizModelDetail((Long) id);
		}
	}

	/**
	 * 打开业务模型详情表单
	 *
	 * @param pkId 业务模型主键ID
	 */
	private void openBizModelDetail(Long pkId) {
		BaseShowParameter showParameter = new BaseShowParameter();
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, this.getView(), this.getBizAppId());
		showParameter.setFormId("epic_bizmodel");
		showParameter.setPkId(pkId);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setBillStatus(BillOperationStatus.VIEW);
		// The show type is set after the right-open style helper runs, so MainNewTabPage is the
		// value that stays.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCloseCallBack(new CloseCallBack(this, "bar_edit"));
		this.getView().showForm(showParameter);
	}

	private void refreshBizModelList() {
		BillList billList = this.getControl(BIZ_MODEL_LIST);
		// Clearing the selection keeps rows from the previous filter from staying selected.
		billList.setClearSelection(true);
		billList.refreshData();
	}

	private void clearCache() {
		this.getPageCache().remove(CACHE_DOMAIN_ID);
		this.getPageCache().remove(CACHE_MODEL_ID);
		this.getPageCache().remove(CACHE_NODE_TYPE);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		// Each sync has its own action id, so the matching success message is passed along.
		if (CALLBACK_SYNC_SEMANTIC.equals(actionId)) {
			handleSyncClose(CALLBACK_SYNC_SEMANTIC,
					ResManager.loadKDString("同步元数据完成。", "ModelManagerListPlugin_7",
							"epm-epic-formplugin", new Object[0]),
					(Map) closedCallBackEvent.getReturnData());

		} else if (CALLBACK_SYNC_KNOWLEDGE.equals(actionId)) {
			handleSyncClose(CALLBACK_SYNC_KNOWLEDGE,
					ResManager.loadKDString("同步知识库完成。", "ModelManagerListPlugin_8",
							"epm-epic-formplugin", new Object[0]),
					(Map) closedCallBackEvent.getReturnData());
		}
	}

	private void handleSyncClose(String cacheKey, String successMsg, Map<String, Object> returnData) {
		// Callbacks with no "1" flag in the cache for this key are ignored.
		if (!"1".equals(this.getView().getPageCache().get(cacheKey))) {
			return;
		}
		try {
			// Acts only when the return data has taskend "true"; a code other than "200" is raised
			// and shown as a tip instead of the success message.
			if (Objects.equals(returnData == null ? null : returnData.get("taskend"), "true")) {
				JobResult result = RealTimeJobBuilder.getJobResult(returnData);
				if (!"200".equals(result.getCode())) {
					throw new KDBizException(result.getMessage());
				}
				this.getView().showSuccessNotification(successMsg);
				initBizModelTree(null);
			}
		} catch (KDBizException e) {
			this.getView().showTipNotification(e.getMessage());
		} finally {
			// The flag is removed on every path past the check, including when the task has not
			// ended, so a later callback for the same key is ignored until a new job starts.
			this.getView().getPageCache().remove(cacheKey);
		}
	}

	protected long getDomainId() {
		try {
			String val = this.getPageCache().get(CACHE_DOMAIN_ID);
			// Missing or non-numeric values give 0, which setFilter treats as no domain selected.
			return val != null ? Long.parseLong(val) : 0L;
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
