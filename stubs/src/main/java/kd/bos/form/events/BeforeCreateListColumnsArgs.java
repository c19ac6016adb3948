package kd.bos.form.events;

import kd.bos.list.IListColumn;

import java.util.List;

import java.util.EventObject;

/** Host stand-in: a list's columns are being built; listeners may hide, add or move columns. */
public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() { return listColumns; }

    public IListColumn getListColumn(String key) {
        for (IListColumn c : listColumns) {
            if (key.equals(c.getListFieldKey())) {
                return c;
            }
        }
        return null;
    }
}
