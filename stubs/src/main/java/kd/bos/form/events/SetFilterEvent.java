package kd.bos.form.events;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

import java.util.EventObject;

/** Host stand-in: a list is about to query; the filters and order the listeners give apply. */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getQFilters() { return qFilters; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
