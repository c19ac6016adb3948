/*
 * Answers cross-app calls in-process from handlers keyed cloud/app/service/method; an unregistered
 * key returns null.
 */
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the host's call of another app's service: a handler registered per
 * cloud/app/service/method gets the arguments; with none registered the call answers null.
 */
public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    static {
        register("fi", "bcm", "OpenFormService", "getFormShowParameter", kd.fi.bcm.mservice.OpenFormService::getFormShowParameter);
        register("fi", "bcm", "MultiFormService", "splitMultiFormParams", kd.fi.bcm.mservice.MultiFormService::splitMultiFormParams);
        register("epm", "emr", "ReportQueryMsService", "getOpenReportParameter", kd.epm.emr.mservice.ReportQueryMsService::getOpenReportParameter);
    }

    public static void register(String cloud, String app, String service, String method, Function<Object[], Object> handler) {
        HANDLERS.put(cloud + "/" + app + "/" + service + "/" + method, handler);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Function<Object[], Object> handler = HANDLERS.get(cloud + "/" + app + "/" + service + "/" + method);
        return handler == null ? null : handler.apply(args);
    }
}
