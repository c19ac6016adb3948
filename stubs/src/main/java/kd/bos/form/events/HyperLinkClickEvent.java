package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: a click on a hyperlink cell of a list or grid. */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() { return fieldName; }
    public int getRowIndex() { return rowIndex; }
}
