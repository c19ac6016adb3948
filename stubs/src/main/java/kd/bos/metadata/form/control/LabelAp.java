package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/** Host stand-in: runtime metadata of a label; builds a Label showing its name. */
public class LabelAp extends ControlAp<LabelAp> {
    private boolean autoTextWrap;
    private Tips ctlTips;
    private int fontSize;
    private String textAlign;

    public void setAutoTextWrap(boolean autoTextWrap) { this.autoTextWrap = autoTextWrap; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }

    @Override
    public Control buildRuntimeControl() {
        Label c = new Label();
        c.setKey(key);
        c.setText(name == null ? null : name.getLocaleValue());
        return c;
    }
}
