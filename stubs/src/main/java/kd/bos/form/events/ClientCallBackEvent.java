package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in: a client call-back the plug-in asked for. */
public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name, Object params) {
        super(source);
        this.name = name;
    }

    public String getName() { return name; }
}
