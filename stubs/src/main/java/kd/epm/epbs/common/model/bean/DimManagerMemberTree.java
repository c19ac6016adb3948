package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the base library's member tree grid state: rows made, rows to select and expand. */
public class DimManagerMemberTree {
    private int[] rows;
    private final List<Integer> selectRows = new ArrayList<>();
    private final Set<Integer> expands = new LinkedHashSet<>();

    public int[] getRows() {
        return rows;
    }

    public void setRows(int[] rows) {
        this.rows = rows;
    }

    public void addSelectRow(int row) {
        selectRows.add(row);
    }

    public List<Integer> getSelectRows() {
        return selectRows;
    }

    public void addExpands(int row) {
        expands.add(row);
    }

    public Set<Integer> getExpands() {
        return expands;
    }
}
