package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Stand-in for the base library's download check: the URL when the user has the permission item, else a KDBizException. */
public class DownFileUtil {
    public static String authorizedDownLoadFileUrl(String url, long dimId, String appId, String entity, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.checkPermission(userId, "DIM_NULL", dimId, appId, entity, permItem) == 0) {
            throw new KDBizException(ResManager.loadKDString("没有下载权限。", "DownFileUtil_0", "epm-epbs-common"));
        }
        return url;
    }
}
