package kd.bos.list;

import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: the filters and order a list is opened with. */
public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public List<QFilter> getQFilters() { return qFilters; }
    public void setFilter(QFilter filter) { qFilters.add(filter); }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
