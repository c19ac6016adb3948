/*
 * Dialog plugin that edits a list of dropdown items. When the form is created, the JSON array
 * passed in the custom parameter valuejson fills one entry row per item. On btnok the rows are
 * collected back into a JSON array of value/name objects, returned to the parent view as text, and
 * the dialog closes. The same shape goes in and out, so the parent can reopen the dialog with what
 * it got back.
 */
package kd.epm.epic.formplugin.flow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 下拉框参数设置：编辑 valuejson 中的下拉项 [{"value","name"}]，确定时以 JSON 文本返回
 */
public class FlowComboItemPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, and click still checks the key before acting.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String valueJson = this.getView().getFormShowParameter().getCustomParam("valuejson");
        // A blank parameter starts the dialog with no rows.
        if (StringUtils.isNotBlank(valueJson)) {
            for (Object item : JSONArray.parseArray(valueJson)) {
                int row = this.getModel().createNewEntryRow(ENTRY);
                // Each array element must be a JSON object, or the cast throws ClassCastException.
                this.getModel().setValue("value", ((JSONObject) item).getString("value"), row);
                this.getModel().setValue("name", ((JSONObject) item).getString("name"), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            JSONArray items = new JSONArray();
            // Rows are written in entry order, including rows left empty.
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                JSONObject item = new JSONObject();
                item.put("value", row.getString("value"));
                item.put("name", row.getString("name"));
                items.add(item);
            }
            // The data is returned before the view closes, so the parent's close callback can read
            // it.
            this.getView().returnDataToParent(items.toJSONString());
            this.getView().close();
        }
    }
}
