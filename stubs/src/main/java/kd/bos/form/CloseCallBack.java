package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Host stand-in: whom a closing child form calls back, with which action id. */
public class CloseCallBack {
    private String className;
    private String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin == null ? null : plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() { return className; }
    public String getActionId() { return actionId; }
}
