/*
 * Form plugin for skill groups: every newly created group starts with its parent field empty,
 * whatever was prefilled.
 */
package kd.epm.epic.formplugin.system.skills;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class EpicSkillsGroupFormPlugin extends AbstractFormPlugin {

    /**
     * 新建时将父节点置空
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        this.getModel().setValue("parent", null);
    }
}
