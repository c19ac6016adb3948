/*
 * Fills in tree data for members inside the save transaction. Each member's parent is loaded when
 * parent_id is non-zero and handed to setTreeData, which the member import also calls. setTreeData
 * gives new members the next sequence, derives level and long number from the parent, and marks a
 * leaf parent as non-leaf, saving it at once.
 */
package kd.epm.epic.business.dimension.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存成员时，按其上级设置其在树中的位置（与成员导入相同）
 */
public class MemberSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject member : e.getDataEntities()) {
            long parentId = member.getLong("parent_id");
            // A parent_id of 0 marks a root member, so setTreeData gets null.
            setTreeData(member, parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, "epic_member"));
        }
    }

    /**
     * 设置成员的上级、级次（上级的加一）和长编码（上级的长编码!编码），新成员排在其视图（无视图时其维度）最后；
     * 上级改为非叶子并保存
     */
    public static void setTreeData(DynamicObject member, DynamicObject parent) {
        // Only members with no stored row yet get a new dseq; existing members keep their
        // position.
        if (!QueryServiceHelper.exists("epic_member", new QFilter("id", "=", member.getPkValue()).toArray())) {
            long view = member.getLong("view_id");
            QFilter filter = view != 0L ? new QFilter("view", "=", view) : new QFilter("dimension", "=", member.getLong("dimension_id"));
            // Reads the largest dseq in the scope: the largest is 5, so the new member gets 6; an
            // empty scope gives 1.
            DynamicObjectCollection last = QueryServiceHelper.query("epic_member", "dseq", filter.toArray(), "dseq desc", 1);
            member.set("dseq", (last.isEmpty() ? 0 : last.get(0).getInt("dseq")) + 1);
        }
        String number = member.getString("number");
        member.set("parent", parent);
        // The level is the parent's plus one, for example 2 becomes 3; root members are level 1.
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        // For parent long number "A!B" and number "C" the result is "A!B!C".
        member.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        // The parent is saved only when its leaf flag actually changes.
        if (parent != null && parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
    }
}
