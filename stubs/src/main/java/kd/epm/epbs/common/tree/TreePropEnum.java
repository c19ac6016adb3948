package kd.epm.epbs.common.tree;

/** Stand-in for the base library's tree properties a context may set. */
public enum TreePropEnum {
    /** The root node can be selected. */
    TREENODE_CanSelectRoot,
    /** The tree shows its root node. */
    TREEVIEW_RootVisible
}
