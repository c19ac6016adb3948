/*
 * List page of flow operations that shows only records with isvisible true, ordered by sequence
 * ascending. It adds three toolbar actions. Enable and disable load the checked rows' records, set
 * isenable, save them, then sync those ids to ES through EsFlowOperationSyncService or delete them
 * there, and finally refresh the list. The system button opens the flow system parameter list in a
 * new main tab.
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
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epic.business.task.service.flowtask.EsFlowOperationSyncService;

public class FlowOperationListPlugin extends AbstractBaseListPlugin {
    private static final String BTN_SYSTEM = "btn_system";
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


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(BTN_SYSTEM.equals(itemKey)){
            openSystemParam();
        }else if(BTN_ENABLE.equals(itemKey)){
            // The list is refreshed even when enableDisableFlowOperation returned early because
            // nothing was selected.
            this.enableDisableFlowOperation(true);
            this.refreshList();
        }else if(BTN_DISABLE.equals(itemKey)){
            this.enableDisableFlowOperation(false);
            this.refreshList();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added after the base class filters, so a record with isvisible false never appears in
        // this list.
        QFilter visibleFilter = new QFilter("isvisible", "=", true);
        e.getQFilters().add(visibleFilter);
        // Same sequence field the system parameter edit form auto-numbers.
        e.setOrderBy("sequence asc");
    }

    /**
     * @Description 跳转流程系统参数页面
     */
    private void openSystemParam(){
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("epic_flow_systemparam");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    public void refreshList() {
        BillList billList = getView().getControl("billlistap");
        billList.refresh();
    }

    /**
     * Returns the checked rows' primary keys as Long by parsing their string form, so a
     * non-numeric key throws NumberFormatException. With checkSelected true and nothing checked, a
     * tip is shown and an empty list is returned. With false, an empty selection yields an empty
     * list without a tip.
     */
    public List<Long> getBillListSelectedRows(boolean checkSelected){
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection coll = billList.getSelectedRows();
        if(coll.isEmpty() && checkSelected){
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "FlowOperationListPlugin_1", "epm-epic-formplugin"));
            return new ArrayList<>(10);
        }

        List<Long> ids = new ArrayList<>(coll.size());
        for (ListSelectedRow row : coll) {
            ids.add(Long.parseLong(String.valueOf(row.getPrimaryKeyValue())));
        }
        return ids;
    }


    /**
     * 启用 禁用流程操作
     */
    private void enableDisableFlowOperation(boolean isEnabled){
        List<Long> ids = getBillListSelectedRows(true);
        // The empty list also covers the no-selection case, which has already shown its tip.
        if(ids.isEmpty()){
            return;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", ids);
        // Loads only id and isenable; an id with no matching record is just absent, so bizIds
        // holds only the ids of records actually updated.
        DynamicObject[] operations = BusinessDataServiceHelper.load("epic_flow_operation",
                "id,isenable", qfBuilder.toArray());
        Set<Long> bizIds  = new HashSet<>(16);
        for (DynamicObject o : operations){
            o.set("isenable", isEnabled);
            bizIds.add(o.getLong("id"));
        }
        SaveServiceHelper.update(operations);
        // Enabling pushes the ids to ES and disabling removes them; both steps run after the
        // database update.
        if(isEnabled){
            syncFlowOperationToES(bizIds);
        }else{
            deleteDataFromEs(bizIds);
        }
    }

    /**
     * 同步流程操作到ES
     */
    private void syncFlowOperationToES(Set<Long> bizIds){
        EsFlowOperationSyncService.get().syncBatchToEs(bizIds);
    }

    /**
     * 删除ES中的流程操作数据。
     */
    public void deleteDataFromEs(Set<Long> bizIds) {
        EsFlowOperationSyncService.get().batchDeleteDataFromEs(bizIds);
    }
}
