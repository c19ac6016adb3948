/*
 * Inside the delete transaction for template catalogs, collects the ids of the catalogs being
 * deleted. It then finds the epic_template_member records whose templatecatalog is one of them and
 * runs the delete operation on those members.
 */
package kd.epm.epic.business.semantic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 删除模版分类时一并删除该分类下的模版成员
 */
public class TemplateCatalogDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> catalogIds = new ArrayList<>();
        for (DynamicObject catalog : e.getDataEntities()) {
            catalogIds.add(catalog.getLong("id"));
        }
        List<Object> memberIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("epic_template_member", "id", new QFilter("templatecatalog", "in", catalogIds).toArray())) {
            memberIds.add(row.getLong("id"));
        }
        // With no members there is nothing to delete, and the catalog deletion goes on unchanged.
        if (memberIds.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate("delete", "epic_template_member", memberIds.toArray(), OperateOption.create());
        // A failed member delete cancels the catalog delete with the member operation's message,
        // so no catalog is removed while its members remain.
        if (!result.isSuccess()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMessage());
        }
    }
}
