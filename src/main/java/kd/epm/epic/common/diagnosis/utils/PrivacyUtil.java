/*
 * Reads and writes consent records in epic_privacy_sign. Tenant records are matched by type and
 * current tenant; user records are also matched by current user. isAgreePrivacy reports whether
 * the user is an admin and both consent flags. autoAgreePrivacy records the user's consent only
 * when the tenant has signed. sign checks for an existing record before inserting one.
 */
package kd.epm.epic.common.diagnosis.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 隐私协议签署记录（epic_privacy_sign）：租户协议由管理员签署，用户协议由用户本人签署
 */
public class PrivacyUtil {
    private static final Log log = LogFactory.getLog(PrivacyUtil.class);
    private static final String ENTITY = "epic_privacy_sign";
    public static final String TENANT = "tenant";
    public static final String USER = "user";

    /**
     * 返回 error、isAdmin、adminAgree、userAgree 四个键
     */
    public static Map<String, Boolean> isAgreePrivacy() {
        // The capacity matches the four keys always present.
        Map<String, Boolean> result = new HashMap<>(4);
        result.put("error", Boolean.FALSE);
        try {
            result.put("isAdmin", PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId()));
            result.put("adminAgree", isSigned(TENANT));
            result.put("userAgree", isSigned(USER));
        } catch (RuntimeException e) {
            log.error("isAgreePrivacy", e);
            result.put("error", Boolean.TRUE);
            result.put("isAdmin", Boolean.FALSE);
            result.put("adminAgree", Boolean.FALSE);
            result.put("userAgree", Boolean.FALSE);
        }
        return result;
    }

    /**
     * 租户已签署时，记录当前用户同意
     */
    public static boolean autoAgreePrivacy() {
        try {
            // Without a tenant record nothing is written and false is returned.
            if (!isSigned(TENANT)) {
                return false;
            }
            // sign returns early when the user already has a record, so repeated calls add
            // nothing.
            sign(USER);
            return true;
        } catch (RuntimeException e) {
            log.error("autoAgreePrivacy", e);
            return false;
        }
    }

    public static boolean isSigned(String type) {
        return QueryServiceHelper.exists(ENTITY, filter(type).toArray());
    }

    public static void sign(String type) {
        if (isSigned(type)) {
            return;
        }
        RequestContext ctx = RequestContext.get();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("type", type);
        // The current user is stored even on tenant records, but the tenant filter ignores it, so
        // one admin's signature covers the whole tenant.
        record.set("tenant", ctx.getTenantCode());
        record.set("user", ctx.getCurrUserId());
        record.set("signtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static QFilter filter(String type) {
        RequestContext ctx = RequestContext.get();
        QFilter filter = new QFilter("type", "=", type).and(new QFilter("tenant", "=", ctx.getTenantCode()));
        // A tenant record is matched by type and tenant; a user record also needs the current user
        // id.
        return USER.equals(type) ? filter.and(new QFilter("user", "=", ctx.getCurrUserId())) : filter;
    }
}
