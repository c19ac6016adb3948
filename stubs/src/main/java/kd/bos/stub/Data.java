package kd.bos.stub;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Host stand-in: a fresh start of the data side (store, request context, permissions, app caches). */
public final class Data {
    private Data() {
    }

    /** Empties the store, then puts the default user and org back; drops revocations and app caches. */
    public static void reset() {
        Store.clear();
        RequestContext.reset();
        PermissionServiceHelper.reset();
        AppCache.reset();
    }
}
