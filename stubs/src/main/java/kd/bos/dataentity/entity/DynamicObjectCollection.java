package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;

/** Stand-in for the host's collection of data objects (entry rows or query rows). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type == null ? new DynamicObjectType("row") : type);
        add(row);
        return row;
    }
}
