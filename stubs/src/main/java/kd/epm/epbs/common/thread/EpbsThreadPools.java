package kd.epm.epbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

/** Stand-in for the base library's thread pools: runs the task on a pool thread that carries the caller's RequestContext. */
public class EpbsThreadPools {
    private static final ExecutorService COMMON = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "epbs-common");
        t.setDaemon(true);
        return t;
    });

    public static void commonExecute(Runnable task) {
        RequestContext rc = RequestContext.copy(RequestContext.get());
        COMMON.execute(() -> {
            RequestContext.set(rc);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
