/*
 * Stand-in for the host platform: a named pool around an ExecutorService. Each task runs with the
 * RequestContext of the thread that submitted it. close() takes no new tasks but lets the
 * submitted ones finish. Its threads are daemon threads.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {

    private static final Log LOG = LogFactory.getLog(ThreadPool.class);

    private final String name;
    private final ThreadPoolExecutor executor;

    ThreadPool(String name, int threads) {
        this.name = name;
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get();
        return executor.submit(() -> {
            RequestContext.set(rc);
            try {
                return task.call();
            } catch (Throwable e) {
                LOG.error("task of pool " + name + " failed", e);
                throw e;
            } finally {
                RequestContext.set(null);
            }
        });
    }

    public void close() {
        executor.shutdown();
    }
}
