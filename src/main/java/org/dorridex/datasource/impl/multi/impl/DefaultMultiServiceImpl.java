/*
 * Moves data from a set of source queues to one send queue, one pass per mapFunction call: each
 * queue's list from the DataConnection goes to HandClient.ts(sendQueueName).sendDataBatch. The
 * send is retried until it stops throwing DataAccessException. The queue set is held by reference,
 * so names its creator adds later are read on the next pass. A pass that found no data ends with a
 * one-second sleep.
 */
package org.dorridex.datasource.impl.multi.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.dorridex.datasource.DataConnection;
import org.dorridex.datasource.impl.multi.MultiService;
import org.dorridex.hand.HandClient;
import org.springframework.dao.DataAccessException;

public class DefaultMultiServiceImpl implements MultiService {
    private CopyOnWriteArraySet<String> queueMerge;
    private int permits;
    private String sendQueueName;
    private DataConnection connection;

    public DefaultMultiServiceImpl(CopyOnWriteArraySet<String> queueMerge, String sendQueueName, DataConnection connection, int permits) {
        this.permits = permits;
        this.queueMerge = queueMerge;
        this.sendQueueName = sendQueueName;
        this.connection = connection;
    }

    @Override
    public void mapFunction() throws Exception {
        // A null set becomes empty, so the loop is skipped and the call only sleeps.
        if (queueMerge==null){
            queueMerge = new CopyOnWriteArraySet<>();
        }
        boolean hasData = false;
        for(String queueName: queueMerge){
            List<Object> dataList = connection.getDataList(queueName, 500);
            if (dataList==null){
                continue;
            }
            // A permit count of 0 skips blockPointCas, so batches are sent without that call.
            if(permits!=0){
                HandClient.blockPointCas(sendQueueName,permits);
            }
            hasData=true;
            // The tasks are already popped, so a batch that Redis refuses is sent again a second later.
            while (true){
                try {
                    HandClient.ts(sendQueueName).sendDataBatch(dataList);
                    break;
                } catch (DataAccessException e) {
                    e.printStackTrace();
                    HandClient.sleep(1,1000);
                }
            }
        }
        // hasData stays false when every queue returned null, which keeps an empty pass from
        // spinning at full speed.
        if(!hasData){
            Thread.sleep(1000);
        }
    }
}
