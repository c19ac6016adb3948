package kd.bos.form.control.events;

/** Host stand-in: listens for tree node clicks. */
public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
