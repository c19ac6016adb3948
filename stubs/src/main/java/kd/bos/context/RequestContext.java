package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

/**
 * Stand-in for the host's request context: current user, org, tenant and language. The defaults
 * are a user row in {@code bos_user} and an org row in {@code bos_org} in the store; a driver may
 * set other values, and a worker thread may carry a context with {@link #set(RequestContext)}.
 */
public class RequestContext {
    private static volatile RequestContext current = createDefault();
    private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<>();

    private long currUserId;
    private String userName;
    private long orgId;
    private String tenantId = "epic";
    private String tenantCode = "epic";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext rc = LOCAL.get();
        return rc != null ? rc : current;
    }

    public static void set(RequestContext rc) {
        LOCAL.set(rc);
    }

    public static RequestContext copy(RequestContext rc) {
        RequestContext c = new RequestContext();
        c.currUserId = rc.currUserId;
        c.userName = rc.userName;
        c.orgId = rc.orgId;
        c.tenantId = rc.tenantId;
        c.tenantCode = rc.tenantCode;
        c.lang = rc.lang;
        return c;
    }

    /** Back to the defaults: a fresh user and org row in the (emptied) store. */
    public static void reset() {
        LOCAL.remove();
        current = createDefault();
    }

    private static RequestContext createDefault() {
        RequestContext rc = new RequestContext();
        DynamicObject user = new DynamicObject(new DynamicObjectType("bos_user"));
        user.set("number", "admin");
        user.set("name", "admin");
        user.set("picturefield", "");
        user.set("isadmin", Boolean.TRUE);
        rc.currUserId = Store.save("bos_user", user).getLong("id");
        rc.userName = "admin";
        DynamicObject org = new DynamicObject(new DynamicObjectType("bos_org"));
        org.set("number", "root");
        org.set("name", "默认组织");
        rc.orgId = Store.save("bos_org", org).getLong("id");
        return rc;
    }

    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
    public String getUserName() { return userName; }
    public long getOrgId() { return orgId; }
    public String getTenantId() { return tenantId; }
    public String getTenantCode() { return tenantCode; }
    public Lang getLang() { return lang; }

    /** The user's language. */
    public enum Lang {
        zh_CN("zh-CN");

        private final String langTag;

        Lang(String langTag) {
            this.langTag = langTag;
        }

        public String getLangTag() { return langTag; }
    }
}
