package kd.bos.mvc.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.bos.stub.Layouts;
import kd.bos.stub.Operations;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Host stand-in: a form view. Opened by {@link Host#open}; no UI is drawn. As the host does per
 * request, each user action below creates the form's plug-ins anew (initialize, registerListener),
 * then raises its events; a KDBizException from a plug-in becomes an error notification.
 * <p>User actions: {@code click(key)} (button), {@code clickItem(itemKey)} (toolbar item:
 * beforeItemClick, itemClick, then the item's operation), {@code invokeOperation(opKey)}
 * (beforeDoOperation, the operation, afterDoOperation), {@code userSetValue(field, value[, row])},
 * {@code clickTreeNode(treeKey, nodeId)}, {@code search(searchKey, text)},
 * {@code selectRows(listOrGridKey, rows...)}, {@code selectPks(listKey, pks...)},
 * {@code clickHyperlink(key, field, row)}, {@code f7(field[, row])}, {@code customEvent(key, name, args)},
 * {@code clientCallBack(name, params)}, {@code answerConfirm(result)} (the last confirm) and
 * {@code closeWithData(returnData)} (the parent's closedCallBack gets the CloseCallBack's action id).
 * <p>What the user sees: {@code notifications()} ({type, text}, type tip/success/error),
 * {@code lastNotification()}, {@code lastConfirm()}, {@code lastShownView()} (null for a form without
 * layout; {@code lastShownForm()} gives it anyway), {@code lastShownParameter()} (all: {@code shownParameters()}),
 * {@code isVisible(key)}, {@code isEnabled(key[, row])}, {@code getModel()}, {@code stored()} (the saved
 * record), the controls with what was set on them
 * ({@code getControl(key)}: TreeView nodes and focus, BillList rows/cells/selection/filters, IFrame
 * src and messages, Label/Html text, CustomControl data, EntryGrid selection and column properties),
 * {@code clientActions()} ({action, param}, e.g. a download), {@code isClosed()}, {@code getReturnData()}.
 */
public class BaseView implements IFormView, IClientViewProxy {
    protected final FormShowParameter param;
    protected final String formId;
    protected final JSONObject layout;
    protected final BaseView parent;
    protected FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private String lastConfirm;
    private ConfirmCallBackListener confirmListener;
    private String confirmCustomValue;
    private FormShowParameter lastShownParameter;
    private BaseView lastShownForm;
    private final List<FormShowParameter> shownParameters = new ArrayList<>();
    private boolean closed;
    private Object returnData;
    private List<IFormPlugin> plugins = Collections.emptyList();
    private int depth;

    public BaseView(FormShowParameter param, JSONObject layout, BaseView parent) {
        this.param = param;
        this.formId = param.getFormId();
        this.layout = layout;
        this.parent = parent;
    }

    // ---------------------------------------------------------------- opening

    /** Opens the form of the parameter as a child of parent (or a top form): the host's showForm. */
    public static BaseView open(FormShowParameter p, BaseView parent) {
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.formId);
            p.setRootPageId(parent.param.getRootPageId());
            if (p.getAppId() == null) {
                p.setAppId(parent.param.getAppId());
            }
        } else {
            p.setRootPageId(p.getPageId());
        }
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            Object v = e.getValue();
            if (v instanceof java.util.Collection || v instanceof Map || (v != null && v.getClass().isArray())) {
                e.setValue(JSON.parse(JSON.toJSONString(v)));
            }
        }
        boolean list = p instanceof ListShowParameter;
        String layoutId = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        JSONObject layout = Layouts.form(layoutId);
        if (p.getAppId() == null && layout != null) {
            p.setAppId(layout.getString("app"));
        }
        BaseView view = list ? new ListView((ListShowParameter) p, layout, parent) : new BaseView(p, layout, parent);
        return view.start() ? view : null;
    }

    /** Whether this form has a layout or plug-ins (else the host only records it as shown). */
    public boolean hasLayout() {
        return layout != null || !param.getCustPlugins().isEmpty();
    }

    /** The plug-in classes: the layout's (a list's: its "list" section), then the added ones. */
    protected List<String> pluginClasses() {
        List<String> names = new ArrayList<>();
        JSONObject section = this instanceof ListView ? (layout == null ? null : layout.getJSONObject("list")) : layout;
        if (section != null && section.getJSONArray("plugins") != null) {
            names.addAll(section.getJSONArray("plugins").toJavaList(String.class));
        }
        names.addAll(param.getCustPlugins());
        return names;
    }

    /** The entity this form edits (a bill or base data form), or null. */
    public String getEntityId() {
        boolean dynamic = layout == null || "dynamic".equals(layout.getString("type"));
        return this instanceof ListView || dynamic ? null : Layouts.entityOf(formId);
    }

    private boolean start() {
        newPlugins(false);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            Host.cancelled(pre.getCancelMessage());
            if (parent != null && pre.getCancelMessage() != null) {
                parent.showErrorNotification(pre.getCancelMessage());
            }
            return false;
        }
        MainEntityType type = Layouts.modelType(this instanceof ListView ? "bos_list" : formId);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type);
        for (IFormPlugin p : plugins) {
            p.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
        }
        model = new FormDataModel(type, getEntityId(), this::modelEvent);
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        boolean load = pk != null && !"0".equals(String.valueOf(pk)) && getEntityId() != null;
        if (load) {
            model.load(pk);
        }
        Host.register(this);
        run(() -> bindData(load));
        return true;
    }

    /** The data events of opening: afterLoadData or afterCreateNewData, then the binding. */
    private void bindData(boolean load) {
        for (IFormPlugin p : plugins) {
            if (load) {
                p.afterLoadData(new EventObject(this));
            } else {
                p.afterCreateNewData(new EventObject(this));
            }
        }
        for (IFormPlugin p : plugins) {
            p.beforeBindData(new EventObject(this));
        }
        bindLists();
        for (IFormPlugin p : plugins) {
            p.afterBindData(new EventObject(this));
        }
        model.setDataChanged(false);
    }

    /** Queries the lists of the form as they are bound. */
    protected void bindLists() {
        JSONObject specs = controlSpecs();
        if (specs != null) {
            for (String key : specs.keySet()) {
                if (getControl(key) instanceof BillList) {
                    ((BillList) getControl(key)).refresh();
                }
            }
        }
    }

    // ---------------------------------------------------------------- the action cycle

    private void newPlugins(boolean register) {
        List<IFormPlugin> list = new ArrayList<>();
        for (String name : pluginClasses()) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                list.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " of " + formId, e);
            }
        }
        plugins = list;
        if (register) {
            for (Control c : controls.values()) {
                c.clearListeners();
            }
            for (IFormPlugin p : plugins) {
                p.initialize();
            }
            for (IFormPlugin p : plugins) {
                p.registerListener(new EventObject(this));
            }
        }
    }

    /**
     * Runs work as one user action: a new action creates the plug-ins anew; work inside a running
     * action uses its plug-ins. A KDBizException ends the action as an error notification.
     */
    public void run(Runnable work) {
        boolean outer = depth == 0;
        if (outer && !closed) {
            newPlugins(true);
        }
        depth++;
        try {
            work.run();
        } catch (KDBizException e) {
            if (!outer) {
                throw e;
            }
            showErrorNotification(e.getMessage());
        } finally {
            depth--;
        }
    }

    private void each(Consumer<IFormPlugin> event) {
        run(() -> {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                event.accept(p);
            }
        });
    }

    /** The plug-ins of the running (or last) action. */
    public List<IFormPlugin> plugins() { return plugins; }

    private void modelEvent(Object args) {
        if (args instanceof PropertyChangedArgs) {
            each(p -> p.propertyChanged((PropertyChangedArgs) args));
        } else {
            each(p -> p.afterAddRow((AfterAddRowEventArgs) args));
        }
    }

    // ---------------------------------------------------------------- controls

    protected JSONObject controlSpecs() {
        JSONObject section = this instanceof ListView ? (layout == null ? null : layout.getJSONObject("list")) : layout;
        return section == null ? null : section.getJSONObject("controls");
    }

    /** The layout spec of a control as an object ({"type": ...}), or null. */
    public JSONObject controlSpec(String key) {
        JSONObject specs = controlSpecs();
        Object spec = specs == null ? null : specs.get(key);
        if (spec instanceof String) {
            JSONObject o = new JSONObject();
            o.put("type", spec);
            return o;
        }
        return (JSONObject) spec;
    }

    /** Whether the list is the one the list plug-ins get events for without registering. */
    public boolean isMainList(BillList list) {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                for (IFormPlugin p : plugins) {
                    p.onGetControl(args);
                }
                c = args.getControl();
            }
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        JSONObject spec = controlSpec(key);
        String type = spec == null ? null : spec.getString("type");
        if (type != null) {
            switch (type) {
                case "TreeView": return new TreeView();
                case "TreeEntryGrid": return new TreeEntryGrid();
                case "EntryGrid": return new EntryGrid();
                case "IFrame": return new IFrame();
                case "CustomControl": return new CustomControl();
                case "Label": return new Label();
                case "Html": return new Html();
                case "Button": return new Button();
                case "Search": return new Search();
                case "SplitContainer": return new SplitContainer();
                case "Tab": return new Tab();
                case "Toolbar": return new Toolbar();
                case "BillList":
                    BillList list = new BillList();
                    list.setEntityId(spec.getString("entity"));
                    return list;
                default: return new Container();
            }
        }
        if (("tbmain".equals(key) && getEntityId() != null) || ("toolbarap".equals(key) && this instanceof ListView)) {
            return new Toolbar();
        }
        MainEntityType fields = Layouts.modelType(this instanceof ListView ? "bos_list" : formId);
        DynamicProperty p = fields.getProperties().get(key);
        if (p == null) {
            for (DynamicProperty e : fields.getProperties().values()) {
                if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperties().containsKey(key)) {
                    p = ((EntryProp) e).getItemType().getProperties().get(key);
                }
            }
        }
        if (p == null) {
            return null; // not in the layout: the plug-ins' onGetControl may give it
        }
        switch (p.getType()) {
            case "basedata": return new BasedataEdit();
            case "combo": return new ComboEdit();
            case "entry": return new EntryGrid();
            default: return new FieldEdit();
        }
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            c.setView(this);
            controls.put(c.getKey(), c);
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public FormShowParameter getFormShowParameter() { return param; }

    @Override
    public String getPageId() { return param.getPageId(); }

    public String getFormId() { return formId; }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public IFormView getView(String pageId) { return Host.view(pageId); }

    @Override
    public IFormView getViewNoPlugin(String pageId) { return Host.view(pageId); }

    /** The main view: the top form this view was opened from. */
    @Override
    public IFormView getMainView() { return parent == null ? this : parent.getMainView(); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? (T) this : null;
    }

    @Override
    public void addAction(String action, Object actionParam) {
        clientActions.add(new Object[] {action, actionParam});
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    private void notify(String type, String msg) {
        notifications.add(new String[] {type, msg});
    }

    @Override
    public void showTipNotification(String msg) { notify("tip", msg); }

    @Override
    public void showSuccessNotification(String msg) { notify("success", msg); }

    @Override
    public void showErrorNotification(String msg) { notify("error", msg); }

    /**
     * Only the message, the listener and the custom value are kept. The detail, options, confirm
     * type and button names are ignored, whereas the platform uses them to build the message box
     * it opens on the client.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        lastConfirm = msg;
        confirmListener = listener;
        confirmCustomValue = customValue;
    }

    @Override
    public void showForm(FormShowParameter p) {
        lastShownParameter = p;
        shownParameters.add(p);
        lastShownForm = open(p, this);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        if (hasLayout()) {
            each(p -> p.beforeClosed(e));
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        Host.unregister(this);
        if (parent == null) {
            return;
        }
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getF7Field() != null
                && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            ListShowParameter lsp = (ListShowParameter) param;
            Object pk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            parent.run(() -> parent.model.setValue(lsp.getF7Field(), pk, lsp.getF7Row()));
        }
        if (param.getCloseCallBack() != null) {
            String target = param.getCloseCallBack().getClassName();
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(), returnData);
            parent.each(p -> {
                if (target == null || target.equals(p.getClass().getName())) {
                    p.closedCallBack(evt);
                }
            });
            if ("listoperation".equals(evt.getActionId()) && parent instanceof ListView) {
                ((ListView) parent).refresh(); // the host reloads the list that opened the closing form
            }
        }
    }

    /**
     * Empty: the platform's activate brings this page to the front on the client. Here the call
     * has no effect.
     */
    @Override
    public void activate() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) { this.returnData = data; }

    @Override
    public Object getReturnData() { return returnData; }

    /**
     * The body is empty, so nothing is pushed anywhere; the platform's updateView instead sends
     * the model's current values to the form's controls on the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Also empty: the platform refreshes only the named control on the client. Here no control
     * changes.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        OperationResult[] result = new OperationResult[1];
        run(() -> result[0] = doOperation(opKey, option));
        return result[0];
    }

    // ---------------------------------------------------------------- operations

    private FormOperate createOperate(String opKey) {
        JSONObject specs = layout == null ? null : layout.getJSONObject("operations");
        Object spec = specs == null ? null : specs.get(opKey);
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : o.getString("type");
        type = type == null ? opKey : type;
        FormOperate op;
        switch (type) {
            case "save": op = new Save(); break;
            case "new": op = new New(); break;
            case "newentry": op = new NewEntry(); break;
            case "deleteentry": op = new DeleteEntry(); break;
            case "donothing": op = new Donothing(); break;
            default: op = new FormOperate(); break;
        }
        op.setOperateKey(opKey);
        op.setView(this);
        op.setEntityId(o.containsKey("entryId") ? o.getString("entryId") : entityForOperations());
        if (o.containsKey("entryId")) {
            op.getParameter().put("entryId", o.getString("entryId"));
        }
        return op;
    }

    /** The entity the form's operations act on (a list: its entity). */
    protected String entityForOperations() {
        return getEntityId();
    }

    /** The records an entity operation acts on: the model's data (a list: the selected rows). */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    private OperationResult doOperation(String opKey, OperateOption option) {
        FormOperate op = createOperate(opKey);
        op.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                showTipNotification(before.getCancelMessage());
            }
            return result;
        }
        result = runOperate(op, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** The operation's own work: form operations here, entity operations through the store. */
    protected OperationResult runOperate(FormOperate op, OperateOption option) {
        OperationResult result = new OperationResult();
        String key = op.getOperateKey();
        if (op instanceof NewEntry) {
            model.createNewEntryRow(op.getEntityId());
        } else if (op instanceof DeleteEntry) {
            EntryGrid grid = getControl(op.getEntityId());
            int[] rows = grid == null ? new int[0] : grid.getSelectRows();
            if (rows.length == 0) {
                rows = new int[] {model.getEntryCurrentRowIndex(op.getEntityId())};
            }
            model.deleteEntryRows(op.getEntityId(), rows);
        } else if ("close".equals(key)) {
            close();
        } else if (op instanceof New && this instanceof ListView) {
            BaseShowParameter p = new BaseShowParameter();
            p.setFormId(entityForOperations());
            p.setStatus(OperationStatus.ADDNEW);
            p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(p);
        } else if (op instanceof New && getEntityId() != null) {
            // a form's new: a new record with the layout's defaults, bound as on opening
            if (param instanceof BaseShowParameter) {
                ((BaseShowParameter) param).setPkId(null);
            }
            param.setStatus(OperationStatus.ADDNEW);
            model = new FormDataModel(model.getDataEntityType(), getEntityId(), this::modelEvent);
            bindData(false);
        } else if (entityForOperations() != null && !(op instanceof Donothing)) {
            result = Operations.execute(key, entityForOperations(), operationData(), option);
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    if (info.getMessage() != null && msg.indexOf(info.getMessage()) < 0) {
                        msg.append(msg.length() > 0 ? "\n" : "").append(info.getMessage());
                    }
                }
                showErrorNotification(msg.toString());
            } else if (op instanceof Save) {
                model.setDataChanged(false);
                if (param instanceof BaseShowParameter) {
                    ((BaseShowParameter) param).setPkId(model.getDataEntity().getPkValue());
                }
                param.setStatus(OperationStatus.EDIT);
                showSuccessNotification(ResManager.loadKDString("保存成功", "BaseView_0", "bos-stub"));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- user actions (the driver)

    /** Clicks a button: its click listeners, then the operation the layout gives it. */
    public void click(String key) {
        run(() -> {
            Control c = require(key);
            c.click();
            JSONObject spec = controlSpec(key);
            if (spec != null && spec.getString("operation") != null) {
                doOperation(spec.getString("operation"), OperateOption.create());
            }
        });
    }

    /** The toolbar holding the item, else tbmain / toolbarap, else null. */
    private String toolbarOf(String itemKey) {
        JSONObject specs = controlSpecs();
        if (specs != null) {
            for (String key : specs.keySet()) {
                JSONObject spec = controlSpec(key);
                if ("Toolbar".equals(spec.getString("type")) && spec.getJSONObject("items") != null
                        && spec.getJSONObject("items").containsKey(itemKey)) {
                    return key;
                }
            }
        }
        return this instanceof ListView ? "toolbarap" : (getEntityId() != null ? "tbmain" : null);
    }

    /** Clicks a toolbar item: beforeItemClick (a cancel stops), itemClick, then the item's operation. */
    public void clickItem(String itemKey) {
        run(() -> {
            String barKey = toolbarOf(itemKey);
            if (barKey == null) {
                throw new IllegalArgumentException("no toolbar has item " + itemKey + " in " + formId);
            }
            Toolbar bar = getControl(barKey);
            JSONObject spec = controlSpec(barKey);
            JSONObject items = spec == null ? null : spec.getJSONObject("items");
            String opKey = items == null ? null : items.getString(itemKey);
            List<ItemClickListener> listeners = new ArrayList<>(bar.getListeners(ItemClickListener.class));
            if ("tbmain".equals(barKey) || "toolbarap".equals(barKey)) {
                for (IFormPlugin p : plugins) {
                    if (p instanceof ItemClickListener && !listeners.contains(p)) {
                        listeners.add((ItemClickListener) p);
                    }
                }
            }
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
            for (ItemClickListener l : listeners) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ItemClickListener l : listeners) {
                l.itemClick(new ItemClickEvent(bar, itemKey, opKey));
            }
            if (opKey != null) {
                doOperation(opKey, OperateOption.create());
            }
        });
    }

    /** Sets a field as the user does (propertyChanged follows). */
    public void userSetValue(String field, Object value) {
        run(() -> model.setValue(field, value));
    }

    /** Sets an entry field of a row as the user does (the row becomes the current row). */
    public void userSetValue(String field, Object value, int row) {
        run(() -> model.setValue(field, value, row));
    }

    /** Clicks a node of a tree (focus, then treeNodeClick). */
    public void clickTreeNode(String treeKey, String nodeId) {
        run(() -> {
            TreeView tree = require(treeKey);
            kd.bos.entity.tree.TreeNode node = tree.findNode(nodeId);
            tree.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
        });
    }

    /** Types text in a search box and presses enter. */
    public void search(String searchKey, String text) {
        run(() -> this.<Search>require(searchKey).search(text));
    }

    /** Selects rows of a list or an entry grid (the first is the focus / current row). */
    public void selectRows(String key, int... rows) {
        run(() -> {
            Control c = require(key);
            if (c instanceof BillList) {
                ((BillList) c).selectRows(rows);
            } else {
                ((EntryGrid) c).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
                if (rows.length > 0) {
                    model.setEntryCurrentRowIndex(key, rows[0]);
                }
            }
        });
    }

    /** Selects the rows of a list that show the given pks. */
    public void selectPks(String listKey, Object... pks) {
        BillList list = require(listKey);
        List<Integer> rows = new ArrayList<>();
        for (ListSelectedRow r : list.getCurrentListAllRowCollection()) {
            for (Object pk : pks) {
                if (String.valueOf(pk).equals(String.valueOf(r.getPrimaryKeyValue()))) {
                    rows.add(r.getRowKey());
                }
            }
        }
        selectRows(listKey, rows.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Clicks a hyperlink cell of a list or grid; a list form's list opens the record unless cancelled. */
    public void clickHyperlink(String key, String field, int row) {
        run(() -> {
            Control c = require(key);
            HyperLinkClickEvent evt = new HyperLinkClickEvent(c, field, row);
            if (c instanceof BillList) {
                ((BillList) c).setFocusRow(row);
            } else {
                model.setEntryCurrentRowIndex(key, row);
            }
            for (HyperLinkClickListener l : c.getListeners(HyperLinkClickListener.class)) {
                l.hyperLinkClick(evt);
            }
            if (c instanceof BillList && isMainList((BillList) c)) {
                HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
                for (IFormPlugin p : plugins) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).billListHyperLinkClick(args);
                    }
                }
                if (!args.isCancel()) {
                    BaseShowParameter p = new BaseShowParameter();
                    p.setFormId(((BillList) c).getEntityId());
                    p.setPkId(((BillList) c).getFocusRowPkId());
                    p.setStatus(OperationStatus.EDIT);
                    showForm(p);
                }
            }
        });
    }

    /** F7 on a basedata field: beforeF7Select, then its list is shown (closing it with rows sets the field). */
    public void f7(String field) {
        f7(field, -1);
    }

    public void f7(String field, int row) {
        run(() -> {
            BasedataEdit edit = require(field);
            DynamicProperty prop = model.getDataEntityType().getProperties().get(field);
            if (prop == null) {
                for (DynamicProperty e : model.getDataEntityType().getProperties().values()) {
                    if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperties().containsKey(field)) {
                        prop = ((EntryProp) e).getItemType().getProperties().get(field);
                    }
                }
            }
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_listf7");
            lsp.setBillFormId(prop == null ? null : prop.getRefEntity());
            lsp.setMultiSelect(false);
            lsp.setF7Target(field, row);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, prop, row, lsp);
            for (BeforeF7SelectListener l : edit.getListeners(BeforeF7SelectListener.class)) {
                l.beforeF7Select(evt);
            }
            if (evt.isCancel()) {
                return;
            }
            if (edit.getQFilter() != null) {
                lsp.getListFilterParameter().getQFilters().add(edit.getQFilter());
            }
            lsp.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
            showForm(lsp);
        });
    }

    /** A custom event from an iframe or custom control. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Object source = getControl(key) != null ? getControl(key) : this;
        each(p -> p.customEvent(new CustomEventArgs(source, key, eventName, eventArgs)));
    }

    /** A client call-back. */
    public void clientCallBack(String name, Object params) {
        each(p -> p.clientCallBack(new ClientCallBackEvent(this, name, params)));
    }

    /** Answers the last confirm (confirmCallBack on the plug-in that asked). */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = confirmListener;
        String custom = confirmCustomValue;
        confirmListener = null;
        if (l == null) {
            throw new IllegalStateException("no confirm is open on " + formId);
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, l.getCallBackId(), result, custom);
        each(p -> {
            if (l.getClassName() == null || l.getClassName().equals(p.getClass().getName())) {
                p.confirmCallBack(evt);
            }
        });
    }

    /** Closes this view with return data (the parent's closedCallBack follows). */
    public void closeWithData(Object data) {
        returnDataToParent(data);
        if (parent != null) {
            parent.run(this::close);
        } else {
            close();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Control> T require(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + formId);
        }
        return (T) c;
    }

    // ---------------------------------------------------------------- what the user sees

    public List<String[]> notifications() { return notifications; }

    public String lastNotification() {
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1)[1];
    }

    public String lastConfirm() { return lastConfirm; }

    /** The child view the last showForm opened; null when that form has no layout. */
    public BaseView lastShownView() {
        return lastShownForm != null && lastShownForm.hasLayout() ? lastShownForm : null;
    }

    /** The last form shown, with or without layout (one without can still be closed with data). */
    public BaseView lastShownForm() { return lastShownForm; }

    public FormShowParameter lastShownParameter() { return lastShownParameter; }

    /** Every form shown from this view, in order. */
    public List<FormShowParameter> shownParameters() { return shownParameters; }

    public boolean isVisible(String key) {
        Boolean v = visible.get(key);
        JSONObject spec = controlSpec(key);
        return v != null ? v : spec == null || !Boolean.FALSE.equals(spec.getBoolean("visible"));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isEnabled(String key, int row) {
        Boolean v = enabled.get(key + "#" + row);
        return v != null ? v : isEnabled(key);
    }

    public List<Object[]> clientActions() { return clientActions; }

    public boolean isClosed() { return closed; }

    /** A stored record of this form's entity (after a save), for assertions. */
    public DynamicObject stored() {
        return getEntityId() == null ? null : Store.get(getEntityId(), model.getDataEntity().getLong("id"));
    }
}
