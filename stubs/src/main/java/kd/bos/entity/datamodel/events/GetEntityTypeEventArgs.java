package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

import java.util.EventObject;

/** Host stand-in: the plug-ins may give the model another entity type before the data is made. */
public class GetEntityTypeEventArgs extends EventObject {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(Object source, MainEntityType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() { return originalEntityType; }
    public MainEntityType getNewEntityType() { return newEntityType; }
    public void setNewEntityType(MainEntityType newEntityType) { this.newEntityType = newEntityType; }
}
