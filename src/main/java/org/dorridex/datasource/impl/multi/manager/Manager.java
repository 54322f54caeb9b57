/*
 * Starts worker tasks that each wrap one shared MultiService, by default a DefaultMultiServiceImpl
 * built over this manager's queue set. It also offers static hooks for adding watched queues and
 * raising the pool size. manager() must run first, because it stores this instance in the static
 * field those hooks read. watchQueue waits for that field, but addPoolSize reads it directly.
 * Names added through watchQueue go into the same CopyOnWriteArraySet the default service
 * iterates, so running workers pick them up.
 */
package org.dorridex.datasource.impl.multi.manager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadPoolExecutor;

import org.dorridex.datasource.DataConnection;
import org.dorridex.datasource.impl.multi.MultiService;
import org.dorridex.datasource.impl.multi.exec.MultiExecService;
import org.dorridex.datasource.impl.multi.impl.DefaultMultiServiceImpl;
import org.dorridex.util.ThreadPoolUtils;

public class Manager {
    private DataConnection dataConnection;
    /**
     * Constructors without a queueList start from this empty set. CopyOnWriteArraySet lets workers
     * iterate while names are added, and it ignores duplicate names.
     */
    private volatile CopyOnWriteArraySet<String> queueList = new CopyOnWriteArraySet<>();
    private String sendQueue;
    private int permits;
    private MultiService multiService;
    /**
     * Used by the constructors that take no threadSize, so those start ten workers.
     */
    private int threadSize = 10;
    private static Manager manager;
    private ThreadPoolExecutor defaultThreadPool;

    public Manager(DataConnection dataConnection, String sendQueue, int threadSize,int permits) {
        this.dataConnection = dataConnection;
        this.sendQueue = sendQueue;
        this.threadSize = threadSize;
        this.permits = permits;
    }
    /**
     * permits stays 0 here, so the default service never calls blockPointCas.
     */
    public Manager(DataConnection dataConnection, String sendQueue, int threadSize) {
        this.dataConnection = dataConnection;
        this.sendQueue = sendQueue;
        this.threadSize = threadSize;
    }

    public Manager(DataConnection dataConnection, CopyOnWriteArraySet<String> queueList, String sendQueue) {
        this.dataConnection = dataConnection;
        this.queueList = queueList;
        this.sendQueue = sendQueue;
    }
    public Manager(DataConnection dataConnection, CopyOnWriteArraySet<String> queueList, String sendQueue, MultiService multiService) {
        this.dataConnection = dataConnection;
        this.queueList = queueList;
        this.sendQueue = sendQueue;
        this.multiService = multiService;
    }

    public Manager(DataConnection dataConnection, CopyOnWriteArraySet<String> queueList, String sendQueue, MultiService multiService, int threadSize) {
        this.dataConnection = dataConnection;
        this.queueList = queueList;
        this.sendQueue = sendQueue;
        this.multiService = multiService;
        this.threadSize = threadSize;
    }
    public Manager(DataConnection dataConnection, CopyOnWriteArraySet<String> queueList, String sendQueue, int threadSize) {
        this.dataConnection = dataConnection;
        this.queueList = queueList;
        this.sendQueue = sendQueue;
        this.threadSize = threadSize;
    }

    /**
     * Calling this on a second instance replaces the static manager, so later watchQueue and
     * addPoolSize calls act on the newest one.
     */
    public void manager() throws Exception {
        manager=this;
        defaultThreadPool = new ThreadPoolUtils().getDefaultThreadPool(2);
        // A supplied MultiService is used as given, and queueList and permits then do not reach
        // it.
        if(multiService==null){
            multiService = new DefaultMultiServiceImpl(queueList, sendQueue, dataConnection,permits);
        }
        // The core size is raised by one before each execute. If the pool starts at core size c,
        // ten workers leave it at c+10.
        for (int i = 0; i < threadSize; i++) {
            int poolSize = defaultThreadPool.getCorePoolSize();
            defaultThreadPool.setCorePoolSize(++poolSize);
            defaultThreadPool.execute(new MultiExecService(multiService));
        }
    }


    public static void watchQueue(String queueName){
        watchQueue(Collections.singletonList(queueName));
    }
    public static void watchQueue(List<String> queueName){
        // Blocks the caller, polling once a second, until manager() has run. An
        // InterruptedException is printed and the loop keeps waiting.
        while(manager==null){
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        manager.queueList.addAll(queueName);
    }

    /**
     * Adds size to the core size of the last started manager's pool. manager() must have run
     * first, or the field is null.
     */
    public static void addPoolSize(int size){
        ThreadPoolExecutor defaultThreadPool = manager.defaultThreadPool;
        int poolSize = defaultThreadPool.getCorePoolSize();
        defaultThreadPool.setCorePoolSize(poolSize+size);
    }

}
