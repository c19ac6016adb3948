package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/** Host stand-in: the edit of a basedata field; F7 fires beforeF7Select, then shows the list. */
public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public QFilter getQFilter() { return qFilter; }
    public void setQFilter(QFilter qFilter) { this.qFilter = qFilter; }
}
