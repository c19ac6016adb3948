package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

/** Host stand-in: a split container; keeps which panels are hidden or collapsed. */
public class SplitContainer extends Control {
    private final Map<String, Boolean> hidden = new HashMap<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction.name(), hide);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        hidden.put(panelKey, collapse);
    }

    /** Whether a side (SplitDirection name) or panel key is hidden or collapsed. */
    public boolean isHidden(String sideOrPanel) {
        return Boolean.TRUE.equals(hidden.get(sideOrPanel));
    }
}
