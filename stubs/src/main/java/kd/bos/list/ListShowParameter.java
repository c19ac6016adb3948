package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Host stand-in: show parameter of an entity's list (form "bos_list", or "bos_listf7" as an F7). */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String f7Field;
    private int f7Row = -1;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public void setMultiSelect(boolean multiSelect) { }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    /** The basedata field (and row) an F7 list fills on close; null for a plain list. */
    public String getF7Field() { return f7Field; }
    public int getF7Row() { return f7Row; }

    public void setF7Target(String field, int row) {
        this.f7Field = field;
        this.f7Row = row;
    }
}
