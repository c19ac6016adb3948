package kd.epm.epbs.formplugin.treelist;

import kd.epm.epbs.common.tree.DynamicTreeContext;

/** Stand-in for the base library's tree-list F7 context: the entity listed, its filters, fields, order and selection mode. */
public class TreeListF7Context extends DynamicTreeContext {
    private final String formEntity;
    private boolean queryByLongNumber;
    private String treeBuilderClazz;
    private boolean multiSelect = true;

    public TreeListF7Context(String entity, String formEntity) {
        super(entity);
        this.formEntity = formEntity;
    }

    public String getFormEntity() {
        return formEntity;
    }

    public void setQueryByLongNumber(boolean queryByLongNumber) {
        this.queryByLongNumber = queryByLongNumber;
    }

    public void setTreeBuilderClazz(String treeBuilderClazz) {
        this.treeBuilderClazz = treeBuilderClazz;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
