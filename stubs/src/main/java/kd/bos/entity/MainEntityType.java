package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host's main entity type, built from a form layout (or schemaless). */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
