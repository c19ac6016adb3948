package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the base library's row tree node: a row and its children. */
public class RowTreeNode<T> {
    private final T row;
    private final List<RowTreeNode<T>> children = new ArrayList<>();

    public RowTreeNode(long id, long pid, T row) {
        this.row = row;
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
