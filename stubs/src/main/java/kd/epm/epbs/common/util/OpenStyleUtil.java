package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Stand-in for the base library's open style helper: a new tab of the app's main page. */
public class OpenStyleUtil {
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (parameter.getAppId() == null) {
            parameter.setAppId(appId);
        }
    }
}
