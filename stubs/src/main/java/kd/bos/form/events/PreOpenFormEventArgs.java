package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

import java.util.EventObject;

/** Host stand-in: before a form opens (the source is its show parameter); a cancel keeps it closed. */
public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() { return (FormShowParameter) getSource(); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
