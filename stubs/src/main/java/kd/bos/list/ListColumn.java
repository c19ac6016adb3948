package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in: a list column: key, field, caption and visibility (0 = hidden). */
public class ListColumn implements IListColumn {
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private int visible = 63;

    public ListColumn(String listFieldKey, String fieldName, String caption) {
        this.listFieldKey = listFieldKey;
        this.fieldName = fieldName;
        this.caption = new LocaleString(caption);
    }

    @Override
    public String getListFieldKey() { return listFieldKey; }
    @Override
    public String getFieldName() { return fieldName; }
    @Override
    public String getCaption() { return caption == null ? null : caption.getLocaleValue(); }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    @Override
    public int getVisible() { return visible; }
    @Override
    public void setVisible(int visible) { this.visible = visible; }
}
