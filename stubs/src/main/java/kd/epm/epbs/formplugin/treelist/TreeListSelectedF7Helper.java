package kd.epm.epbs.formplugin.treelist;

import java.util.function.Consumer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the base library's tree-list F7: a lookup list of the context's entity with its
 * filters and order; closing it returns the chosen rows as a ListSelectedRowCollection.
 */
public class TreeListSelectedF7Helper {
    public static void createListShowParameter(String formId, TreeListF7Context context, Consumer<FormShowParameter> consumer) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(context.getFormEntity());
        p.setMultiSelect(context.isMultiSelect());
        p.getOpenStyle().setShowType(ShowType.Modal);
        for (QFilter filter : context.getqFilters()) {
            p.getListFilterParameter().setFilter(filter);
        }
        p.getListFilterParameter().setOrderBy(context.getOrderby());
        p.addCustPlugin(SelectedRowsPlugin.class.getName());
        consumer.accept(p);
    }

    /** Stand-in for the F7 list's return: the selected rows, unless other data was returned. */
    public static class SelectedRowsPlugin extends AbstractListPlugin {
        @Override
        public void beforeClosed(BeforeClosedEvent e) {
            BillList list = getControl("billlistap");
            if (getView().getReturnData() == null && list != null) {
                getView().returnDataToParent(list.getSelectedRows());
            }
        }
    }
}
