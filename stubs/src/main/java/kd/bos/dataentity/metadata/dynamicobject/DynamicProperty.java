package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

import java.util.List;

/**
 * Stand-in for the host's property metadata: one field of an entity type.
 * type is one of text, boolean, integer, long, decimal, date, combo, basedata, entry.
 */
public class DynamicProperty {
    private String name;
    private LocaleString displayName;
    private String alias;
    private boolean dbIgnore;
    private String type = "text";
    private String refEntity;
    private Object defaultValue;
    private List<String> comboItems;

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
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getRefEntity() { return refEntity; }
    public void setRefEntity(String refEntity) { this.refEntity = refEntity; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public List<String> getComboItems() { return comboItems; }
    public void setComboItems(List<String> comboItems) { this.comboItems = comboItems; }

    public boolean isBasedata() { return "basedata".equals(type); }
    public boolean isEntry() { return "entry".equals(type); }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
