package com.bravitor.common.util.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 共享线程池，用于异步执行网络请求等后台任务。
 */
public class ThreadLoopUtils {

    private ThreadLoopUtils() {
    }

    /**
     * The one shared pool. Threads are created on demand, named "yd-pool-N", and end after 60
     * seconds idle. They are daemon threads, so they never keep the process alive.
     */
    public static ExecutorService poolExecutor() {
        return PoolHolder.POOL;
    }

    private static final class PoolHolder {
        private static final AtomicInteger COUNT = new AtomicInteger();
        private static final ExecutorService POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "yd-pool-" + COUNT.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
