package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host's property metadata: one field of an entity type.
 * type is one of text, boolean, integer, long, decimal, date, combo, basedata, entry.
 */
public class DynamicProperty {
    private String name;
    private LocaleString displayName;
    private String type = "text";
    private String refEntity;
    private Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    /**
     * The alias is dropped in this stub, whereas the host's DynamicProperty keeps it with the
     * property's metadata.
     */
    public void setAlias(String alias) { }
    /**
     * The database-ignore flag is likewise dropped here, whereas the host class records it.
     */
    public void setDbIgnore(boolean dbIgnore) { }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getRefEntity() { return refEntity; }
    public void setRefEntity(String refEntity) { this.refEntity = refEntity; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    public boolean isBasedata() { return "basedata".equals(type); }
    public boolean isEntry() { return "entry".equals(type); }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
