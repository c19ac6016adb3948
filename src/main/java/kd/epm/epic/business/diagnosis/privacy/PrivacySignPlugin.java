/*
 * Form plugin for the signing dialog. Both buttons return a success flag to the parent and then
 * close the dialog, but only the OK button records the signature.
 */
package kd.epm.epic.business.diagnosis.privacy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epic.common.diagnosis.utils.PrivacyUtil;

/**
 * 隐私协议签署界面插件：确认时记录签署
 */
public class PrivacySignPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any click other than btnok, including btncancel, counts as a refusal and returns
        // "false".
        boolean ok = "btnok".equals(((Control) evt.getSource()).getKey());
        if (ok) {
            PrivacyUtil.sign(PrivacyUtil.USER);
        }
        Map<String, String> ret = new HashMap<>(1);
        ret.put("success", String.valueOf(ok));
        // The data is returned before the dialog closes, so the parent's close callback can read
        // it.
        this.getView().returnDataToParent(ret);
        this.getView().close();
    }
}
