package kd.bos.form.events;

import kd.bos.form.control.Control;

import java.util.EventObject;

/** Host stand-in: the view asks the plug-ins for a control it does not know. */
public class OnGetControlArgs extends EventObject {
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() { return key; }
    public Control getControl() { return control; }
    public void setControl(Control control) { this.control = control; }
}
