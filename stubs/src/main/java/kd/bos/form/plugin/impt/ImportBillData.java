package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** Host stand-in: a row of a batch import, field key to value (the live object that is saved). */
public class ImportBillData {
    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    /** The Excel row number of the row. */
    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
