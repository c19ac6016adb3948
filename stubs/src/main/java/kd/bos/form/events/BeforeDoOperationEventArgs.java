package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: before an operation runs (the source is the FormOperate); a cancel stops it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
