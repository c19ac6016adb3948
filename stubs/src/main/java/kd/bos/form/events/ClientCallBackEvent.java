package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: a client call-back the plug-in asked for. */
public class ClientCallBackEvent extends EventObject {
    private final String name;
    private final Object params;

    public ClientCallBackEvent(Object source, String name, Object params) {
        super(source);
        this.name = name;
        this.params = params;
    }

    public String getName() { return name; }
    public Object getParams() { return params; }
}
