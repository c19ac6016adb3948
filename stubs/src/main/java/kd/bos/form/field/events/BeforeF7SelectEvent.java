package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** Host stand-in: an F7 on a basedata field, before its list is shown; a cancel stops it. */
public class BeforeF7SelectEvent extends EventObject {
    private final DynamicProperty property;
    private final ListShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    /**
     * The row argument is dropped here, while the platform event keeps it and returns it from
     * getRow.
     */
    public BeforeF7SelectEvent(Object source, DynamicProperty property, int row, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public DynamicProperty getProperty() { return property; }
    public FormShowParameter getFormShowParameter() { return formShowParameter; }
    public List<QFilter> getCustomQFilters() { return customQFilters; }
    public void addCustomQFilter(QFilter filter) { customQFilters.add(filter); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
