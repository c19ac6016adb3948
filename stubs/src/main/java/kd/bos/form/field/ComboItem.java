package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in: an item of a combo. */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, Object value) {
        this.caption = caption;
        this.value = value == null ? null : value.toString();
    }

    public void setId(String id) { }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
