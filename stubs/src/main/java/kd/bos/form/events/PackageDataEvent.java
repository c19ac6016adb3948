package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.EventObject;

/** Host stand-in: a list cell is being packed for the client; a listener may change the shown value. */
public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final String colKey;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, String colKey, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.colKey = colKey;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() { return rowData; }
    public String getColKey() { return colKey; }
    public Object getFormatValue() { return formatValue; }
    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
}
