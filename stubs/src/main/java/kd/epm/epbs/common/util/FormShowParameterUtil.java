package kd.epm.epbs.common.util;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Stand-in for the base library's show parameter builders. */
public class FormShowParameterUtil {
    public static FormShowParameter getFormShowParameter(IFormView view, String formId, ShowType showType, String caption,
            Map<String, Object> params, String parentPageId, CloseCallBack closeCallBack) {
        return fill(new FormShowParameter(), view, formId, showType, caption, params, parentPageId, closeCallBack);
    }

    public static FormShowParameter getBaseFormShowParameter(IFormView view, String formId, ShowType showType, String caption,
            Map<String, Object> params, String parentPageId, CloseCallBack closeCallBack) {
        return fill(new BaseShowParameter(), view, formId, showType, caption, params, parentPageId, closeCallBack);
    }

    private static FormShowParameter fill(FormShowParameter p, IFormView view, String formId, ShowType showType, String caption,
            Map<String, Object> params, String parentPageId, CloseCallBack closeCallBack) {
        p.setFormId(formId);
        p.getOpenStyle().setShowType(showType);
        if (StringUtils.isNotEmpty(caption)) {
            p.setCaption(caption);
        }
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        p.setParentPageId(parentPageId);
        p.setAppId(view.getFormShowParameter().getAppId());
        p.setCloseCallBack(closeCallBack);
        return p;
    }
}
