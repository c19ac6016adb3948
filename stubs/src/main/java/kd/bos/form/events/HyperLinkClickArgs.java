package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: a list's hyperlink click; a cancel skips the list's own open. */
public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent evt) {
        super(evt.getSource());
        this.hyperLinkClickEvent = evt;
    }

    public String getFieldName() { return hyperLinkClickEvent.getFieldName(); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
