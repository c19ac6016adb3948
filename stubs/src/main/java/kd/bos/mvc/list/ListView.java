/*
 * A list view over the entity named by the bill form id: "billlistap" is a BillList over that
 * entity and the main list. It is refreshed on bind and after each successful operation except
 * New. Operations act on the store's objects for the selected rows, and ids missing from the store
 * are skipped.
 */
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Store;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: the list of an entity ("billlistap" over it, "toolbarap"), with the entity's list plug-ins. */
public class ListView extends BaseView implements IListView {
    public ListView(ListShowParameter param, JSONObject layout, BaseView parent) {
        super(param, layout, parent);
    }

    @Override
    public String getBillFormId() { return ((ListShowParameter) param).getBillFormId(); }

    @Override
    public BillList getBillList() { return getControl("billlistap"); }

    @Override
    public void refresh() { getBillList().refresh(); }

    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        if ("billlistap".equals(key)) {
            BillList list = new BillList();
            list.setEntityId(getBillFormId());
            return list;
        }
        return super.createControl(key);
    }

    @Override
    public boolean isMainList(BillList list) {
        return "billlistap".equals(list.getKey());
    }

    @Override
    protected void bindLists() {
        getBillList().refresh();
        super.bindLists();
    }

    @Override
    protected String entityForOperations() { return getBillFormId(); }

    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> objs = new ArrayList<>();
        for (ListSelectedRow r : getBillList().getSelectedRows()) {
            DynamicObject o = Store.get(getBillFormId(), ((Number) r.getPrimaryKeyValue()).longValue());
            if (o != null) {
                objs.add(o);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    @Override
    protected kd.bos.entity.operate.result.OperationResult runOperate(kd.bos.form.operate.FormOperate op,
            kd.bos.dataentity.OperateOption option) {
        kd.bos.entity.operate.result.OperationResult result = super.runOperate(op, option);
        if (result.isSuccess() && !(op instanceof kd.bos.form.operate.New)) {
            getBillList().refresh();
        }
        return result;
    }
}
