package kd.bos.list;

import kd.bos.form.IFormView;

/** Host stand-in: a list view (the stand-in is kd.bos.mvc.list.ListView). */
public interface IListView extends IFormView {
    String getBillFormId();

    BillList getBillList();

    void refresh();
}
