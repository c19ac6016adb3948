package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: the user pressed enter in a search box. */
public class SearchEnterEvent extends EventObject {
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() { return text; }
}
