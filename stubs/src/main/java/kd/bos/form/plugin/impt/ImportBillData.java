package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** Host stand-in: a row of a batch import, field key to value (the live object that is saved). */
public class ImportBillData {
    private final JSONObject data;

    public ImportBillData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
