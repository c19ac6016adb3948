package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the base library's form opener: a modal form with custom params, calling the plug-in back on close. */
public class FormOpener {
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
            String callbackActionId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (caption != null && !caption.isEmpty()) {
            p.setCaption(caption);
        }
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        p.setAppId(plugin.getView().getFormShowParameter().getAppId());
        p.setCloseCallBack(new CloseCallBack(plugin, callbackActionId));
        plugin.getView().showForm(p);
    }
}
