/*
 * Both register methods put a property by its name, replacing any earlier one; clone copies the
 * property map but shares the property objects.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's entity type: a name and its properties. A type marked schemaless (an
 * entity with no layout, or a query's row type) allows every property name.
 */
public class DynamicObjectType implements Cloneable {
    private String name;
    private LocaleString displayName;
    private LinkedHashMap<String, DynamicProperty> properties = new LinkedHashMap<>();
    private boolean schemaless;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    public Map<String, DynamicProperty> getProperties() { return properties; }

    public DynamicProperty getProperty(String name) { return properties.get(name); }

    public void registerSimpleProperty(DynamicProperty prop) { properties.put(prop.getName(), prop); }

    public void registerProperty(DynamicProperty prop) { properties.put(prop.getName(), prop); }

    public boolean isSchemaless() { return schemaless; }
    public void setSchemaless(boolean schemaless) { this.schemaless = schemaless; }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>(properties);
        return copy;
    }
}
