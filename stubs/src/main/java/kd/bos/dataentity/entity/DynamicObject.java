/*
 * Set converts a value by its property type. Booleans become "1" or "0" in text and combo fields,
 * numbers go through BigDecimal, and a basedata id of 0 is stored as null. Get loads a numeric
 * basedata value from Store, creates an entry collection on first access and reads an unset text
 * as "". An unknown dotted name goes to Queries. A missing id reads as 0L.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's data object: a map of values shaped by its type.
 * Text and combo values are kept as String; a basedata value is kept as the referenced object or
 * its id and read as the object (loaded from the store), and {@code <field>_id} reads its id.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.getDefaultValue() != null) {
                set(p.getName(), p.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() { return type; }

    public DynamicObjectType getDynamicObjectType() { return type; }

    /** The raw values, basedata as stored (object or id); for the store and the host stand-in. */
    public Map<String, Object> rawValues() { return values; }

    public boolean containsProperty(String name) {
        return type.isSchemaless() || "id".equals(name) || type.getProperties().containsKey(name) || values.containsKey(name);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperties().get(name);
        Object v = values.get(name);
        if (p == null) {
            if (name.endsWith("_id") && v == null) {
                DynamicProperty ref = type.getProperties().get(name.substring(0, name.length() - 3));
                if (ref != null && ref.isBasedata()) {
                    Object r = values.get(ref.getName());
                    return r instanceof DynamicObject ? ((DynamicObject) r).getPkValue() : (r == null ? Long.valueOf(0L) : r);
                }
            }
            if (v == null && name.indexOf('.') > 0 && !values.containsKey(name)) {
                return kd.bos.stub.Queries.value(this, name, java.util.Collections.emptyMap());
            }
            return v;
        }
        switch (p.getType()) {
            case "basedata":
                if (v instanceof Number) {
                    return Store.get(p.getRefEntity(), ((Number) v).longValue());
                }
                return v;
            case "entry":
                if (v == null) {
                    v = new DynamicObjectCollection(entryType(p));
                    values.put(name, v);
                }
                return v;
            case "text":
                return v == null ? "" : v;
            default:
                return v;
        }
    }

    public Object get(int index) {
        return get(type.getProperties().keySet().toArray(new String[0])[index]);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperties().get(name);
        if (p == null) {
            if (name.endsWith("_id")) {
                DynamicProperty ref = type.getProperties().get(name.substring(0, name.length() - 3));
                if (ref != null && ref.isBasedata()) {
                    set(ref.getName(), value);
                    return;
                }
            }
            values.put(name, "id".equals(name) && value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
            return;
        }
        values.put(name, convert(p, value));
    }

    private EntryType entryType(DynamicProperty p) {
        return p instanceof EntryProp ? ((EntryProp) p).getItemType() : new EntryType(p.getName());
    }

    private Object convert(DynamicProperty p, Object value) {
        if (value == null) {
            return null;
        }
        switch (p.getType()) {
            case "text":
            case "combo":
                return value instanceof Boolean ? (((Boolean) value) ? "1" : "0") : value.toString();
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                String s = value.toString();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : toNumber(value).intValue();
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : toNumber(value).longValue();
            case "decimal":
                return toNumber(value);
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = value instanceof Number ? ((Number) value).longValue() : toNumber(value).longValue();
                return id == 0L ? null : Long.valueOf(id);
            default:
                return value;
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        if ("true".equalsIgnoreCase(s)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(s)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : (v instanceof Number ? ((Number) v).longValue() : toNumber(v).longValue());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (v instanceof Number ? ((Number) v).intValue() : toNumber(v).intValue());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : toNumber(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(new EntryType(name));
            values.put(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
