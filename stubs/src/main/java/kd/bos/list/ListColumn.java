package kd.bos.list;

/** Host stand-in: a list column: key, field and visibility (0 = hidden). */
public class ListColumn implements IListColumn {
    private String listFieldKey;
    private String fieldName;
    private int visible = 63;

    public ListColumn(String listFieldKey, String fieldName) {
        this.listFieldKey = listFieldKey;
        this.fieldName = fieldName;
    }

    @Override
    public String getListFieldKey() { return listFieldKey; }
    @Override
    public String getFieldName() { return fieldName; }
    @Override
    public int getVisible() { return visible; }
    @Override
    public void setVisible(int visible) { this.visible = visible; }
}
