package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: a control of a view. It keeps what was set on it between actions; its listeners
 * are registered anew by the plug-ins in each action.
 */
public class Control {
    protected String key;
    protected IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setId(String id) { }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }

    protected void addListener(Class<?> kind, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** The listeners of a kind registered in this action. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> kind) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(kind, new ArrayList<>()));
    }

    /** Drops the listeners (each action registers them anew). */
    public void clearListeners() {
        listeners.clear();
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }

    /** Fires click on the click listeners. */
    public void click() {
        for (ClickListener l : getListeners(ClickListener.class)) {
            l.click(new EventObject(this));
        }
    }
}
