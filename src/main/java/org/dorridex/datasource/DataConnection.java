/*
 * Contract for a queue store: write tasks singly or in batches, read one or a bounded list by
 * queue name, and report queue length.
 */
package org.dorridex.datasource;

import java.util.List;

/**
 * 数据源连接：发送、读取任务与队列长度
 */
public interface DataConnection {

    boolean sendData(Object data) throws Exception;

    Object getData(String queueName) throws Exception;

    List<Object> getDataList(String queueName, int limit) throws Exception;

    Long size(String queueName);

    boolean sendDataList(List<Object> dataList);
}
