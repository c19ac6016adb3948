package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the base library's real-time job: runs the named task in-process with the custom
 * params and context, then hands the caller's close callback {"taskend":"true", code, message, data}.
 */
public class RealTimeJobBuilder {
    private static final Log log = LogFactory.getLog(RealTimeJobBuilder.class);
    private final Map<String, Object> customParams = new HashMap<>();
    private String taskClassName;
    private String jobTitle;
    private Object context;

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
        return this;
    }

    public RealTimeJobBuilder setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        return this;
    }

    public RealTimeJobBuilder setContext(Object context) {
        this.context = context;
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        customParams.put(key, value);
        return this;
    }

    /** Runs the task, then calls the plug-in's closedCallBack with the callback's action id and the result map. */
    public void showForm(AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        JobResult result = run();
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskend", "true");
        returnData.put("code", result.getCode());
        returnData.put("message", result.getMessage());
        returnData.put("data", result.getData());
        plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), closeCallBack.getActionId(), returnData));
    }

    private JobResult run() {
        try {
            RealTimeJobTask task = (RealTimeJobTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.init(customParams, context);
            JobResult result = task.execute();
            return result == null ? JobResult.success(null) : result;
        } catch (Exception e) {
            log.error(jobTitle + ": " + e);
            return JobResult.fail(e.getMessage());
        }
    }

    public static JobResult getJobResult(Map<String, Object> returnData) {
        Object code = returnData.get("code");
        Object message = returnData.get("message");
        return new JobResult(code == null ? null : code.toString(), message == null ? null : message.toString(),
                returnData.get("data"));
    }
}
