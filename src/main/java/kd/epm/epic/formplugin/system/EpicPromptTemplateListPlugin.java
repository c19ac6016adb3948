/*
 * Limits the prompt-template list by the "enable" value passed as a custom show parameter. When
 * that parameter is empty, no filter is added.
 */
package kd.epm.epic.formplugin.system;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class EpicPromptTemplateListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String enable = fsp.getCustomParam("enable");
        // super.setFilter runs only inside this branch.
        if (StringUtils.isNotEmpty(enable)) {
            QFilter qFilter = new QFilter("enable", "=", enable);
            e.getCustomQFilters().add(qFilter);
            super.setFilter(e);
        }
    }
}
