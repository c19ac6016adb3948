/*
 * Shows the app's home form in a new main tab; an unknown app gives the form appNumber +
 * "_apphome".
 */
package kd.bos.portal.util;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

import java.util.Map;

/** Host stand-in: opens an app's home form in the main view, as page {@code appId + mainView page id}. */
public class OpenPageUtils {
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView mainView, String appName) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(app == null ? appNumber + "_apphome" : app.getHomeNum());
        p.setAppId(app == null ? appNumber : app.getAppId());
        p.setPageId(p.getAppId() + mainView.getPageId());
        p.setCaption(appName);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        mainView.showForm(p);
    }
}
