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
    protected LocaleString width;
    protected LocaleString height;
    protected Style style;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public LocaleString getHeight() { return height; }
    public void setHeight(LocaleString height) { this.height = height; }
    public void setStyle(Style style) { this.style = style; }

    /** The runtime control this metadata describes. */
    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(key);
        c.setId(id);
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
