package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: before a view closes; a cancel keeps it open. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public void setCheckDataChange(boolean checkDataChange) { this.checkDataChange = checkDataChange; }
}
