package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host's entry (row) type of an entity. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
