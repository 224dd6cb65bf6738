/*
 * The synchronized getter keeps two concurrent first calls from each building a pool; nothing here
 * shuts the pool down.
 */
package com.aliyun.da.render.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用的缓存线程池, 首次使用时创建
 */
public class AdRequestManager {
    private static ExecutorService executor = null;

    public synchronized static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }

        return executor;
    }
}
