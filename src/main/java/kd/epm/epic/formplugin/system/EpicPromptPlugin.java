/*
 * Runs the prompt editing form for a language model. On bind it fills the model and variable-type
 * dropdowns and keeps the output-variable entry seeded with a locked default output row. Picking a
 * model adds or removes a reasoning output row, based on that model's tags in the services cache.
 * The toolbar save click checks input variable names and requires an output row, and the Save
 * operation sets the draft flag and security-checks the prompt text. Choosing the custom style
 * opens a modal dialog whose JSON result closedCallBack writes back. After Save, a background task
 * posts a refresh to the configured agent service.
 */
package kd.epm.epic.formplugin.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.EpicParamEnumHelper;
import kd.epm.epbs.common.enums.EpicParamEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.HttpUtils;
import kd.epm.epic.business.enums.EpicLlmStyle;
import kd.epm.epic.common.diagnosis.utils.InputSecurityValidator;
import kd.epm.epic.common.enums.ModelTagEnum;
import kd.epm.epic.formplugin.system.help.EpicFieldTypeInitUtils;
import kd.epm.epic.formplugin.system.model.OutPreVar;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 大模型提示语编辑界面
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class EpicPromptPlugin extends AbstractFormPlugin implements ClickListener {
    private static final Log logger = LogFactory.getLog(EpicPromptPlugin.class);
    // Copy of prompt_tag taken at the end of afterBindData.
    private String tempPromptTagContent = "";
    // Entity key of the service records looked up by number on the save click, to copy the service
    // name onto the prompt.
    private String epicService = "epic_service";
    // Static, so one value is shared by every instance of this plugin class; each afterBindData
    // replaces it with the latest model dropdown items.
    private static List<ComboItem> listTempServiceNumber = null;
    // Starts true. closedCallBack sets it false while it writes model_style, so that value does not
    // reopen the style dialog, and back to true afterwards.
    private boolean isChanged = true;
    private DynamicObject createOrg;

    @Override
    public void registerListener(EventObject e) {
        // Listening on the main toolbar is what routes its clicks, including bar_save, into
        // beforeItemClick.
        Toolbar tbmain = this.getView().getControl("tbmain");
        tbmain.addItemClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // String.valueOf turns a null id into the text "null" instead of failing.
        String id = String.valueOf(this.getModel().getValue("id"));
        List<ComboItem> comboItems = EpicFieldTypeInitUtils.createLlmComboItem("prompt", id, true);
        listTempServiceNumber = comboItems;
        ComboEdit languageModel = this.getView().getControl("language_model");
        languageModel.setComboItems(comboItems);

        // Output and input variables use separate type option lists.
        List<ComboItem> varTypeComboItemForOutput = EpicFieldTypeInitUtils.createVarTypeComboItemForPromptOutput();
        List<ComboItem> varTypeComboItemForInput = EpicFieldTypeInitUtils.createVarTypeComboItem();
        ComboEdit varType = this.getView().getControl("var_type");
        varType.setComboItems(varTypeComboItemForInput);
        ComboEdit outVarType = this.getView().getControl("out_var_type");
        outVarType.setComboItems(varTypeComboItemForOutput);
        // Passing null makes setOutPreVar read out_var_configs from the model, so an empty entry
        // gets its default row here.
        setOutPreVar(null);
        // Relies on prompt_tag holding a value, since toString is called on it directly.
        tempPromptTagContent = this.getModel().getValue("prompt_tag").toString();
    }

    // Locks cells of each output row by kind. The default output row gets out_var, out_var_name
    // and out_var_type locked, the reasoning row also out_json_analysis, and any other row only
    // out_json_analysis. A missing or empty entry instead gets one default output row at index 0.
    private void setOutPreVar(DynamicObjectCollection outVars) {
        // updateModel passes its freshly extended collection; every other caller passes null to
        // use the model's current entry.
        if (null == outVars) {
            outVars = getModel().getEntryEntity("out_var_configs");
        }
        if (null != outVars && !outVars.isEmpty()) {
            for (int i = 0; i < outVars.size(); i++) {
                List<String> list = new ArrayList<>();
                String outVar = outVars.get(i).getString("out_var");
                // Matching ignores case, so a differently cased spelling of the default variable
                // is still treated as the default row.
                if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(outVar)) {
                    list.add("out_var");
                    list.add("out_var_name");
                    list.add("out_var_type");
                } else if (OutPreVar.RESONING_OUTPUT.getVar().equalsIgnoreCase(outVar)) {
                    list.add("out_var");
                    list.add("out_var_name");
                    list.add("out_var_type");
                    list.add("out_json_analysis");
                } else {
                    list.add("out_json_analysis");
                }
                // Uses the loop index as the grid row index, so locks follow the collection order.
                getView().setEnable(Boolean.FALSE, i, list.toArray(new String[0]));
            }
        } else {
            // Exactly one row is created, so every setValue below targets row 0.
            getModel().batchCreateNewEntryRow("out_var_configs", 1);
            getModel().setValue("out_var", OutPreVar.GPT_OUTPUT.getVar(), 0);
            getModel().setValue("out_var_name", ResManager.loadKDString("默认输出", "EpicPromptPlugin_7", "epm-epic-formplugin", new Object[]{}), 0);
            getModel().setValue("out_var_type", OutPreVar.GPT_OUTPUT.getType().getType(), 0);
            // JSON parsing of the default output starts switched off (0).
            getModel().setValue("out_json_analysis", 0, 0);
            getView().setEnable(Boolean.FALSE, 0, new String[]{"out_var", "out_var_name", "out_var_type"});
            getView().updateView("out_var_configs");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // isdraft is true when the model has unsaved changes at the moment Save runs, and false
        // otherwise.
        if (source instanceof Save) {
            //标记保存按钮类型是正常保存 还是草稿保存
            if (this.getModel().getDataChanged()) {
                this.getModel().setValue("isdraft", true);
            } else {
                this.getModel().setValue("isdraft", false);
            }
            // Objects.toString maps a null prompt_tag to an empty string, so the validator always
            // receives text.
            String prompt = Objects.toString(this.getModel().getValue("prompt_tag"), "");
            // 安全校验：敏感内容 + PII 泄露检测
            InputSecurityValidator.ValidationResult securityResult = InputSecurityValidator.validate(prompt,
                    InputSecurityValidator.RiskType.SENSITIVE_CONTENT, InputSecurityValidator.RiskType.PII_LEAK);
            // A flagged prompt cancels the save. The log gets the risk type and the matched text,
            // while the user sees only the validator's message.
            if (!securityResult.isSafe()) {
                logger.warn("EpicPromptPlugin beforeDoOperation blocked unsafe prompt, riskType={}, hit={}", securityResult.getRiskType(), securityResult.getHit());
                this.getView().showTipNotification(securityResult.getMessage());
                args.setCancel(true);
                return;
            }

            // Writes back the normalized text, so a null prompt_tag is saved as an empty string.
            this.getModel().setValue("prompt_tag", prompt);
        } else if (source instanceof NewEntry) {
            NewEntry newEntry = (NewEntry) source;
            switch (newEntry.getEntityId()) {
                //限制最多只支持配置5个自定义变量
                case "var_configs":
                    DynamicObjectCollection customRows = this.getView().getModel().getEntryEntity("var_configs");
                    int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
                    // Counted before the new row exists. With 4 rows the add passes and gives 5;
                    // with 5 rows the sixth is refused.
                    if (customSize >= 5) {
                        String message = ResManager.loadKDString("变量个数限制5个，请删除后重新添加。",
                                "EpicPromptPlugin_1", "epm-epic-formplugin", new Object[]{});
                        this.getView().showTipNotification(message);
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        } else if (source instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) source;
            Map<String, Object> parameter = deleteEntry.getParameter();
            String entryId = (String) parameter.get("entryId");
            // Only out_var_configs has a delete rule; rows of other entries delete freely.
            switch (entryId) {
                case "out_var_configs":
                    //不允许删除默认的输出参数
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex("out_var_configs");
                    String currentOutVar = (String) this.getModel().getValue("out_var", currentRowIndex);
                    // Both the default output and the reasoning output rows are protected, with
                    // case ignored.
                    if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(currentOutVar) || OutPreVar.RESONING_OUTPUT.getVar().equalsIgnoreCase(currentOutVar)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("默认的输出参数%s不允许删除。",
                                "EpicPromptPlugin_2", "epm-epic-formplugin", new Object[0]), currentOutVar));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        } else if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            // 此处获取到当前点击的按钮
            String operate = donothing.getOperateKey();
            // The advanced_style button opens the style dialog whatever style is currently chosen.
            if (operate.equals("advanced_style")) {
                showCustomStyle();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After any operation, an output entry left empty gets the default row again.
        DynamicObjectCollection outVars = getModel().getEntryEntity("out_var_configs");
        if (ObjectUtils.isEmpty(outVars)) {
            setOutPreVar(null);
        }
        // 保存后触发缓存更新
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            // The refresh is handed to a thread pool, so this returns without waiting for it.
            updateModelConfig();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is used; a null first entry ends handling.
        if (null == changeData[0]) {
            return;
        }
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            case "out_var":
                DynamicObjectCollection outEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                if (Objects.nonNull(outEntries)) {
                    // Output rows are checked in order, with outVarSet collecting accepted names.
                    // For out_var values "o", "x1", "x1", the third row is the duplicate; an empty
                    // or malformed value fails the same way.
                    Set<String> outVarSet = new HashSet<>(outEntries.size());
                    Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+$");
                    for (DynamicObject out : outEntries) {
                        String outVar = out.getString("out_var");
                        if (checkVar(true, pattern, outVarSet, outVar)) {
                            // The failing row gets a tip and is removed, then locks are reapplied
                            // (reseeding if the entry is now empty). The return right after the
                            // removal means the for-each never continues over the changed
                            // collection.
                            outEntries.remove(out);
                            setOutPreVar(null);
                            getView().updateView("out_var_configs");
                            return;
                        }
                    }
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex("out_var_configs");
                    //设置输出JSON解析为选中的条件
                    String currentOutVar = (String) getModel().getValue("out_var", currentRowIndex);
                    // A row switched to the default output gets its JSON-parse flag back, after
                    // afterAddRow disabled it for new rows.
                    if (OutPreVar.GPT_OUTPUT.getVar().equalsIgnoreCase(currentOutVar)) {
                        this.getView().setEnable(Boolean.TRUE, currentRowIndex, "out_json_analysis");
                    }
                }
                break;
            case "language_model":
                // Re-evaluates whether the reasoning output row should exist for the newly chosen
                // model.
                updateModel(newValue);
                break;
            case "model_style":
                // 如果选择自定义，则弹窗
                if (newValue.toString().toLowerCase().equals(EpicLlmStyle.CUSTOM.getValue()) && isChanged) {
                    showCustomStyle();
                } else {
                    // 删除掉之前输入的参数
                    getModel().setValue("customstyle", null);
                }
                break;
        }
    }

    private void showCustomStyle() {
        // 如果选择自定义，则弹窗显示自定义参数
        String strStyle = getModel().getValue("model_style").toString();
        // Passes the current service number, style and saved custom parameters to the modal
        // epic_prompt_style form.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epic_prompt_style");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String serviceNumber = (String) getModel().getValue("language_model");
        String customStyle = (String) getModel().getValue("customstyle");
        formShowParameter.setCustomParam("serviceNumber", serviceNumber);
        formShowParameter.setCustomParam("llmStyle", strStyle);
        formShowParameter.setCustomParam("customstyle", customStyle);

        // 自定义回调动作
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "Epic_prompt_style_callback"));

        this.getView().showForm(formShowParameter);
    }

    // Looks up the chosen model number in the services cache. If any tagKey of that model contains
    // the reasoning tag key, it makes sure a reasoning output row exists, appending a locked one
    // when missing. If the cache is empty, the number is not found, or no tag matches, any
    // reasoning row is removed. A null value changes nothing.
    private void updateModel(Object newValue) {
        if (newValue != null) {
            List<Map> servicesCache = EpicFieldTypeInitUtils.getServicesCache();
            DynamicObject dataEntity = getModel().getDataEntity(true);
            boolean hasReasoningOutput = false;
            if (servicesCache != null && !servicesCache.isEmpty()) {
                // Takes the first cache entry whose number equals the selection; later entries
                // with the same number are ignored.
                Optional<Map> firstMap = servicesCache.stream().filter(map -> map.get("number").equals(newValue)).findFirst();
                if (firstMap.isPresent()) {
                    Object modelTags = firstMap.get().get("modelTags");
                    if (modelTags != null) {
                        // modelTags is parsed as a JSON array of objects, each carrying a tagKey.
                        JSONArray jsonArray = JSON.parseArray(modelTags.toString());
                        if (jsonArray != null && !jsonArray.isEmpty()) {
                            for (Object tag : jsonArray) {
                                String tagKey = ((JSONObject) tag).getString("tagKey");
                                // Uses contains, not equals, so a tagKey that merely includes the
                                // reasoning key also counts.
                                if (tagKey.contains(ModelTagEnum.REASONING_CONTENT.getTagKey())) {
                                    hasReasoningOutput = true;
                                    DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("out_var_configs");
                                    // Exact, case-sensitive match here, unlike the
                                    // case-insensitive checks in setOutPreVar.
                                    Optional<DynamicObject> first = coll.stream().filter(obj -> OutPreVar.RESONING_OUTPUT.getVar().equals(obj.getString("out_var"))).findFirst();
                                    if (!first.isPresent()) {
                                        // 这里初始化一个推理输出
                                        DynamicObject billObj = getModel().getDataEntity(true);
                                        // The row is built from the entry's item type and added to
                                        // the data entity's collection, which is then set back on
                                        // the bill.
                                        EntryProp entryProp = (EntryProp) getModel().getDataEntityType().getProperties().get("out_var_configs");
                                        DynamicObjectCollection rows = (DynamicObjectCollection) entryProp.getValue(billObj);
                                        EntryType entryType = entryProp.getItemType();
                                        DynamicObject row = new DynamicObject(entryType);
                                        row.set("out_var", OutPreVar.RESONING_OUTPUT.getVar());
                                        row.set("out_var_name",
                                                ResManager.loadKDString("推理过程输出", "EpicPromptPlugin_8", "epm-epic-formplugin", new Object[]{}));
                                        row.set("out_var_type", "String");
                                        row.set("out_json_analysis", 0);
                                        rows.add(row);
                                        entryProp.setValue(billObj, rows);
                                        // The new row is last, so its index is rows.size() - 1,
                                        // and all four of its cells are locked.
                                        getView().setEnable(Boolean.FALSE, rows.size() - 1, new String[]{"out_var", "out_var_name", "out_var_type", "out_json_analysis"});
                                        // Passing rows reapplies the locks across the whole entry,
                                        // including the rows that were already there.
                                        setOutPreVar(rows);
                                        getView().updateView("out_var_configs");
                                        // Stops scanning tags once the row is added. When the row
                                        // already existed, later tags are still scanned but change
                                        // nothing.
                                        break;
                                    }
                                } // end if
                            }  // end for
                        }
                    }
                }
            }
            if (!hasReasoningOutput) {
                removeReasoningOutput(dataEntity);
            }
        }

    }

    // Deletes only the first reasoning output row found, by index through deleteEntryRow, and
    // refreshes the grid. An empty entry, or one with no such row, is left as is.
    private void removeReasoningOutput(DynamicObject dataEntity) {
        //需要删除当前已经生成的推理输出参数
        DynamicObjectCollection outputDoc = dataEntity.getDynamicObjectCollection("out_var_configs");
        int reasoningIndex = -1;
        if (outputDoc != null && !outputDoc.isEmpty()) {
            for (int i = 0; i < outputDoc.size(); i++) {
                DynamicObject outputDo = outputDoc.get(i);
                String varKey = outputDo.getString("out_var");
                if (OutPreVar.RESONING_OUTPUT.getVar().equals(varKey)) {
                    reasoningIndex = i;
                    break;
                }
            }
            if (reasoningIndex >= 0) {
                getModel().deleteEntryRow("out_var_configs", reasoningIndex);
                getView().updateView("out_var_configs");
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only out_var_configs is handled. Each newly added row starts with its JSON-parse flag
        // disabled until propertyChanged sees the default variable on it.
        switch (e.getEntryProp().getName()) {
            case "out_var_configs":
                RowDataEntity[] rows = e.getRowDataEntities();
                for (RowDataEntity row : rows) {
                    int rowIndex = row.getRowIndex();
                    getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"out_json_analysis"});
                }
                break;
        }
    }

    /**
     * 在按钮事件中添加事件
     * 页面中工具条按钮的事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "bar_save":
                IBillModel billModel = (IBillModel) this.getModel();
                // Copies the matching service's name onto service_name before the click proceeds;
                // when no service has that number, service_name keeps its previous value.
                DynamicObject dynamicObject = billModel.getDataEntity();
                String serviceNumber = dynamicObject.getString("language_model");
                QFilter qFilter = new QFilter("number", "=", serviceNumber);
                DynamicObject serviceObject = BusinessDataServiceHelper.loadSingle(
                        this.epicService, "number,name", new QFilter[]{qFilter});
                if (serviceObject != null) {
                    String serviceName = serviceObject.getString("name");
                    dynamicObject.set("service_name", serviceName);
                }
                // An empty, malformed or repeated input variable has already shown its tip, so the
                // click is just cancelled.
                if (checkVarAll(true)) {
                    evt.setCancel(true);
                    return;
                }
                DynamicObjectCollection outEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("out_var_configs");
                // Zero output rows block saving; a null collection is let through.
                if (Objects.nonNull(outEntries)) {
                    //输出变量不能为空校验
                    if (outEntries.size() == 0) {
                        String message = ResManager.loadKDString("输出变量至少配置一个。",
                                "EpicPromptPlugin_3", "epm-epic-formplugin", new Object[]{});
                        this.getView().showTipNotification(message);
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Checks var_configs in row order and stops at the first failure, so at most one tip is shown.
    // For "a", "b-1", "a", it fails at "b-1" on format before the duplicate is reached. Returns
    // true when saving must be blocked.
    private boolean checkVarAll(boolean showTip) {
        DynamicObjectCollection customRows = this.getModel().getEntryEntity("var_configs");
        int customSize = Objects.nonNull(customRows) ? customRows.size() : 0;
        Set<String> varSet = new HashSet<>(customSize);
        //限制只能输入英文字母、数字和下划线
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+$");
        if (Objects.nonNull(customRows)) {
            for (DynamicObject row : customRows) {
                String varValue = row.getString("var");
                if (checkVar(showTip, pattern, varSet, varValue)) return true;
            }
        }
        return false;
    }

    // Returns true when varValue breaks the letters, digits and underscore rule or is already in
    // varSet. Otherwise it adds the value to varSet. Format is checked first, so invalid values
    // never enter the set. With showTip false, no tip is shown.
    private boolean checkVar(boolean showTip, Pattern pattern, Set<String> varSet, String varValue) {
        //判断是否包括非英文字母、数字和下划线的字符
        boolean status = !pattern.matcher(varValue).find();
        if (status) {
            if (showTip) {
                String message = ResManager.loadKDString("变量只能输入英文字母、数字和下划线，请重新输入。",
                        "EpicPromptPlugin_4", "epm-epic-formplugin", new Object[]{});
                // Empty values fail the same format test but get their own message.
                if (StringUtils.isEmpty(varValue)) {
                    message = ResManager.loadKDString("变量不能为空，请输入。",
                            "EpicPromptPlugin_5", "epm-epic-formplugin", new Object[]{});
                }
                this.getView().showTipNotification(message);
            }
            return true;
        }
        //判断重复变量
        if (varSet.contains(varValue)) {
            if (showTip) {
                String message = ResManager.loadKDString("变量不可重复，请重新输入。",
                        "EpicPromptPlugin_6", "epm-epic-formplugin", new Object[]{});
                this.getView().showTipNotification(message);
            }
            return true;
        }
        varSet.add(varValue);
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only the style dialog's callback is handled, and only when data came back, so closing
        // the dialog without a result leaves model_style and customstyle untouched.
        if ("Epic_prompt_style_callback".equals(actionId) && evt.getReturnData() != null) {
            // 取自定义参数
            isChanged = false;
            JSONObject resultJo = (JSONObject) evt.getReturnData();
            // model_style is written first with isChanged false, so this write does not reopen the
            // dialog; customstyle follows so it is the last value set.
            getModel().setValue("model_style", EpicLlmStyle.CUSTOM.getValue().toUpperCase());
            // The returned JSON object is stored serialized as text.
            getModel().setValue("customstyle", SerializationUtils.toJsonString(resultJo));
            isChanged = true;
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Every client callback first reapplies the output-row locks, reseeding the default row if
        // the entry is empty.
        setOutPreVar(null);
        // updatePromptValue2Empty clears both prompt fields and refreshes the whole view.
        // prompt_tag refreshes only the prompt fields and both variable entries. Other names get
        // just the lock pass above.
        if (e.getName().equals("updatePromptValue2Empty")) {
            getModel().setValue("prompt", null);
            getModel().setValue("prompt_tag", null);
            getView().updateView();
        } else if (e.getName().equals("prompt_tag")) {
            getView().updateView("prompt");
            getView().updateView("prompt_tag");
            getView().updateView("var_configs");
            getView().updateView("out_var_configs");
        }
    }

    private void updateModelConfig() {
        // Posts an empty body on a shared thread pool; a failure is only logged with its message
        // and never reaches the user.
        EpbsThreadPools.commonExecute(() -> {
            // The URL is read inside the task, on the pool thread, each time a refresh runs.
            String BASE_URL = getConfigUrl();
            try {
                HttpUtils.execute("POST", BASE_URL + "/refresh", "");
            } catch (Exception e) {
                // 记录日志
                logger.error(e.getMessage());
            }
        });
    }

    // Appends /api/model-config to the agent URL parameter. An agent URL U gives
    // U/api/model-config, and updateModelConfig then posts to U/api/model-config/refresh.
    private String getConfigUrl() {
        String URL = EpicParamEnumHelper.getValue(EpicParamEnum.EPIC_PARAMS.getNumber(), EpicParamEnum.AGENT_URL.getNumber());
        return URL + "/api/model-config";
    }

}
