/*
 * Form plugin for editing a skill. It fills the variable type dropdown after binding, caps the
 * var_configs entry at five rows and turns a null instruction tag into an empty string before
 * saving. It also blocks the toolbar save when any variable name is empty, malformed or repeated.
 * The item-click listener must be attached in registerListener for beforeItemClick to run; client
 * callbacks either clear the instruction fields or refresh the instruction and variable controls.
 */
package kd.epm.epic.formplugin.system.skills;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epic.formplugin.system.help.EpicFieldTypeInitUtils;

public class EpicSkillsPlugin extends AbstractFormPlugin implements ClickListener{

    @Override
    public void registerListener(EventObject e) {
        // Registering on tbmain is what routes toolbar clicks, including bar_save, into
        // beforeItemClick.
        Toolbar tbmain = this.getView().getControl("tbmain");
        tbmain.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Options come from every VarFieldType constant, unlike the shorter prompt-output list.
        List<ComboItem> varTypeComboItemForInput = EpicFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit varType = this.getView().getControl("var_type");
        varType.setComboItems(varTypeComboItemForInput);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if(source instanceof Save) {
            // Objects.toString turns a null tag into "" and writes it back before the save
            // proceeds.
            String instruction = Objects.toString(this.getModel().getValue("instruction_tag"), "");
            this.getModel().setValue("instruction_tag",instruction);
        }else if(source instanceof NewEntry) {
            String entityId = ((NewEntry) source).getEntityId();
            switch (entityId) {
                case "var_configs": {
                    DynamicObjectCollection customRows = this.getView().getModel().getEntryEntity("var_configs");
                    int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
                    // With five rows present, adding a sixth is cancelled with a tip; four rows
                    // still allow one more.
                    if (customSize >= 5) {
                        String message = ResManager.loadKDString("变量个数限制5个，请删除后重新添加。", "EpicSkillsPlugin_1", "epm-epic-formplugin");
                        this.getView().showTipNotification(message);
                        args.setCancel(true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // checkVarAll returning true means a tip was shown for a bad variable, so the click is
        // cancelled and the save never starts.
        if (evt.getItemKey().equals("bar_save")) {
            if (this.checkVarAll(true)) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Rows are checked in order and the first failing row ends the scan. varSet collects accepted
     * names, so of two equal names the later row is flagged.
     */
    private boolean checkVarAll(boolean showTip) {

        DynamicObjectCollection customRows = this.getModel().getEntryEntity("var_configs");
        int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
        Set<String> varSet = new HashSet<>(customSize);
        // The anchors together with find require the whole value to be letters, digits or
        // underscores; "a_1" passes, "a-1" and "" fail.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+$");
        if(Objects.nonNull(customRows)) {
            for (DynamicObject row : customRows) {
                String varValue = row.getString("var");
                if (this.checkVar(showTip, pattern, varSet, varValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkVar(boolean showTip, Pattern pattern, Set<String> varSet, String varValue) {

        // status true means the value failed the format check.
        boolean status = !pattern.matcher(varValue).find();
        if (status) {
            if (showTip) {
                String message = ResManager.loadKDString("变量只能输入英文字母、数字和下划线，请重新输入。", "EpicSkillsPlugin_2", "epm-epic-formplugin");
                // An empty value also fails the pattern, and is reported with the empty-value
                // message instead.
                if(StringUtils.isEmpty(varValue)){
                    message = ResManager.loadKDString("变量不能为空，请输入。", "EpicSkillsPlugin_3", "epm-epic-formplugin");
                }
                this.getView().showTipNotification(message);
            }
            return true;
        } else if (varSet.contains(varValue)) {
                //不能重复
                if (showTip) {
                    String message = ResManager.loadKDString("变量不可重复，请重新输入。", "EpicSkillsPlugin_4", "epm-epic-formplugin");
                    this.getView().showTipNotification(message);
                }
                return true;
        } else {
            // Only valid, unseen names are recorded, so invalid values never block later rows as
            // duplicates.
            varSet.add(varValue);
            return false;
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Clears both instruction fields and refreshes the whole view.
        if(e.getName().equals("updatePromptValue2Empty")) {
            this.getModel().setValue("instruction",null);
            this.getModel().setValue("instruction_tag",null);
            this.getView().updateView();
        }else if(e.getName().equals("instruction_tag")) {
            this.getView().updateView("instruction");
            this.getView().updateView("instruction_tag");
            this.getView().updateView("var_configs");

        }

    }
}
