/*
 * Edit form for a flow operation record. After data binding it fills the type dropdown (developer
 * mode only) and splits the stored serviceconfig JSON into six service fields. It also locks the
 * number of system records in edit status. On save it stamps the times and folds those six fields
 * back into serviceconfig, so showServiceConfig and the save step must use the same keys. Toolbar
 * items add or delete rows of the paramentity entry. Field clicks open modal child forms whose
 * results come back through closedCallBack, matched by action id. Entry values are read at the
 * current row index when a child form opens and written at the current row index when it closes.
 */
package kd.epm.epic.formplugin.flow;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 流程操作编辑
 */
public class FlowOperationEditPlugin extends AbstractBaseFormPlugin {
    //参数分录标识
    private static final String ENTRYENTITY = "paramentity";

    /**
     * Routes toolbar item clicks to itemClick and clicks on the three named fields to click; a key
     * not registered here never reaches either handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
        addClickListeners("openpage", "openpageparam", "valuejson");
    }

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dropdown is filled before showServiceConfig writes field values, and both run before
        // the dirty flag is reset below.
        setTypeComEdit(); //下拉框设置
        showServiceConfig(); //显示服务参数
        // Reset after showServiceConfig, whose setValue calls would otherwise leave a freshly
        // opened form marked as changed.
        this.getModel().setDataChanged(false);
        //开发模式下才显示 issystem、isvisible
        getView().setVisible(ParamSettingUtils.isDevModel(), "issystem", "isvisible");
        //编辑状态下，系统预置数据的编码不可修改
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only in EDIT status; a new record keeps number editable, and a record with issystem true
        // has number disabled.
        if(status.equals(OperationStatus.EDIT)){
            Boolean isSystem = (Boolean) getModel().getValue("issystem");
            getView().setEnable(!isSystem, "number");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is handled; any other operation passes through with just the base class
        // behavior.
        if(args.getSource() instanceof Save){
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // createtime is written only when the form was opened as ADDNEW, while modifytime is
            // rewritten on every save.
            if(status.equals(OperationStatus.ADDNEW)){
                getModel().setValue("createtime", TimeServiceHelper.now());
            }
            getModel().setValue("modifytime", TimeServiceHelper.now());

            //将服务参数保存在serviceconfig属性中
            JSONObject serviceConfigJson = new JSONObject();
            serviceConfigJson.put("servicetype", getModel().getValue("servicetype"));
            serviceConfigJson.put("cloudnumber", getModel().getValue("cloudnumber"));
            serviceConfigJson.put("appnumber", getModel().getValue("appnumber"));
            serviceConfigJson.put("servicename", getModel().getValue("servicename"));
            serviceConfigJson.put("methodname", getModel().getValue("methodname"));
            serviceConfigJson.put("path", getModel().getValue("path"));
            // The six service fields are persisted only through this one JSON string;
            // showServiceConfig splits it back into fields on the next bind.
            getModel().setValue("serviceconfig", serviceConfigJson.isEmpty()? null : serviceConfigJson.toJSONString());
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        // Only the two entry buttons act; any other toolbar key falls through to default and does
        // nothing here.
        switch (key) {
            case "btn_add":
                addEntry(); //添加行
                break;
            case "btn_delete":
                deleteEntry(); //删除行
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key is compared with the keys registered in registerListener.
        final String key = ((Control) evt.getSource()).getKey();
        if("openpage".equals(key)){

        }else if("openpageparam".equals(key)){
            //打开页面参数列表
            showOpenPageParam();
        }else if("valuejson".equals(key)){
            checkControlTypeShowParamSetting();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // These action ids match the CloseCallBack ids set in showOpenPageParam and
        // showParamSettingForComboItem.
        String callBackID = closedCallBackEvent.getActionId();
        if ("parameterCallBack".equals(callBackID)) {
            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // A null return leaves the stored openpageparam untouched.
            if (returnData != null) {
                // Stored as a JSON string, the same form showOpenPageParam parses back into a map
                // when the child form is reopened.
                String paramsJson = SerializationUtils.toJsonString(returnData);
                getModel().setValue("openpageparam", paramsJson);
            }
        }else if("paramForValueJson".equals(callBackID)){
            String valueJson = (String)closedCallBackEvent.getReturnData();
            if (valueJson != null) {
                // Written at the current row index at close time; showParamSettingForComboItem
                // read valuejson from the current row when opening.
                getModel().setValue("valuejson", valueJson, getEntryEntityIndex());
            }
        }
    }


    /**
     *
     * @Description 获取分录当前行索引
     */
    public int getEntryEntityIndex() {
        // Both valuejson and controltype are read and written at this index.
        return this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
    }


