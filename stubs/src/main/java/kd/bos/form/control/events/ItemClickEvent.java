package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in: a toolbar item click. */
public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() { return itemKey; }
    public String getOperationKey() { return operationKey; }
}
