/*
 * Manages the list of "epic_service" records. A new record is opened as a bill form in a new main
 * tab, and the list's standard New operation is cancelled. After the audit or unaudit operation,
 * every record that succeeded gets its enable flag set to 1 or 0 and is saved again.
 */
package kd.epm.epic.formplugin.system;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EpicServiceListPlugin extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The tblnew toolbar item goes to newData.
        if (evt.getItemKey().equals("tblnew")) {
            this.newData();
        }
    }

    private void newData() {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("epic_service");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof New) {
            // Cancelling every New operation leaves newData as the path that opens the form, so
            // the standard new action does not open a second one.
            args.setCancel(true);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        if (formOperate.getOperateKey().equals("audit") || formOperate.getOperateKey().equals("unaudit")) {
            // Only the records whose operation succeeded are reloaded and changed. Records that
            // failed keep their enable value.
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("epic_service");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(successPkIds.toArray(), mainEntityType);
            int i;
            if (formOperate.getOperateKey().equals("audit")) {
                // Audit sets enable to 1 and unaudit sets it to 0.
                for(i = 0; i < dynamicObjects.length; ++i) {
                    dynamicObjects[i].set("enable", 1);
                }
            } else {
                for(i = 0; i < dynamicObjects.length; ++i) {
                    dynamicObjects[i].set("enable", 0);
                }
            }

            // All of the reloaded records are saved in one call.
            SaveServiceHelper.save(dynamicObjects);
        }

    }
}
