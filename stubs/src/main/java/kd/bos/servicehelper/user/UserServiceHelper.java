package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's user service over the users in the store ({@code bos_user}). */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The avatar path ({@code picturefield}) of each known user. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean original) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = Store.get("bos_user", id);
            if (user != null) {
                paths.put(id, user.getString("picturefield"));
            }
        }
        return paths;
    }
}
