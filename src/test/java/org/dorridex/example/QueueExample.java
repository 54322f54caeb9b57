/*
 * Runnable demo: connects to the Redis nodes given as arguments, writes three tasks to example:a
 * in one batch and three to example:b singly, reads two back, then starts a Manager merging both
 * queues into example:merged and drains it. SystemManager.publicConnection is set first because
 * single sends and merge writes go through it.
 */
package org.dorridex.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorridex.datasource.DataConnection;
import org.dorridex.datasource.impl.MutilRedisConnectionImpl;
import org.dorridex.datasource.impl.multi.manager.Manager;
import org.dorridex.pojo.FlowTask;
import org.dorridex.systemhandler.SystemManager;
import org.dorridex.util.EntityFull;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 示例：按参数中的地址（host:port[:password]）连接 Redis，发送、读取任务，再合并两个队列
 */
public class QueueExample {

    public static void main(String[] args) throws Exception {
        DataConnection connection = new MutilRedisConnectionImpl(Arrays.asList(args), new JedisPoolConfig());
        SystemManager.publicConnection = connection;

        List<Object> batch = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            batch.add(EntityFull.taskFull("example:a", "batch-" + i));
        }
        connection.sendDataList(batch);
        for (int i = 0; i < 3; i++) {
            connection.sendData(EntityFull.taskFull("example:b", "single-" + i));
        }
        // Gives the buffered single sends time to reach Redis before sizes are printed.
        Thread.sleep(2000);
        System.out.println("example:a size " + connection.size("example:a") + ", example:b size " + connection.size("example:b"));

        // Reading removes the tasks, so example:a keeps one of its three for the merge.
        List<Object> tasks = connection.getDataList("example:a", 2);
        for (Object task : tasks) {
            FlowTask flowTask = (FlowTask) task;
            System.out.println("read " + flowTask.getQueueName() + ": " + flowTask.getTaskObj());
        }

        new Manager(connection, "example:merged", 2).manager();
        Manager.watchQueue(Arrays.asList("example:a", "example:b"));
        // Gives the Manager time to move the one task left in example:a and the three in
        // example:b.
        Thread.sleep(3000);
        for (String queue : Arrays.asList("example:a", "example:b", "example:merged")) {
            System.out.println(queue + " size " + connection.size(queue));
        }
        // 读空合并队列，下次运行从零开始
        int merged = 0;
        List<Object> read;
        // Loops until a read returns null, summing each batch's size; the limit of 0 is passed as
        // is.
        while ((read = connection.getDataList("example:merged", 0)) != null) {
            merged += read.size();
        }
        System.out.println("read back " + merged + " merged tasks");
        // Ends the JVM even if sender or Manager threads are still running.
        System.exit(0);
    }
}
