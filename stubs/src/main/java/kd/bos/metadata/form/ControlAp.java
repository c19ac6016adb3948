package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

import java.util.LinkedHashMap;
import java.util.Map;

/** Host stand-in: runtime metadata of a control (an inert builder of its runtime control). */
public class ControlAp<T extends ControlAp<?>> {
    protected String id;
    protected String key;
    protected LocaleString name;
    protected Style style;

    public void setId(String id) { this.id = id; }
    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }
    public void setWidth(LocaleString width) { }
    public void setHeight(LocaleString height) { }
    public void setStyle(Style style) { this.style = style; }

    /** The runtime control this metadata describes. */
    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(key);
        return c;
    }

    /** The client description of the control. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        return map;
    }
}
