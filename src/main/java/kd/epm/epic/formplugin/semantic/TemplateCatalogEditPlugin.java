/*
 * After a successful save, passes the record's Long id back to the opening view. Any other
 * operation, a failed save or a missing result returns nothing.
 */
package kd.epm.epic.formplugin.semantic;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 模版分类编辑：保存成功后把分类 id（Long）返回给打开它的模版成员页面，以便选中该分类
 */
public class TemplateCatalogEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity().getLong("id"));
        }
    }
}
