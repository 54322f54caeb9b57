/*
 * Process-wide registries keyed by queue name: per-queue batch sizes and per-queue in-memory
 * buffers of pending sends, both concurrent maps.
 */
package org.dorridex.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class FieldFactory {

    /**
     * 队列名 -> 批量大小（Integer）
     */
    public static final ConcurrentHashMap<String, Object> config = new ConcurrentHashMap<>();

    /**
     * 队列名 -> 待发送的本地缓冲
     */
    public static final ConcurrentHashMap<String, LinkedBlockingQueue<Object>> localCachePush = new ConcurrentHashMap<>();
}
