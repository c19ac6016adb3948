package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's app metadata cache: the apps the code opens or checks, by id or number. */
public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new HashMap<>();

    static {
        String[][] apps = {{"epic", "智能分析"}, {"epbs", "基础服务"}, {"emr", "报表"}, {"cm", "合并"},
            {"bgmd", "预算模型"}, {"bg", "预算"}, {"bcm", "合并报表"}};
        for (String[] app : apps) {
            APPS.put(app[0], new AppInfo(app[0], app[1]));
        }
    }

    public static AppInfo getAppInfo(String appId) {
        return appId == null ? null : APPS.get(appId);
    }
}
