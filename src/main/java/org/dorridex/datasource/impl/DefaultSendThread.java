/*
 * Drains one named in-process queue on its own thread and pushes what it takes to a DataConnection
 * in batches, looping forever. RedisConnectionImpl puts the queue into FieldFactory.localCachePush
 * before it submits this runnable, so the lookup in run finds it. The no-arg constructor lets the
 * class be built by reflection, and execute then returns the configured instance.
 */
package org.dorridex.datasource.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.dorridex.callback.ExternalProcessor;
import org.dorridex.datasource.DataConnection;
import org.dorridex.hand.HandClient;
import org.dorridex.util.FieldFactory;
import org.springframework.dao.DataAccessException;

/**
 * 默认的执行发送任务类
 */
public class DefaultSendThread extends ExternalProcessor implements Runnable {

    private String queueName;

    private DataConnection dataConnection;

    public DefaultSendThread(String queueName,DataConnection dataConnection) {
        this.queueName = queueName;
        this.dataConnection = dataConnection;
    }
    public DefaultSendThread() {
    }


    @Override
    public void run() {

        // Batch size is read from FieldFactory.config under the queue name. A missing, non-Integer
        // or non-positive value keeps 1000, and a value of 500 gives batches of at most 500.
        int pipSize = 1000;
        Object pipelineSize = FieldFactory.config.get(queueName);
        if(pipelineSize != null && pipelineSize instanceof Integer){
            int pipline = (int) pipelineSize;
            if(pipline > 0){
                pipSize = pipline;
            }
        }

        final LinkedBlockingQueue<Object> linkedBlockingQueue = FieldFactory.localCachePush.get(queueName);
        while (true){
            // Any exception other than DataAccessException abandons the rest of this drain's
            // batches. It is only printed, and the loop carries on with the next drain.
            try {
                List<Object> list = new ArrayList<Object>(pipSize);
                // drainTo takes at most pipSize items without blocking. When it takes nothing, the
                // thread waits and polls again instead of spinning.
                linkedBlockingQueue.drainTo(list,pipSize);
                if(list.size() == 0){
                    HandClient.sleep(1,1000);
                    continue;
                }
                List<List<Object>> lists = HandClient.splitList(list, pipSize);
                for(List<Object> objectList : lists){
                    // A batch that Redis refuses is sent again a second later, so it is not lost.
                    while (true){
                        try {
                            dataConnection.sendDataList(objectList);
                            break;
                        } catch (DataAccessException e) {
                            e.printStackTrace();
                            HandClient.sleep(1,1000);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Runnable execute(String queueName, DataConnection dataConnection) {
        return new DefaultSendThread(queueName,dataConnection);
    }
}
