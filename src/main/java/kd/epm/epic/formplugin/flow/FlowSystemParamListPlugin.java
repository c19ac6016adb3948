/*
 * List page of flow system parameters that only changes the base list order to sequence ascending.
 * The toolbar listener is registered, but itemClick adds nothing beyond the base class.
 */
package kd.epm.epic.formplugin.flow;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 流程系统参数列表页面
 */
public class FlowSystemParamListPlugin extends AbstractBaseListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Matches the order the edit form's auto-numbering appends to.
        e.setOrderBy("sequence asc");
    }
}
