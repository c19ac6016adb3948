package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

import java.util.EventObject;

/** Host stand-in: entry rows were added. */
public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public EntryProp getEntryProp() { return entryProp; }
    public RowDataEntity[] getRowDataEntities() { return rowDataEntities; }
}
