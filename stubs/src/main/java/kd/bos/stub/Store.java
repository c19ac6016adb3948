package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the in-memory data store of this JVM, DynamicObjects per entity number.
 * It keeps copies: what is read is a fresh copy, with basedata held as ids and loaded on reading.
 */
public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new ConcurrentHashMap<>();

    private Store() {
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A copy of the stored object, or null for an unknown id. */
    public static DynamicObject get(String entity, long id) {
        if (entity == null || id == 0L) {
            return null;
        }
        Map<Long, DynamicObject> t = table(entity);
        synchronized (t) {
            DynamicObject o = t.get(id);
            return o == null ? null : copy(o, o.getDataEntityType());
        }
    }

    /** Copies of all stored objects of an entity, in the order they were first saved. */
    public static List<DynamicObject> all(String entity) {
        Map<Long, DynamicObject> t = table(entity);
        List<DynamicObject> list = new ArrayList<>();
        synchronized (t) {
            for (DynamicObject o : t.values()) {
                list.add(copy(o, o.getDataEntityType()));
            }
        }
        return list;
    }

    /** Saves the object under its type's name; a new object (id 0) gets an id first. */
    public static DynamicObject save(DynamicObject obj) {
        return save(obj.getDataEntityType().getName(), obj);
    }

    public static DynamicObject save(String entity, DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", DB.genLongId(entity));
        }
        assignRowIds(obj);
        Map<Long, DynamicObject> t = table(entity);
        DynamicObjectType type = Layouts.entityType(entity);
        if (type.isSchemaless()) {
            type = obj.getDataEntityType();
        }
        synchronized (t) {
            t.put(obj.getLong("id"), copy(obj, type));
        }
        return obj;
    }

    public static boolean delete(String entity, long id) {
        Map<Long, DynamicObject> t = table(entity);
        synchronized (t) {
            return t.remove(id) != null;
        }
    }

    /** Empties the store (a test's fresh start). */
    public static void clear() {
        DATA.clear();
    }

    private static void assignRowIds(DynamicObject obj) {
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", DB.genLongId("entry"));
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    /** A deep copy into the given type; basedata references become ids. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            DynamicProperty p = type.getProperties().get(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                EntryType rowType = p instanceof EntryProp ? ((EntryProp) p).getItemType() : null;
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        rowType != null ? rowType : ((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, rows.getDynamicObjectType() != null ? rows.getDynamicObjectType() : row.getDataEntityType()));
                }
                dst.rawValues().put(e.getKey(), rows);
            } else if (v instanceof DynamicObject && p != null && p.isBasedata()) {
                long id = ((DynamicObject) v).getLong("id");
                dst.rawValues().put(e.getKey(), id == 0L ? null : Long.valueOf(id));
            } else if (v instanceof DynamicObject) {
                DynamicObject o = (DynamicObject) v;
                dst.rawValues().put(e.getKey(), copy(o, o.getDataEntityType()));
            } else if (v instanceof java.util.Date) {
                dst.rawValues().put(e.getKey(), new java.util.Date(((java.util.Date) v).getTime()));
            } else {
                dst.rawValues().put(e.getKey(), v);
            }
        }
        return dst;
    }
}
