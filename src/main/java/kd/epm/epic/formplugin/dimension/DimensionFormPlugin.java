/*
 * Edit form for a dimension record. The dimension-type lookup is ordered by "desq". Saving and the
 * content panel are locked once the record has a model. After a successful save, the record's
 * primary key goes back to the parent view.
 */
package kd.epm.epic.formplugin.dimension;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class DimensionFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = getControl("dimtype");
        // Routes F7 opening on the "dimtype" field to beforeF7Select below.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Save and the content panel stay enabled only while "model" is null; a dimension already
        // tied to a model opens read-only.
        getView().setEnable(getModel().getValue("model") == null,
                "bar_save", "conentpanel");

    }

    /**
     * After a successful save the saved pk goes back to the dimension manager, which then
     * rebuilds its tree focused on it.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A null operation result is treated as not successful, so nothing is returned to the
        // parent.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity().getPkValue());
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Only the dimtype lookup is reordered; other F7 fields keep their default list order.
        if(name.equals("dimtype")){
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setOrderBy("desq");
        }
    }
}
