package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: a tree-shaped entry grid; keeps the expanded rows (by row id). */
public class TreeEntryGrid extends EntryGrid {
    private final List<String> expandNodes = new ArrayList<>();

    /** The ids of the expanded rows. */
    public List<String> getExpandNodes() { return expandNodes; }

    /**
     * In this stub, expanding only records the row ids, and nothing is sent to a client.
     */
    public void expandOne(int[] rows) {
        for (String id : rowIds(rows)) {
            if (!expandNodes.contains(id)) {
                expandNodes.add(id);
            }
        }
    }

    public void collapseOne(int[] rows) {
        expandNodes.removeAll(rowIds(rows));
    }

    private List<String> rowIds(int[] rows) {
        List<String> ids = new ArrayList<>();
        DynamicObjectCollection entry = view.getModel().getEntryEntity(key);
        for (int r : rows) {
            if (r >= 0 && r < entry.size()) {
                DynamicObject row = entry.get(r);
                ids.add(String.valueOf(row.get("id")));
            }
        }
        return ids;
    }
}
