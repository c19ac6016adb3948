package kd.epm.epbs.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.stub.Layouts;
import kd.bos.stub.Store;

/** Stand-in for the base library's upgrade service: runs each upgrade key once per app, recorded in epbs_upgraderecord. */
public class UpgradeServiceHelper {
    private static final Log log = LogFactory.getLog(UpgradeServiceHelper.class);
    private static final String ENTITY = "epbs_upgraderecord";

    public static synchronized void batchExcuteUpgradeByAppHome(String appId, List<String> keys) {
        for (String key : keys) {
            boolean done = Store.all(ENTITY).stream()
                    .anyMatch(r -> key.equals(r.getString("key")) && String.valueOf(appId).equals(r.getString("appid")));
            if (!done) {
                log.info("upgrade " + key + " of app " + appId);
                DynamicObject record = new DynamicObject(Layouts.entityType(ENTITY));
                record.set("appid", String.valueOf(appId));
                record.set("key", key);
                record.set("time", TimeServiceHelper.now());
                Store.save(ENTITY, record);
            }
        }
    }
}
