package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

/** Host stand-in: a toolbar; its item clicks go to the item click listeners. */
public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }
}
