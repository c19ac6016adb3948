/*
 * Resets the host, opens epic_apphome, clicks floatmenuitemap and prints the views' notifications
 * and the shown form's parameters, then clicks again and prints whether the shown view closed.
 */
package kd.bos.stub;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.base.BaseView;

/**
 * Host stand-in: the start. Plays the host: opens the app home form, clicks the hub menu item
 * {@code floatmenuitemap} and prints what the views show.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Host.reset();
        BaseView home = Host.open("epic_apphome");
        System.out.println("opened " + home.getFormId() + " (app " + home.getFormShowParameter().getAppId()
                + "), hub menu visible: " + home.isVisible("floatmenuap"));
        home.clickItem("floatmenuitemap");
        print(home);
        FormShowParameter p = home.lastShownParameter();
        System.out.println("shown " + p.getFormId() + " as " + p.getOpenStyle().getShowType() + ", height "
                + p.getOpenStyle().getInlineStyleCss().getHeight() + ", page " + home.getPageCache().get("siderPage"));
        BaseView sider = home.lastShownView();
        if (sider != null) {
            print(sider);
            IFrame iframe = sider.getControl("iframeap");
            System.out.println("  agent page loaded in iframeap: " + (iframe != null && iframe.getSrc() != null)
                    + ", messages posted: " + (iframe == null ? 0 : iframe.getMessages().size()));
        }
        home.clickItem("floatmenuitemap");
        System.out.println("clicked again: sider closed " + (sider != null && sider.isClosed())
                + ", cached page " + home.getPageCache().get("siderPage"));
    }

    private static void print(BaseView view) {
        System.out.println("view " + view.getFormId() + ":");
        for (String[] n : view.notifications()) {
            System.out.println("  " + n[0] + ": " + n[1]);
        }
    }
}
