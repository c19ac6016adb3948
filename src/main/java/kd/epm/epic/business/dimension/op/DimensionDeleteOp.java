/*
 * Operation plugin that, inside the delete transaction, removes the members and then the views of
 * every dimension being deleted, using one "in" filter built from their primary keys.
 */
package kd.epm.epic.business.dimension.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 删除维度时，一并删除其下的视图组、视图和成员
 */
public class DimensionDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject dimension : e.getDataEntities()) {
            ids.add(dimension.getPkValue());
        }
        // One filter serves both deletes because members and views both carry a dimension field.
        QFilter filter = new QFilter("dimension", "in", ids);
        DeleteServiceHelper.delete("epic_member", filter.toArray());
        DeleteServiceHelper.delete("epic_dimension_view", filter.toArray());
    }
}
