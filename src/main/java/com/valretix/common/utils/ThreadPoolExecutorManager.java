package com.valretix.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the SDK's shared worker pools: one for video/image downloads and one for general work.
 */
public class ThreadPoolExecutorManager {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int VIDEO_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT, 4));
    private static final int GENERAL_POOL_SIZE = Math.max(2, CPU_COUNT + 1);
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private static volatile ThreadPoolExecutorManager sInstance;

    private final ThreadPoolExecutor mVideoExecutor;
    private final ThreadPoolExecutor mGeneralExecutor;

    private ThreadPoolExecutorManager() {
        mVideoExecutor = newPool(VIDEO_POOL_SIZE, "valretix-video-");
        mGeneralExecutor = newPool(GENERAL_POOL_SIZE, "valretix-general-");
    }

    public static ThreadPoolExecutorManager getInstance() {
        if (sInstance == null) {
            synchronized (ThreadPoolExecutorManager.class) {
                if (sInstance == null) {
                    sInstance = new ThreadPoolExecutorManager();
                }
            }
        }
        return sInstance;
    }

    private static ThreadPoolExecutor newPool(int size, final String prefix) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, prefix + mCount.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public ExecutorService getVideoExecutor() {
        return mVideoExecutor;
    }

    public ExecutorService getGeneralExecutor() {
        return mGeneralExecutor;
    }
}
