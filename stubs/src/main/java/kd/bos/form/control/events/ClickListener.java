package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: listens for a button click. */
public interface ClickListener {
    default void click(EventObject evt) {
    }
}
