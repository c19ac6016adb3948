/*
 * Operation plugin that, inside the delete transaction and for each member being deleted, removes
 * its descendants within its view, or within its dimension when it has no view.
 */
package kd.epm.epic.business.dimension.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除成员时，一并删除其所有下级成员（同一视图、无视图时同一维度下长编码以“成员长编码!”开头的成员）
 */
public class MemberDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject member : e.getDataEntities()) {
            long view = member.getLong("view_id");
            QFilter filter = (view != 0L ? new QFilter("view", "=", view) : new QFilter("dimension", "=", member.getLong("dimension_id")))
                    .and(new QFilter("longnumber", "like", member.getString("longnumber") + "!%"));
            DeleteServiceHelper.delete("epic_member", filter.toArray());
        }
    }
}
