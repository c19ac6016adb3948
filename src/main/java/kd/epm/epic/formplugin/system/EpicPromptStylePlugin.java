/*
 * Builds a form for editing the model's sampling parameters (temperature, top_p and max_tokens) as
 * stepper controls created at runtime. getLLMParam supplies one JSON entry per parameter, and the
 * value can be overridden by the "customstyle" show parameter. Every entry becomes a field named
 * "stepper_" plus the parameter name, and four places must agree on that name: getEntityType
 * registers a non-persisted property for it, onGetControl hands back a StepperEdit for it, and
 * createDynamicControl lays it out with afterCreateNewData filling it in. On btnok, click reads
 * those same fields back and returns them to the parent form.
 */
package kd.epm.epic.formplugin.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.StepperProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.StepperEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

import org.apache.commons.lang3.StringUtils;

/**
 * 指令风格插件
 */
public class EpicPromptStylePlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();

    }


    /**
     * The steppers are not in the form's static metadata, so the platform asks for them here by
     * key. A StepperEdit is built for a key only when it matches "stepper_" plus one of the
     * parameter names, and other keys are left to the default handling.
     */
    public void onGetControl(OnGetControlArgs e) {
        JSONObject defaultParam = this.getLLMParam();
        if (defaultParam != null) {
            defaultParam.entrySet().forEach(entry -> {
                // This prefix has to match the one used in getEntityType, createDynamicControl,
                // setControlDefaultValue and click, or the control, the property and the model
                // value will not line up.
                String stepperfieldKey = "stepper_" + entry.getKey();
                if (e.getKey().equals(stepperfieldKey)){
                    //创建步进器
                    StepperEdit stepperEdit=new StepperEdit();
                    stepperEdit.setKey(stepperfieldKey);
                    stepperEdit.setId(stepperfieldKey);
                    stepperEdit.setView(this.getView());
                    e.setControl(stepperEdit);
                }
            });
        }
    }

    /**
     * Gives the data model one property per parameter so that getModel().setValue and getValue
     * work on the "stepper_*" keys. When getLLMParam returns null, no new entity type is set and
     * the original one stays in use.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType mainEntityType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The properties are registered on the object returned by clone(), and that object is
            // what goes back through setNewEntityType.
            newMainType = (MainEntityType) mainEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        JSONObject defaultParam = this.getLLMParam();
        if (defaultParam != null) {
            MainEntityType finalNewMainType = newMainType;
            defaultParam.entrySet().forEach(entry -> {
                StepperProp prop=new StepperProp();
                String stepperfieldKey = "stepper_" + entry.getKey();
                prop.setName(stepperfieldKey);
                prop.setDisplayName(new LocaleString(ResManager.loadKDString("步进器","EpicPromptStylePlugin_1", "epm-epic-formplugin", new Object[0])));
                // The property is ignored for database storage, so these values live only in the
                // form's model and are never saved with the record.
                prop.setDbIgnore(true);
                prop.setAlias("");
                finalNewMainType.registerSimpleProperty(prop);
            });
            e.setNewEntityType(newMainType);
        }

    }

    /**
     * 获取大模型相关参数
     */
    private JSONObject getLLMParam() {
        // Each entry holds min, max, ranger (the bracket style of the range, see
        // createDynamicControl), a title and a description for the label tip, and the default
        // value. Only max_tokens has stepvalue, and that key is what switches it to an integer
        // step of 1024 with scale 0.
        JSONObject params=JSONObject.parseObject("{\"temperature\":{\"min\":0,\"max\":2,\"ranger\":0,\"name\":\"生成随机性\",\"title\":\"生成随机性temperature\",\"value\":0,\"desc\":\"调高温度会使得模型的输出更多样性和创新性，反之，降低温度会使输出内容更加遵循指令要求但减少多样性。建议不要与 “Top p”同时调整。取值范围为\"},\"top_p\":{\"min\":0,\"max\":1,\"ranger\":3,\"name\":\"累计概率\",\"title\":\"累计概率Top p\",\"value\":0.95,\"desc\":\"模型在生成输出时会从概率最高的词汇开始选择，直到这些词汇的总概率累积达到 Top p值。这样可以限制模型只选择这些高概率的词汇，从而控制输出内容的多样性。建议不要与 生成随机性temperature同时调整。取值越大，生成文本的多样性越强。取值范围为\"},\"max_tokens\":{\"min\":\"1024\",\"stepvalue\":1024,\"max\":\"1000000\",\"ranger\":\"3\",\"name\":\"最大回复长度\",\"title\":\"最大回复长度max tokens\",\"value\":4096,\"desc\":\"控制模型输出的Tokens长度上限。通常 100 Tokens 约等于 150 个中文汉字，取值范围为\"}}");
        Object customstyle=this.getView().getFormShowParameter().getCustomParam("customstyle");
        // When the caller passes the previous settings as a JSON string in "customstyle", only
        // each entry's "value" is replaced. The min, max, ranger and description keep their
        // defaults.
        if (customstyle!=null&&StringUtils.isNotEmpty(customstyle.toString())){
            JSONObject parsed=JSON.parseObject(customstyle.toString());
            JSONObject temperature= params.getJSONObject("temperature");
            temperature.put("value",parsed.getDouble("temperature"));

            JSONObject top_p= params.getJSONObject("top_p");
            top_p.put("value",parsed.getDouble("top_p"));

            JSONObject max_tokens= params.getJSONObject("max_tokens");
            // max_tokens is read as an int, so a fractional value in customstyle is cut down to
            // its integer part, while the other two keep their double value.
            max_tokens.put("value",parsed.getIntValue("max_tokens"));
        }
        return params;
    }

    /**
     * 创建动态控件
     */
    private void createDynamicControl(JSONObject defaultParam,Container flex_container) {
        // The outer column panel wraps every parameter row. Its key is the target container's key
        // plus "ap", so the two containers filled from afterCreateNewData get separate panel keys.
        FlexPanelAp containerAp=new FlexPanelAp();
        containerAp.setId(flex_container.getKey()+"ap");
        containerAp.setKey(flex_container.getKey()+"ap");
        containerAp.setShrink(0);
        containerAp.setGrow(1);
        containerAp.setDirection("column");
        containerAp.setWrap(true);
        containerAp.setAlignItems("flex-start");
        containerAp.setJustifyContent("flex-start");//主轴方向对齐方式
        containerAp.setWidth(new LocaleString("100%"));
        if (defaultParam != null) {
            defaultParam.entrySet().forEach(entry -> {
                JSONObject jsonValue=(JSONObject) entry.getValue();
                String min=jsonValue.getString("min");
                String max=jsonValue.getString("max");
                String ranger=jsonValue.getString("ranger");
                String dataScopeFormat="%s%s,%s%s";
                String dataScope="";
                // Maps ranger to the brackets of the shown range. For example, temperature (ranger
                // 0, min 0, max 2) gives "(0,2)", and max_tokens (ranger "3") gives
                // "[1024,1000000]". Any other ranger leaves dataScope empty, so the tip shows only
                // the description and the stepper has no range.
                switch (ranger){
                    case "0":
                        dataScope=String.format(dataScopeFormat,'(',min,max,')');
                        break;
                    case "1":
                        dataScope=String.format(dataScopeFormat,'(',min,max,']');
                        break;
                    case "2":
                        dataScope=String.format(dataScopeFormat,'[',min,max,')');
                        break;
                    case "3":
                        dataScope=String.format(dataScopeFormat,'[',min,max,']');
                        break;
                }

                // One row per parameter holds a fixed 200px label cell on the left and the 150px
                // stepper on the right.
                FlexPanelAp panelAp=new FlexPanelAp();
                panelAp.setId("panelap_"+entry.getKey());
                panelAp.setKey("panelap_"+entry.getKey());
                panelAp.setShrink(0);
                panelAp.setGrow(0);
                panelAp.setDirection("row");
                panelAp.setAlignItems("left");
                panelAp.setAlignContent("left");
                panelAp.setJustifyContent("left");
                panelAp.setWidth(new LocaleString("100%"));

                FlexPanelAp flexPanelAp=new FlexPanelAp();
                flexPanelAp.setId("flexPanelAp"+entry.getKey());
                flexPanelAp.setKey("flexPanelAp"+entry.getKey());
                flexPanelAp.setGrow(0);
                Style style=new Style();
                Padding padding=new Padding();
                padding.setTop("8px");
                style.setPadding(padding);
                flexPanelAp.setStyle(style);
                flexPanelAp.setWidth(new LocaleString("200px"));

                LabelAp labelAp=new LabelAp();
                labelAp.setId("labelap_"+entry.getKey());
                labelAp.setKey("labelap_"+entry.getKey());
                labelAp.setAutoTextWrap(true);
                labelAp.setName(new LocaleString(jsonValue.getString("title")));
                Tips tips=new Tips();
                tips.setTitle(new LocaleString(jsonValue.getString("title")));
                tips.setContent(new LocaleString(jsonValue.getString("desc")+dataScope));
                tips.setTriggerType("hover");
                tips.setType("text");
                labelAp.setCtlTips(tips);
                labelAp.setFontSize(12);
                labelAp.setWidth(new LocaleString("auto"));
                labelAp.setTextAlign("left");
                flexPanelAp.getItems().add(labelAp);
                panelAp.getItems().add(flexPanelAp);


                // The stepper field, its FieldAp and the model property all share this key.
                String stepKey="stepper_"+entry.getKey();
                StepperField stepperField=new StepperField();
                stepperField.setName(new LocaleString(stepKey));
                stepperField.setId(stepKey);
                stepperField.setKey(stepKey);
                stepperField.setScale(2);
                stepperField.setStepperStyle(2);
                stepperField.setDataScope(dataScope);
                // A parameter with stepvalue (max_tokens) steps by that amount with value type 0.
                // Every other parameter steps by 0.01 with value type 1.
                if (jsonValue.getString("stepvalue")!=null){
                    stepperField.setStepValue(new BigDecimal(jsonValue.getString("stepvalue")));
                    stepperField.setStepperValueType(0);
                }else {
                    stepperField.setStepValue(BigDecimal.valueOf(0.01));
                    stepperField.setStepperValueType(1);
                }

                FieldAp fieldAp=new FieldAp();
                fieldAp.setField(stepperField);
                String fieldapKey="stepper_"+entry.getKey();
                fieldAp.setId(fieldapKey);
                fieldAp.setKey(fieldapKey);
                fieldAp.setMask("#");
                fieldAp.setWidth(new LocaleString("150px"));
                fieldAp.setHeight(new LocaleString("30px"));
                panelAp.getItems().add(fieldAp);



                containerAp.getItems().add(panelAp);
            });
            // The designer-style metadata is turned into runtime controls, and then its items are
            // added to the container. The client description is inserted at position 0, and the
            // new controls are indexed so that getControl and onGetControl can find them by key.
            List<Map<String, Object>> itemMaps = new ArrayList<>(8);
            flex_container.getItems().addAll(((Container) containerAp.buildRuntimeControl()).getItems());
            flex_container.setView(getView());
            itemMaps.add(containerAp.createControl());
            flex_container.insertControls(0, itemMaps);
            this.getView().createControlIndex(flex_container.getItems());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // max_tokens is placed by itself in flex_container2, and the remaining parameters go into
        // flex_container1. Each group gets its controls first and its model values after that.
        JSONObject defaultParam = this.getLLMParam();
        if (defaultParam!=null){
            JSONObject cloneParam=(JSONObject) defaultParam.clone();
            Container flexContainer2=this.getControl("flex_container2");
            JSONObject maxTokenParam=cloneParam.getJSONObject("max_tokens");
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("max_tokens",maxTokenParam);
            // If the parameter list has no max_tokens, flex_container2 is left empty.
            if (maxTokenParam!=null){
                this.createDynamicControl(jsonObject,flexContainer2);
                this.setControlDefaultValue(jsonObject);
            }
            // Removing the entry from the clone stops max_tokens from being rendered a second time
            // in flex_container1.
            cloneParam.remove("max_tokens");
            Container flexContainer1=this.getControl("flex_container1");
            this.createDynamicControl(cloneParam,flexContainer1);
            this.setControlDefaultValue(cloneParam);
        }
    }

    /**
     * Writes each parameter's value into its "stepper_*" model field, with 0 decimals for entries
     * that have stepvalue and 2 for the rest. This method relies on getEntityType having
     * registered those properties.
     */
    private void setControlDefaultValue(JSONObject  jsonObject) {
        jsonObject.entrySet().forEach(entry -> {
            String key = "stepper_" + entry.getKey();
            JSONObject jsonValue = (JSONObject) entry.getValue();
            int scale = 2;
            if (jsonValue.getString("stepvalue") != null) {
                scale = 0;
            }
            // The value goes through its string form and is rounded half-up. For example, a top_p
            // of 0.95 stays 0.95, a temperature of 0 becomes 0.00, and a max_tokens of 4096 stays
            // 4096.
            BigDecimal value = new BigDecimal(jsonValue.getString("value"));
            value = value.setScale(scale, RoundingMode.HALF_UP);
            this.getModel().setValue(key, value);
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The stepper values are set by code and never saved, so the change check on close is
        // turned off.
        e.setCheckDataChange(false);
    }

    /**
     * On btnok, reads every "stepper_*" value with the same rounding as setControlDefaultValue and
     * returns a map from parameter name to value to the parent form, for example
     * {"temperature":0.00,"top_p":0.95,"max_tokens":4096}, then closes.
     */
    public void click(EventObject evt) {
        Button source=(Button)evt.getSource();
        if (source.getKey().equals("btnok")){
            Map<String,Object> map=new HashMap<>(16);

            JSONObject defaultParam = this.getLLMParam();

            if (defaultParam != null) {
                defaultParam.entrySet().forEach(entry -> {
                    String key = "stepper_" + entry.getKey();
                    JSONObject jsonValue=(JSONObject) entry.getValue();
                    int scale=2;
                    if (jsonValue.getString("stepvalue")!=null){
                        scale=0;
                    }
                    // The model value is read from its string form and rounded the same way, so a
                    // stepper edited to 0.705 is returned as 0.71.
                    BigDecimal value=new BigDecimal(this.getModel().getValue(key).toString());

                    value=value.setScale(scale, RoundingMode.HALF_UP);
                    map.put(entry.getKey(),value);
                });
            }
            // The map goes through a JSON string, so the parent receives a JSONObject rather than
            // the HashMap itself.
            this.getView().returnDataToParent(JSON.parseObject(SerializationUtils.toJsonString(map)));
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a click listener, so click handles no other button.
        this.addClickListeners("btnok");
    }
}
