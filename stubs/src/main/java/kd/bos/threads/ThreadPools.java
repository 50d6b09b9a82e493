// Stand-in for the platform's thread pools: work runs on a shared pool with a copy of the caller's RequestContext.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    private static final AtomicInteger COUNT = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pool-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.copyAndSet(ctx);
            String threadName = Thread.currentThread().getName();
            Thread.currentThread().setName(threadName + '-' + name);
            try {
                task.run();
            } catch (Throwable t) {
                logger.error(name + " failed", t);
            } finally {
                Thread.currentThread().setName(threadName);
                RequestContext.clear();
            }
        });
    }
}
