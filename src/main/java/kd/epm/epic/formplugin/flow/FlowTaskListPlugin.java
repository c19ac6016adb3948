/*
 * List page of flow tasks with enable and disable toolbar actions and a number-column link that
 * opens the flow editor. Enable and disable load the checked tasks, set isenable, save them, then
 * sync the ids to ES through EsFlowTaskSyncService or delete them there, and refresh the list.
 * Clicking the number link cancels the list's default handling. It then opens epic_flow_edit in a
 * new main tab, passing the focused row's id as flowId.
 */
package kd.epm.epic.formplugin.flow;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epic.business.task.service.flowtask.EsFlowTaskSyncService;

/**
 * 流程任务列表页面
 */
public class FlowTaskListPlugin extends AbstractBaseListPlugin {

    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }



    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the number column is intercepted; links in other columns keep the list's default
        // handling.
        if("number".equals(fieldName)){
            args.setCancel(true);
            showFlowEditForm();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(BTN_ENABLE.equals(itemKey)){
            this.enableDisableFlowTask(true);
            // The list is refreshed even when enableDisableFlowTask returned early because nothing
            // was selected.
            this.refreshList();
        }else if(BTN_DISABLE.equals(itemKey)){
            this.enableDisableFlowTask(false);
            this.refreshList();
        }
    }


    public void refreshList() {
        BillList billList = getView().getControl("billlistap");
        billList.refresh();
    }


    private void showFlowEditForm(){
        // Uses the focused row rather than the checked rows, and casts its primary key to Long.
        Long flowId = (Long)this.getBillList().getFocusRowPkId();
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("epic_flow_edit");
        param.setCustomParam("flowId", flowId);
        getView().showForm(param);
    }

    public List<Long> getBillListSelectedRows(boolean checkSelected){
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection coll = billList.getSelectedRows();
        // With checkSelected true and nothing checked, a tip is shown and an empty list is
        // returned; keys are parsed from their string form to Long.
        if(coll.isEmpty() && checkSelected){
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "FlowTaskListPlugin_1", "epm-epic-formplugin"));
            return new ArrayList<>(10);
        }

        List<Long> ids = new ArrayList<>(coll.size());
        for (ListSelectedRow row : coll) {
            ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }
        return ids;
    }

    /**
     * 启用 禁用 流程任务
     */
    private void enableDisableFlowTask(boolean isEnabled){
        List<Long> ids = getBillListSelectedRows(true);
        if(ids.isEmpty()){
            return;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", ids);
        // Loads only id and isenable; an id with no matching task is absent, so bizIds holds only
        // updated ids.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("epic_flow_task",
                "id,isenable", qfBuilder.toArray());
        Set<Long> bizIds  = new HashSet<>(16);
        for (DynamicObject task : tasks){
            task.set("isenable", isEnabled);
            bizIds.add(task.getLong("id"));
        }
        SaveServiceHelper.update(tasks);
        // Enabling pushes the ids to ES and disabling removes them; both steps run after the
        // database update.
        if(isEnabled){
            syncFlowTaskToES(bizIds);
        }else{
            deleteDataFromEs(bizIds);
        }
    }

    /**
     * 同步流程任务到ES
     */
    private void syncFlowTaskToES(Set<Long> bizIds){
        EsFlowTaskSyncService.get().syncBatchToEs(bizIds);
    }

    /**
     * 删除ES中的流程任务数据。
     */
    public void deleteDataFromEs(Set<Long> bizIds) {
        EsFlowTaskSyncService.get().batchDeleteDataFromEs(bizIds);
    }

}
