package kd.bos.form;

import com.alibaba.fastjson.JSONObject;
import kd.bos.stub.Layouts;

/** Host stand-in: form metadata read from the layouts. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject layout = Layouts.form(formId);
        return new FormConfig(formId, layout == null ? formId : layout.getString("caption"));
    }
}
