/*
 * Starting point for signing the privacy agreement. The builder returns an instance that checks
 * whether the user scope has signed and opens the signing form as a modal dialog. That form runs
 * PrivacySignPlugin, whose returned data reaches the caller through a close callback with action
 * CALLBACK.
 */
package kd.epm.epic.business.diagnosis.privacy;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epic.common.diagnosis.utils.PrivacyUtil;

/**
 * 智能中枢隐私协议签署：查询当前用户的签署记录，打开签署界面
 */
public class PrivacyAgreementSignProvider {
    public static final String SIGN_FORM = "epic_privacy_agreement";
    public static final String CALLBACK = "privacySign";

    private PrivacyAgreementSignProvider() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isSigned() {
        return PrivacyUtil.isSigned(PrivacyUtil.USER);
    }

    /**
     * 模态打开签署界面，确认后返回 {"success":"true"}，取消返回 {"success":"false"}
     */
    public void showSignPage(IFormView view, String pluginName) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(SIGN_FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.addCustPlugin(PrivacySignPlugin.class.getName());
        // pluginName must name the calling plugin, so that its close-callback handler receives
        // action CALLBACK together with the returned success map.
        fsp.setCloseCallBack(new CloseCallBack(pluginName, CALLBACK));
        view.showForm(fsp);
    }

    public static class Builder {
        public PrivacyAgreementSignProvider build() {
            return new PrivacyAgreementSignProvider();
        }
    }
}
