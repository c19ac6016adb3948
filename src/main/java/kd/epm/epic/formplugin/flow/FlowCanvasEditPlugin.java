/*
 * Backs a flow designer whose canvas is the custom control "customcontrolap". The control raises
 * named custom events that customEvent handles; names it does not know are ignored. Every answer
 * goes back through setData on the control: either the raw canvas JSON, a node list, or an
 * envelope with type, data and time built by sendDataToCustomControl. The "flowId" form parameter
 * keys the epic_flow_task record whose canvasjson field holds the canvas. The toolbar save only
 * pushes a "saveFlow" message to the control; the record is written only when the control raises
 * "save". The "info" event expands the side panel and fills the detail fields and parameter rows
 * for the chosen node.
 */
package kd.epm.epic.formplugin.flow;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epic.business.flow.FlowNodeServiceHelper;

/**
 * @Description 流程设计器插件
 */
public class FlowCanvasEditPlugin extends AbstractBaseListPlugin {

    /**
     * Container whose "splitpanelap1" pane hideSplitPanel collapses or expands.
     */
    private static final String SPLIT_CONTAINER_AP = "splitcontainerap";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String OPERATION_LIST_ENTITY = "operationlist";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the "toolbarap" items reach itemClick below.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A fresh page starts with the side pane collapsed and every detail panel hidden until an
        // "info" event selects a node.
        hideSplitPanel(true);
        showControlPanel(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("btn_save".equals(itemKey)) {
            // 保存流程
            saveFlow();
        }else if("btn_refresh".equals(itemKey)){
            // 刷新流程
            refreshFlow();
        }
    }

    /**
     * 获取流程id
     */
    private Long getFlowId(){
        // A missing parameter yields 0L, which makes saveFlowData skip writing.
        return (Long) getView().getFormShowParameter().getCustomParams().getOrDefault("flowId", 0L);
    }

    /**
     * 保存流程实体
     */
    private void saveFlow(){
        sendDataToCustomControl("saveFlow",null);
    }

    /**
     * 刷新流程实体
     */
    private void refreshFlow(){
        CustomControl custom = getView().getControl("customcontrolap");
        // The canvas JSON is sent as is, not wrapped in the type/data/time envelope.
        JSONObject flowCanvasData = getFlowCanvasNode(getFlowId());
        custom.setData(flowCanvasData);
    }

    private JSONObject getFlowCanvasNode(Long flowId){
        QFilter qFilter = new QFilter("id", "=", flowId);
        DynamicObject flowEntity = BusinessDataServiceHelper.loadSingle("epic_flow_task", qFilter.toArray());
        JSONObject canvasData = null;
        if(flowEntity != null) {
            String canvasJson = flowEntity.getString("canvasjson");
            canvasData = JSONObject.parseObject(canvasJson);
        }
        // When no record is found or parsing yields null, an empty object is sent instead, so the
        // "time" key can still be added.
        if(canvasData == null) {
            canvasData = new JSONObject();
        }
        // Stamps the current user-formatted time, so each payload carries a fresh value.
        canvasData.put("time",TimeServiceHelper.formatUserNow());
        return canvasData;
    }

    /**
     * 获取流程可以使用的节点
     * @param eventName 参数
     * @param receiveData 参数
     */
    public void getFlowOperationList(String eventName, JSONObject receiveData){
        CustomControl custom = getView().getControl("customcontrolap");
        List<Map<String, Object>> list = Lists.newArrayList();
        // Each "cm" node becomes a map whose fourth argument is its type plus "Node"; for example,
        // type "script" gives "scriptNode".
        FlowNodeServiceHelper.getFlowNodeList("cm").forEach(node -> list.add(FlowNodeServiceHelper
            .createNode(String.valueOf(node.getId()), node.getType(), node.getName(), node.getType() + "Node",
                node.getDescription())));
        // With no nodes, the event is echoed back as an envelope carrying the original request
        // data.
        if(!list.isEmpty()) {
            custom.setData(list);
        }else{
            sendDataToCustomControl(eventName, receiveData);
        }
    }

    /**
     * 获取流程可以使用的子流程
     * @param eventName 参数
     * @param receiveData 参数
     */
    public void getFlowTaskList(String eventName, JSONObject receiveData){
        CustomControl custom = getView().getControl("customcontrolap");
        List<Map<String, Object>> list = Lists.newArrayList();
        Long currentFlowId = getFlowId();
        // The current flow is filtered out so it never appears as its own sub-task.
        FlowNodeServiceHelper.getFlowTaskList("bizApp").stream()
            .filter(i -> !i.getId().equals(currentFlowId))
            .forEach(task -> list.add(FlowNodeServiceHelper
            .createNode(String.valueOf(task.getId()), "subTask", task.getName(), "subTaskNode", task.getDescription())));
        if(!list.isEmpty()) {
            custom.setData(list);
        }else{
            sendDataToCustomControl(eventName, receiveData);
        }
    }

    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // The parsed arguments are passed on unchanged to whichever handler the event name
        // selects.
        JSONObject receiveData = JSONObject.parseObject(eventArgs);

