/* Stand-in for the host platform: makes named thread pools. */
package kd.bos.threads;

public class ThreadPools {

    /**
     * A pool running at most max(coreSize, maxSize, 1) tasks at once; further tasks wait in a
     * queue. Idle threads end after a minute.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name, Math.max(1, Math.max(coreSize, maxSize)));
    }
}
