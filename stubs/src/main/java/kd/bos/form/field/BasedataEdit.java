package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: the edit of a basedata field; F7 fires beforeF7Select, then shows the list. */
public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public QFilter getQFilter() { return qFilter; }
    public void setQFilter(QFilter qFilter) { this.qFilter = qFilter; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }
}
