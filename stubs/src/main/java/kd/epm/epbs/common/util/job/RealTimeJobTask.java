package kd.epm.epbs.common.util.job;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the base library's real-time job task: RealTimeJobBuilder runs a subclass in-process. */
public abstract class RealTimeJobTask {
    private Map<String, Object> customParams = new HashMap<>();
    private Object jobContext;

    void init(Map<String, Object> customParams, Object jobContext) {
        this.customParams = customParams;
        this.jobContext = jobContext;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** The object the caller gave with setContext, or null. */
    public Object getJobContext() {
        return jobContext;
    }

    /** Runs the job; a thrown exception becomes a failed result with its message. */
    public abstract JobResult execute();
}