        if("loadFlow".equals(eventName)){
            //加载流程
            refreshFlow();
        }else if("nodes".equals(eventName)){
            //查询节点列表
            getFlowOperationList(eventName, receiveData);
        }else if("subtasks".equals(eventName)){
            //查询子任务列表
            getFlowTaskList(eventName, receiveData);
        }else if("info".equals(eventName)){
            //查询节点数据
            hideSplitPanel(false);
            // The pane is opened and the panels made visible before showNodeInfoById narrows which
            // panels stay shown; the event is then echoed back.
            showControlPanel(true);
            showNodeInfoById(receiveData);

            sendDataToCustomControl(eventName, receiveData);
        }else if("save".equals(eventName)){
            //保存流程数据
            saveFlowData(receiveData, getFlowId());
            //通知自定义控件保存完成
            sendDataToCustomControl(eventName, receiveData);
        }else if("clear".equals(eventName)){
            //清除画布元素
            sendDataToCustomControl(eventName, receiveData);
        }else if("syncNode".equals(eventName)){
            //通知自定义控件同步节点
            sendDataToCustomControl(eventName, receiveData);
        }
    }

    /**
     * 保存画布流程数据
     * @param saveData 保存数据
     * @param flowTaskId 流程id
     */
    private void saveFlowData(JSONObject saveData, Long flowTaskId) {
        // Only a positive id triggers a write; the whole payload replaces the stored canvasjson.
        if(flowTaskId > 0) {
            QFilter qFilter = new QFilter("id", "=", flowTaskId);
            //查询流程数据
            DynamicObject flowEntity = BusinessDataServiceHelper.loadSingle("epic_flow_task", qFilter.toArray());
            flowEntity.set("canvasjson", saveData.toJSONString());
            SaveServiceHelper.save(flowEntity.getDynamicObjectType(), new DynamicObject[] {flowEntity});
        }
    }

    /**
     * 发送数据到自定义控件
     * @param operation 操作
     * @param data 数据
     */
    private void sendDataToCustomControl(String operation, Object data){
        // The envelope always has keys data, type and time; data is null for the toolbar
        // "saveFlow" message.
        Map<String, Object> eventData = Maps.newHashMap();
        eventData.put("data", data);
        eventData.put("type", operation);
        eventData.put("time",TimeServiceHelper.formatUserNow());
        CustomControl custom = getView().getControl("customcontrolap");
        custom.setData(eventData);
    }

    /**
     * 显示节点信息
     * @param receiveData 数据
     */
    private void showNodeInfoById(JSONObject receiveData) {
        //查询节点数据
        Long opId = LongUtil.toLong(receiveData.getString("opId"));
        String opType = receiveData.getString("opType");
        // Both a positive opId and a non-empty opType are required; otherwise the form is left
        // unchanged.
        if(opId > 0 && StringUtils.isNotEmpty(opType)){
            boolean isSubTask = "subTask".equals(opType);
            // The "subTask" type reads from epic_flow_task; every other type reads from
            // epic_flow_operation.
            String entityNumber = isSubTask ? "epic_flow_task" : "epic_flow_operation";
            DynamicObject flowNode = BusinessDataServiceHelper.loadSingle(entityNumber, new QFilter("id", "=", opId).toArray());

            getModel().setValue("biznumber", flowNode.get("number"));
            getModel().setValue("bizname", flowNode.get("name"));
            getModel().setValue("bizdescription", flowNode.get("description"));
            // The execute strategy is reset to "0" on every selection.
            getModel().setValue("executestrategy", "0");

            if(!isSubTask){
                // Existing rows are removed first so parameters from a previously selected
                // operation do not remain; for sub-tasks the entry is left as is and hidden
                // instead.
                getModel().deleteEntryData(ENTRY_ENTITY);
                DynamicObjectCollection paramList = flowNode.getDynamicObjectCollection("paramentity");
                for(DynamicObject param : paramList){
                    // The index of the newly created row addresses every value set for that
                    // parameter.
                    int index = getModel().createNewEntryRow(ENTRY_ENTITY);
                    getModel().setValue("paramnumber", param.getString("paramnumber"), index);
                    getModel().setValue("paramname", param.get("paramname"), index);
                    getModel().setValue("paramvector", param.get("paramvector"), index);
                    getModel().setValue("mustinput", param.getBoolean("mustinput"), index);
                    getModel().setValue("controltype", param.getString("controltype"), index);
                    getModel().setValue("basedata", param.getString("basedata"), index);
                    getModel().setValue("ismulti", param.getBoolean("ismulti"), index);
                    getModel().setValue("paramtype", param.getString("paramtype"), index);
                    getModel().setValue("valuejson", param.getString("valuejson"), index);
                }
            }

            // Operations show the parameter panels and sub-tasks show only subtaskflex, the one
            // case where the two sets differ.
            getView().setVisible(!isSubTask, "hidenflexpanel","paramflex", "paramguideflex");
            getView().setVisible( isSubTask, "subtaskflex");
        }
    }

    /**
     * 折叠分割面板
     */
    private void hideSplitPanel(boolean isHide) {
        SplitContainer infoContainer = getControl(SPLIT_CONTAINER_AP);
        // isHide true collapses "splitpanelap1" and false expands it.
        infoContainer.setCollapse("splitpanelap1", isHide);
    }

    /**
     * 显示控制面板
     */
    private void showControlPanel(boolean isShow){
        // All four panels are toggled together; showNodeInfoById later shows only the set that
        // fits the node type.
        getView().setVisible(isShow,"hidenflexpanel","paramflex", "paramguideflex", "subtaskflex");
    }

}
