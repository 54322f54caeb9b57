/*
 * Subclasses turn a queue name and a data connection into a Runnable task for that queue.
 */
package org.dorridex.callback;

import org.dorridex.datasource.DataConnection;

/**
 * 为一个队列生成发送任务
 */
public abstract class ExternalProcessor {

    public abstract Runnable execute(String queueName, DataConnection dataConnection);
}
