package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;

import java.util.HashMap;
import java.util.Map;

/** Host stand-in: the grid of an entry (its key is the entry name); keeps selection and column properties. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private int pageIndex = 1;
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    public int[] getSelectRows() { return selectRows.clone(); }

    /**
     * The focusRow argument is ignored here; the platform's EntryGrid also moves the focus to that
     * row.
     */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new HashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String column, String property) {
        Map<String, Object> p = columnProperties.get(column);
        return p == null ? null : p.get(property);
    }

    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
}
