package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in: entity field metadata (inert). */
public class Field<T extends Field<?>> {
    protected String id;
    protected String key;
    protected LocaleString name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
