package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's permission service: every permission is granted unless a driver revoked it. */
public class PermissionServiceHelper {
    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();

    /** 1 = granted, 0 = denied (the user's permissions on the entity were revoked). */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entity, String permItemId) {
        return REVOKED.contains(userId + "/" + entity) ? 0 : 1;
    }

    /** Whether the user's row in {@code bos_user} is marked {@code isadmin}. */
    public static boolean isAdminUser(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    /** Takes the user's permissions on the entity away (for a test). */
    public static void revoke(long userId, String entity) {
        REVOKED.add(userId + "/" + entity);
    }

    public static void reset() {
        REVOKED.clear();
    }
}
