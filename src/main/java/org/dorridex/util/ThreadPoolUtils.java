/*
 * Builds a thread pool from a core size alone.
 */
package org.dorridex.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {

    /**
     * 无界队列；最大线程数不设上限，调用方可以随时调大核心线程数
     */
    public ThreadPoolExecutor getDefaultThreadPool(int corePoolSize) {
        // The unbounded queue accepts every task, so no thread beyond corePoolSize is started on
        // its own; threads above a later-lowered core size end after 60 idle seconds.
        return new ThreadPoolExecutor(corePoolSize, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
