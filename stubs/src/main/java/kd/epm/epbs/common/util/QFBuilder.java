package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the base library's filter list builder. */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String field, String cp, Object value) {
        filters.add(new QFilter(field, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
