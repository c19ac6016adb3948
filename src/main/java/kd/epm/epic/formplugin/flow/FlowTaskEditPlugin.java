/*
 * Edit form for a flow task that adds only time stamping on Save. createtime is set only when the
 * form was opened in ADDNEW status, and modifytime is set on every save. Every other overridden
 * event just calls the base class.
 */
package kd.epm.epic.formplugin.flow;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 流程任务编辑页面
 */
public class FlowTaskEditPlugin extends AbstractBaseFormPlugin {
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
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Save){
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // Status comes from the show parameter, so a record opened in EDIT never has its
            // createtime overwritten.
            if(status.equals(OperationStatus.ADDNEW)){
                getModel().setValue("createtime", TimeServiceHelper.now());
            }
            getModel().setValue("modifytime", TimeServiceHelper.now());
        }
    }
}
