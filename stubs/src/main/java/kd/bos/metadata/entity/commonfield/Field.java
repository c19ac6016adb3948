package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in: entity field metadata (inert). */
public class Field<T extends Field<?>> {
    public void setId(String id) { }
    public void setKey(String key) { }
    public void setName(LocaleString name) { }
}
