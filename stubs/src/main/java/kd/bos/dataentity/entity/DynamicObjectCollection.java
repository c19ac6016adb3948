package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host's collection of data objects (entry rows or query rows). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public DynamicObject getParent() { return parent; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type == null ? new DynamicObjectType("row") : type);
        add(row);
        return row;
    }
}
