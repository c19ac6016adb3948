package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import java.util.EventObject;

/** Host stand-in: a field's value changed (setValue). */
public class PropertyChangedArgs extends EventObject {
    private final DynamicProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(DynamicProperty property, ChangeData[] changeSet) {
        super(property);
        this.property = property;
        this.changeSet = changeSet;
    }

    public DynamicProperty getProperty() { return property; }
    public ChangeData[] getChangeSet() { return changeSet; }
}
