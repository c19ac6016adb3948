package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Host stand-in: runtime metadata of a flex panel; builds a Container of its items' controls. */
public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private int shrink;
    private int grow;
    private String direction;
    private boolean wrap;
    private String alignItems;
    private String alignContent;
    private String justifyContent;

    public List<ControlAp<?>> getItems() { return items; }
    public void setShrink(int shrink) { this.shrink = shrink; }
    public void setGrow(int grow) { this.grow = grow; }
    public void setDirection(String direction) { this.direction = direction; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    public void setAlignContent(String alignContent) { this.alignContent = alignContent; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }

    @Override
    public Control buildRuntimeControl() {
        Container c = new Container();
        c.setKey(key);
        for (ControlAp<?> item : items) {
            c.getItems().add(item.buildRuntimeControl());
        }
        return c;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }
}
