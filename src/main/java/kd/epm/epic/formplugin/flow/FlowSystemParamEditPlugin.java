/*
 * Edit form for a flow system parameter. In edit status it disables panel flexpanelap2 for system
 * records. On save it stamps the create and modify times. When sequence is 0, it also assigns one
 * more than the largest stored sequence for the same appid. getMaxSequence queries saved records
 * only, so the record being saved counts only if it is already stored.
 */
package kd.epm.epic.formplugin.flow;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 流程系统参数编辑页面
 */
public class FlowSystemParamEditPlugin extends AbstractBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //编辑状态下，系统预置数据的面板不可修改
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only in EDIT status; a new record keeps the panel enabled regardless of issystem.
        if(status.equals(OperationStatus.EDIT)){
            Boolean isSystem = (Boolean) getModel().getValue("issystem");
            getView().setEnable(!isSystem, "flexpanelap2");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Save){
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if(status.equals(OperationStatus.ADDNEW)){
                getModel().setValue("createtime", TimeServiceHelper.now());
            }
            getModel().setValue("modifytime", TimeServiceHelper.now());

            int sequence = (Integer)getModel().getValue("sequence");
            // Example: stored sequences 1, 2 and 5 for this appid give 6, and no stored records
            // give 1; a nonzero sequence already entered is kept.
            if(sequence == 0){
                int maxSequence = getMaxSequence((String)getModel().getValue("appid"));
                getModel().setValue("sequence", maxSequence +1);
            }
        }
    }

    /**
     * Takes the first row of a descending sort as the largest sequence among rows whose appid equals
     * appId; returns 0 when none match.
     */
    public int getMaxSequence(String appId){
        QFilter qFilter = new QFilter("appid", "=", appId);
        DynamicObjectCollection dataList= QueryServiceHelper.query("epic_flow_systemparam", "id, sequence",
                qFilter.toArray(), "sequence desc");
        if(dataList==null || dataList.isEmpty()){
            return 0;
        }else{
            return dataList.get(0).getInt("sequence");
        }
    }

}
