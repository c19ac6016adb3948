/*
 * Prepares a new prompt group: its org comes from the "createOrg" value cached on the parent page
 * that opened it when that value is non-blank, otherwise from the current request's org, and its
 * parent is cleared.
 */
package kd.epm.epic.formplugin.system;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分组窗体插件
 */
public class PromptGroupFormPlugin extends AbstractFormPlugin {

    private static final String USE_ORG = "createOrg";
    private static final String PROP_ORG = "org";
    private static final String PARENT = "parent";


    @Override
    public void afterCreateNewData(EventObject e) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        long useOrgId = RequestContext.get().getOrgId();
        String useOrg = parentView.getPageCache().get(USE_ORG);
        if (StringUtils.isNotBlank(useOrg)) {
            // A cached value that is not a number makes the parse throw.
            useOrgId =  Long.parseLong(useOrg);
        }
        this.getModel().setValue(PROP_ORG, useOrgId);
        // 设置上级为空
        this.getModel().setValue(PARENT, null);
    }
}
