package kd.bos.mvc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Host stand-in: a form's data model, a DynamicObject shaped by the form's type. An entry field reads
 * and writes the entry's current row unless a row is given; setValue raises propertyChanged and new
 * entry rows raise afterAddRow (both held back between beginInit and endInit).
 */
public class FormDataModel implements IBillModel {
    private final MainEntityType type;
    private final String entity;
    private final Consumer<Object> events;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean dataChanged;
    private int initDepth;

    /** events receives PropertyChangedArgs and AfterAddRowEventArgs to raise on the plug-ins. */
    public FormDataModel(MainEntityType type, String entity, Consumer<Object> events) {
        this.type = type;
        this.entity = entity;
        this.events = events;
        this.data = new DynamicObject(type);
    }

    private void raise(Object args) {
        if (initDepth == 0) {
            events.accept(args);
        }
    }

    /** The entry an entry field belongs to, or null for a field of the head. */
    private String entryOf(String name) {
        if (type.getProperties().containsKey(name)) {
            return null;
        }
        for (DynamicProperty p : type.getProperties().values()) {
            Map<String, DynamicProperty> rowProps = p instanceof EntryProp ? ((EntryProp) p).getItemType().getProperties() : null;
            if (rowProps != null && (rowProps.containsKey(name)
                    || name.endsWith("_id") && rowProps.containsKey(name.substring(0, name.length() - 3)))) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject t = target(name, row);
        if (t == null) {
            return null;
        }
        Object v = t.get(name);
        return v == null && "id".equals(name) ? Long.valueOf(0L) : v;
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject t = target(name, row);
        if (t == null) {
            return;
        }
        Object old = t.get(name);
        Object oldRaw = t.rawValues().get(name);
        t.set(name, value);
        if (Objects.equals(oldRaw, t.rawValues().get(name))) {
            return;
        }
        if (initDepth == 0) {
            dataChanged = true;
        }
        String entry = entryOf(name);
        DynamicProperty p = entry == null ? type.getProperties().get(name)
                : ((EntryProp) type.getProperties().get(entry)).getItemType().getProperties().get(name);
        if (p == null) {
            p = new DynamicProperty(name, "text");
        }
        raise(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(old, t.get(name))}));
    }

    @Override
    public DynamicObject getDataEntity() { return data; }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return data; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int r = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(Math.max(r, 0), size - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicProperty p = type.getProperties().get(entryKey);
        EntryProp prop = p instanceof EntryProp ? (EntryProp) p : new EntryProp(entryKey, new EntryType(entryKey));
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(prop.getItemType());
            rows.add(row);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
            if (initDepth == 0) {
                dataChanged = true;
            }
            raise(new AfterAddRowEventArgs(prop, added));
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection list = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < list.size()) {
                list.remove(sorted[i]);
            }
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public boolean getDataChanged() { return dataChanged; }

    @Override
    public void setDataChanged(boolean changed) { this.dataChanged = changed; }

    @Override
    public void beginInit() { initDepth++; }

    @Override
    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    /** Loads the stored record of the form's entity into the model (unchanged when there is none). */
    public void load(Object pk) {
        long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk));
        DynamicObject stored = entity == null ? null : Store.get(entity, id);
        if (stored != null) {
            data = Store.copy(stored, type);
        }
        currentRows.clear();
        dataChanged = false;
    }
}
