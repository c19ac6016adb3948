package kd.bos.servicehelper.portal;

/** Host stand-in: the portal's forms; the new portal's main form id. */
public class PortalMainFormServiceHelper {
    public static final String NEW_PORTAL_FORM = "portal_main_new";

    public static String getNewPortalForm() {
        return NEW_PORTAL_FORM;
    }
}
