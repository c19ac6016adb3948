package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: a list cell is being packed for the client, with the value it shows. */
public class PackageDataEvent extends EventObject {
    private final Object formatValue;

    public PackageDataEvent(Object source, Object formatValue) {
        super(source);
        this.formatValue = formatValue;
    }

    public Object getFormatValue() { return formatValue; }
}
