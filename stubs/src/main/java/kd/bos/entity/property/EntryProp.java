package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** Stand-in for the host's entry property: a collection of rows of its item type. */
public class EntryProp extends DynamicProperty {
    private EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public EntryType getItemType() { return itemType; }
}
