package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the base library's row tree node: a row with its id, parent id and children. */
public class RowTreeNode<T> {
    private final long id;
    private final long pid;
    private final T row;
    private final List<RowTreeNode<T>> children = new ArrayList<>();

    public RowTreeNode(long id, long pid, T row) {
        this.id = id;
        this.pid = pid;
        this.row = row;
    }

    public long getId() {
        return id;
    }

    public T getRow() {
        return row;
    }

    public void addChild(RowTreeNode<T> child) {
        children.add(child);
    }

    public List<RowTreeNode<T>> getChildren() {
        return children;
    }
}
