package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Host stand-in: the call-back id and plug-in a confirm answers to. */
public class ConfirmCallBackListener {
    private String callBackId;
    private String className;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() { return callBackId; }
    public String getClassName() { return className; }
}
