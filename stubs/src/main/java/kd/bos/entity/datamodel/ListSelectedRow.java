package kd.bos.entity.datamodel;

/** Host stand-in: a selected (or shown) row of a list: its pk and row index. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private int rowKey;
    private String number;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
}
