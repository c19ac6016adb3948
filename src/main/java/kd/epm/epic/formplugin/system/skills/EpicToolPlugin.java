/*
 * Runs a tool-configuration form with two entry grids, input variables in var_configs and output
 * variables in out_var_configs. After binding, it loads the type choices for both grids and makes
 * sure the output grid holds the default TOOL_OUTPUT row with its variable, name and type locked.
 * afterDoOperation and clientCallBack call setOutPreVar again, so that row comes back whenever the
 * grid ends up empty. Operation hooks cap input rows at five and refuse to delete the default
 * output row. checkVar is shared by the out_var edit check and the save check on var_configs.
 */
package kd.epm.epic.formplugin.system.skills;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epic.formplugin.system.help.EpicFieldTypeInitUtils;
import kd.epm.epic.formplugin.system.model.OutPreVar;

import org.apache.commons.lang3.ObjectUtils;

public class EpicToolPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Subscribes this plugin to the main toolbar so beforeItemClick below sees the save button
        // before it runs.
        Toolbar tbmain = this.getView().getControl("tbmain");
        tbmain.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Inputs and outputs get different type lists; the output grid uses the list built for
        // prompt output.
        List<ComboItem> varTypeComboItemForOutput = EpicFieldTypeInitUtils.createVarTypeComboItemForPromptOutput();
        List<ComboItem> varTypeComboItemForInput = EpicFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit varType = this.getView().getControl("var_type");
        varType.setComboItems(varTypeComboItemForInput);
        ComboEdit outVarType = this.getView().getControl("out_var_type");
        outVarType.setComboItems(varTypeComboItemForOutput);
        // Passing null makes setOutPreVar read the output grid from the model itself.
        this.setOutPreVar(null);
    }

    /**
     * With a null argument the collection is read from the model. If it is still null or empty,
     * one row is created at index 0 and filled with the TOOL_OUTPUT variable, a localized default
     * name and its type, and those three cells are disabled. Otherwise each row is scanned, and
     * only rows whose out_var equals the TOOL_OUTPUT variable, ignoring case, get the three fields
     * disabled; other rows receive an empty key list.
     */
    private void setOutPreVar(DynamicObjectCollection outVars) {
        if (outVars == null) {
            outVars = this.getModel().getEntryEntity("out_var_configs");
        }
        if (outVars == null || outVars.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("out_var_configs",1);
            this.getModel().setValue("out_var", OutPreVar.TOOL_OUTPUT.getVar(),0);
            this.getModel().setValue("out_var_name", ResManager.loadKDString("默认输出", "EpicToolPlugin_1", "epm-epic-formplugin", new Object[0]),0);
            this.getModel().setValue("out_var_type", OutPreVar.TOOL_OUTPUT.getType().getType(),0);
            this.getView().setEnable(Boolean.FALSE,0, "out_var","out_var_name","out_var_type");
            this.getView().updateView("out_var_configs");
        } else {
            int index = 0;
            //逐行设置输出参数的可编辑状态
            for(int size = outVars.size(); index < size; ++index) {
                List<String> list = new ArrayList<>();
                String outVar = outVars.get(index).getString("out_var");
                //默认输出参数的变量、名称和类型不可编辑
                if(OutPreVar.TOOL_OUTPUT.getVar().equalsIgnoreCase(outVar)){
                    list.add("out_var");
                    list.add("out_var_name");
                    list.add("out_var_type");
                }
                this.getView().setEnable(Boolean.FALSE,index,list.toArray(new String[0]));
            }
        }
    }

    /**
     * Vetoes two entry operations before they run: adding a row to var_configs once it holds five
     * rows, and deleting the out_var_configs row that carries the default output variable. Other
     * entities and operations pass through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof NewEntry) {
            String entityId = ((NewEntry) source).getEntityId();
            switch (entityId){
                case "var_configs":
                    DynamicObjectCollection customRows = this.getView().getModel().getEntryEntity("var_configs");
                    int customSize = Objects.nonNull(customRows)?customRows.size():0;
                    // Checked before the new row exists, so with 4 rows the add goes ahead and
                    // reaches 5, while with 5 rows the sixth is refused.
                    if(customSize >= 5){
                        String message = ResManager.loadKDString("变量个数限制5个，请删除后重新添加。", "EpicToolPlugin_2", "epm-epic-formplugin", new Object[0]);
                        this.getView().showTipNotification(message);
                        args.setCancel(true);
                        break;
                    }
                    break;
                default:
                    break;
            }
        } else if (source instanceof DeleteEntry) {
            // The target grid comes from the operation's entryId parameter, not from the source
            // control.
            String entryId = (String) ((DeleteEntry) source).getParameter().get("entryId");
            switch (entryId){
                case "out_var_configs":
                    // Only the focused row is checked, compared with the default variable ignoring
                    // case.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("out_var_configs");
                    String currentOutVar = (String) this.getModel().getValue("out_var", rowIndex);
                    if (OutPreVar.TOOL_OUTPUT.getVar().equalsIgnoreCase(currentOutVar)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("默认的输出参数%s不允许删除。", "EpicToolPlugin_3", "epm-epic-formplugin", new Object[0]),currentOutVar));
                        args.setCancel(true);
                        break;
                    }
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * After any operation, an emptied output grid is refilled with the default row, for example
     * once every row has been deleted.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObjectCollection outVars = this.getModel().getEntryEntity("out_var_configs");
        //清空时同步继续显示出来默认输出
        if (ObjectUtils.isEmpty(outVars)) {
            this.setOutPreVar(null);
        }
    }
    /**
     * On an out_var edit, it rechecks every output row in order against a fresh seen-set. The
     * first row that is empty, has a character outside letters, digits and underscore, or repeats
     * an earlier value is removed. The default row is then reasserted and the grid redrawn.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if (changeData[0] == null) {
            return;
        }
        //排除输出中现有的变量重复参数
        switch (key) {
            case "out_var":
                DynamicObjectCollection outEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if(Objects.nonNull(outEntries)){
                    Set<String> outVarSet = new HashSet<>(outEntries.size());
                    Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+$");
                    for(DynamicObject out : outEntries){
                        String outVar = out.getString("out_var");
                        if(this.checkVar(true, pattern, outVarSet, outVar)){
                            // The loop breaks straight after removal, so iteration never resumes
                            // over the altered collection; for a duplicate pair the later row is
                            // the one removed.
                            outEntries.remove(out);
                            this.setOutPreVar(null);
                            this.getView().updateView("out_var_configs");
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Intercepts the toolbar save and cancels it when an input variable fails checkVarAll, which
     * also shows the tip. It is also cancelled when the output grid exists but has no rows.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        //页面保存时，先验证变量中是否存在特殊字符，存在时阻止保存
        switch (key) {
            case "bar_save":
                if(this.checkVarAll(true)){
                    evt.setCancel(true);
                    return;
                }
                DynamicObjectCollection outEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if(Objects.nonNull(outEntries)){
                    if(outEntries.size() == 0){
                        String message = ResManager.loadKDString("输出变量至少配置一个。", "EpicToolPlugin_4", "epm-epic-formplugin", new Object[0]);
                        this.getView().showTipNotification(message);
                        evt.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks var_configs in order with one shared seen-set and stops at the first bad variable,
     * returning true; an absent or empty grid returns false. Example: rows "a", "b_1", "a" return
     * true at the third row with the duplicate tip.
     */
    private boolean checkVarAll(boolean showTip) {
        DynamicObjectCollection customRows = this.getModel().getEntryEntity("var_configs");
        int customSize = Objects.nonNull(customRows)?customRows.size():0;
        Set<String> varSet = new HashSet<>(customSize);
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+$");
        if(Objects.nonNull(customRows)){
           for(DynamicObject row : customRows){
               String varValue = row.getString("var");
               if(this.checkVar(showTip, pattern, varSet, varValue)){
                  return true;
               }
           }
        }
        return false;
    }

    /**
     * Returns true when varValue fails a check, optionally showing a localized tip. The anchored
     * pattern must match the whole value, so "a-b" gets the character message, and an empty string
     * also fails but gets the "cannot be empty" message instead. Only values passing both checks
     * enter varSet, so the set holds the valid values seen so far.
     */
    private boolean checkVar(boolean showTip,Pattern pattern, Set<String> varSet, String varValue) {
        boolean status = !pattern.matcher(varValue).find();
        if(status){
            if(showTip){
                String message = ResManager.loadKDString("变量只能输入英文字母、数字和下划线，请重新输入。", "EpicToolPlugin_5", "epm-epic-formplugin", new Object[0]);
                if(StringUtils.isEmpty(varValue)){
                    message = ResManager.loadKDString("变量不能为空，请输入。", "EpicToolPlugin_6", "epm-epic-formplugin", new Object[0]);
                }
                this.getView().showTipNotification(message);
            }
            return true;
        }
        if(varSet.contains(varValue)){
            if(showTip){
                String message = ResManager.loadKDString("变量不可重复，请重新输入。", "EpicToolPlugin_7", "epm-epic-formplugin", new Object[0]);
                this.getView().showTipNotification(message);
            }
            return true;
        }
        varSet.add(varValue);
        return false;
    }


    /**
     * Any client callback reasserts the default output row; a full view refresh is added only for
     * updatePromptValue2Empty.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        setOutPreVar(null); // 这里刷新带了一个默认值- 未配置前
        if (e.getName().equals("updatePromptValue2Empty")) {
            this.getView().updateView();
        }
    }

}