    /**
     *
     * @Description 添加行
     */
    public void addEntry() {
        this.getModel().createNewEntryRow(ENTRYENTITY);
    }


    /**
     *
     * @Description 删除行
     */
    public void deleteEntry() {
        // Deletion uses the grid's checked rows, not the model's current row; with none checked a
        // tip is shown and nothing is deleted.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行再操作。", "FlowOperationEditPlugin_1", "epm-epic-formplugin"));
            return;
        } else {
            this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
        }
    }

    /**
     * Replaces the type dropdown's items with four fixed values only in developer mode; outside it
     * the items are left as they are.
     */
    public void setTypeComEdit(){
        List<ComboItem> comboEditList = new ArrayList<>(10);
        ComboEdit comboEdit = this.getControl("type");

        if (ParamSettingUtils.isDevModel()) {
            comboEditList.add(new ComboItem(new LocaleString(ResManager.loadKDString("开始", "FlowOperationEditPlugin_3", "epm-epic-formplugin")), "start"));
            comboEditList.add(new ComboItem(new LocaleString(ResManager.loadKDString("结束", "FlowOperationEditPlugin_4", "epm-epic-formplugin")), "end"));
            comboEditList.add(new ComboItem(new LocaleString(ResManager.loadKDString("条件", "FlowOperationEditPlugin_5", "epm-epic-formplugin")), "condition"));
            comboEditList.add(new ComboItem(new LocaleString(ResManager.loadKDString("操作", "FlowOperationEditPlugin_6", "epm-epic-formplugin")), "operation"));
            comboEdit.setComboItems(comboEditList);
        }

    }


    /**
     * With a non-blank serviceconfig each key is copied to its field, and a missing key yields
     * null; with a blank one only servicetype is set, to rpc.
     */
    public void showServiceConfig(){
        String serviceConfig = (String)this.getModel().getValue("serviceconfig");
        if (StringUtils.isNotBlank(serviceConfig)) {
            JSONObject jsonConfig = JSONObject.parseObject(serviceConfig);

            this.getModel().setValue("servicetype", jsonConfig.getString("servicetype"));
            this.getModel().setValue("cloudnumber", jsonConfig.getString("cloudnumber"));
            this.getModel().setValue("appnumber", jsonConfig.getString("appnumber"));
            this.getModel().setValue("servicename", jsonConfig.getString("servicename"));
            this.getModel().setValue("methodname", jsonConfig.getString("methodname"));
            this.getModel().setValue("path", jsonConfig.getString("path"));
        }else{
            this.getModel().setValue("servicetype", "rpc");
        }

        // cloudnumber, appnumber, servicename and methodname are shown only when servicetype
        // equals "rpc"; path is shown only otherwise.
        boolean isRpc = "rpc".equals(getModel().getValue("servicetype"));
        this.getView().setVisible(isRpc, "cloudnumber", "appnumber", "servicename", "methodname");
        this.getView().setVisible(!isRpc, "path");
    }


    /**
     * Opens the child form modally. The current openpageparam is parsed into a map and passed as
     * custom param "params"; a blank value sends an empty map. The result returns through
     * parameterCallBack.
     */
    public void showOpenPageParam(){
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("bos_devp_entryparameter");
        fsp.setCaption(ResManager.loadKDString("打开页面参数列表", "FlowOperationEditPlugin_2", "epm-epic-formplugin"));
        String params = (String)this.getModel().getValue("openpageparam");
        Map<String, Object> mapParams = new HashMap<>(16);
        if(StringUtils.isNotBlank(params)){
            mapParams = SerializationUtils.fromJsonString(params, Map.class);
        }
        fsp.setCustomParam("params", mapParams);
        fsp.setCloseCallBack(new CloseCallBack(this, "parameterCallBack"));
        getView().showForm(fsp);
    }

    //根据控件类型打开对应的值参数编辑页面
    public void checkControlTypeShowParamSetting(){
        // Only controltype "select" opens a child form; any other value opens nothing.
        int index = getEntryEntityIndex();
        String controlType = (String)this.getModel().getValue("controltype", index);
        if("select".equals(controlType)){
            showParamSettingForComboItem();
        }else if("bool".equals(controlType)){

        }
    }

    /**
     * @description 下拉框参数设置页面显示
     */
    public void showParamSettingForComboItem(){
        // Passes the current row's valuejson, possibly null, as custom param "valuejson"; the
        // edited string comes back through paramForValueJson.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epic_flow_comboitem");
        int index = getEntryEntityIndex();
        String valueJson = (String)this.getModel().getValue("valuejson", index);
        showParameter.setCustomParam("valuejson", valueJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, "paramForValueJson"));
        getView().showForm(showParameter);
    }


}
