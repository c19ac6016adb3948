package kd.bos.form.container;

import kd.bos.form.control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Host stand-in: a container of controls; keeps its items and the controls inserted at run time. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> inserted = new ArrayList<>();

    public List<Control> getItems() { return items; }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        inserted.addAll(Math.min(index, inserted.size()), controls);
    }
}
