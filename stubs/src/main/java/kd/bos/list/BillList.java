package kd.bos.list;

import com.alibaba.fastjson.JSONArray;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListColumnsListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Layouts;
import kd.bos.stub.Queries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: a list of an entity's records. refresh() builds the columns (beforeCreateListColumns),
 * asks its setFilter listeners for filters and order, queries the store and packs each cell
 * (packageData). On a list form the list plug-ins get these events without registering.
 * It keeps the rows shown, the selection and the focus row.
 */
public class BillList extends Control {
    private String entityId;
    private String orderBy;
    private boolean clearSelection;
    private List<QFilter> filters = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    public void addSetFilterListener(SetFilterListener listener) {
        addListener(SetFilterListener.class, listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    public void addCreateListColumnsListener(BeforeCreateListColumnsListener listener) {
        addListener(BeforeCreateListColumnsListener.class, listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        addListener(PackageDataListener.class, listener);
    }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public void setClearSelection(boolean clearSelection) { this.clearSelection = clearSelection; }

    /** The list plug-ins that get this list's events without registering (the main list of a list form). */
    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        if (view instanceof BaseView && ((BaseView) view).isMainList(this)) {
            for (Object p : ((BaseView) view).plugins()) {
                if (p instanceof AbstractListPlugin) {
                    list.add((AbstractListPlugin) p);
                }
            }
        }
        return list;
    }

    public void refresh() {
        refreshData();
    }

    /** Queries the entity again with the filters the setFilter listeners give. */
    public void refreshData() {
        ((BaseView) view).run(this::query);
    }

    private void query() {
        buildColumns();
        SetFilterEvent e = new SetFilterEvent(this);
        BaseView v = (BaseView) view;
        if (v.getFormShowParameter() instanceof ListShowParameter && v.isMainList(this)) {
            ListFilterParameter lfp = ((ListShowParameter) v.getFormShowParameter()).getListFilterParameter();
            e.getQFilters().addAll(lfp.getQFilters());
            e.setOrderBy(lfp.getOrderBy());
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        for (SetFilterListener l : getListeners(SetFilterListener.class)) {
            l.setFilter(e);
        }
        filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        String order = e.getOrderBy() != null ? e.getOrderBy() : orderBy;
        rows.clear();
        cells.clear();
        rows.addAll(Queries.find(entityId, filters.toArray(new QFilter[0]), order));
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                if (c.getVisible() == 0) {
                    continue;
                }
                PackageDataEvent pe = new PackageDataEvent(this, value(row, c.getFieldName()));
                for (AbstractListPlugin p : listPlugins()) {
                    p.packageData(pe);
                }
                for (PackageDataListener l : getListeners(PackageDataListener.class)) {
                    l.packageData(pe);
                }
                shown.put(c.getListFieldKey(), pe.getFormatValue());
            }
            cells.add(shown);
        }
        if (clearSelection) {
            selection.clear();
            clearSelection = false;
        }
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            pks.add(row.getPkValue());
        }
        selection.removeIf(s -> !pks.contains(s.getPrimaryKeyValue()));
        for (ListSelectedRow s : selection) {
            s.setRowKey(pks.indexOf(s.getPrimaryKeyValue()));
        }
    }

    private static Object value(DynamicObject row, String path) {
        Object v = row;
        for (String part : path.split("\\.")) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(part);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).get("name") : v;
    }

    /** Columns: the layout's "columns" of this list, else the head fields of the entity. */
    private void buildColumns() {
        columns.clear();
        JSONArray spec = ((BaseView) view).controlSpec(key) == null ? null
                : ((BaseView) view).controlSpec(key).getJSONArray("columns");
        if (spec != null) {
            for (Object c : spec) {
                String field = String.valueOf(c);
                columns.add(new ListColumn(field, field));
            }
        } else {
            for (DynamicProperty p : Layouts.entityType(entityId).getProperties().values()) {
                if (!p.isEntry()) {
                    columns.add(new ListColumn(p.getName(), p.getName()));
                }
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(args);
        }
        for (BeforeCreateListColumnsListener l : getListeners(BeforeCreateListColumnsListener.class)) {
            l.beforeCreateListColumns(args);
        }
    }

    /** The rows shown (as stored). */
    public List<DynamicObject> getRows() { return rows; }

    /** The cells shown, per row: column key to the value after packageData. */
    public List<Map<String, Object>> getCells() { return cells; }

    public List<IListColumn> getColumns() { return columns; }

    public List<QFilter> getFilters() { return filters; }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    /** Every row shown, as selectable rows with their row index. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(row(i));
        }
        return all;
    }

    private ListSelectedRow row(int i) {
        DynamicObject o = rows.get(i);
        ListSelectedRow r = new ListSelectedRow(o.getPkValue());
        r.setRowKey(i);
        if (o.containsProperty("number")) {
            r.setNumber(o.getString("number"));
        }
        return r;
    }

    /** Selects the rows (by index); the first becomes the focus row. */
    public void selectRows(int[] indexes) {
        selection.clear();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size()) {
                selection.add(row(i));
            }
        }
        if (!selection.isEmpty()) {
            focusRowPkId = selection.get(0).getPrimaryKeyValue();
        }
    }

    public void selectRows(int index) {
        selectRows(new int[] {index});
    }

    /** The pk of the focus (last clicked or first selected) row, else null. */
    public Object getFocusRowPkId() { return focusRowPkId; }

    public void setFocusRow(int index) {
        focusRowPkId = index >= 0 && index < rows.size() ? rows.get(index).getPkValue() : null;
    }
}
