package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: a toolbar item click (the driver passes the item's operation key, which no plug-in reads). */
public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() { return itemKey; }
}
