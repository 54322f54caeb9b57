/*
 * Mutable task record carrying its queue name, its payload and an optional JSON converter;
 * HandClient.sendDataBatch overwrites the queue name, and the tests expect a payload with a
 * converter set to read back as its JSON text.
 */
package org.dorridex.pojo;

import org.dorridex.serializable.JsonSerializable;

/**
 * 任务：所属队列与任务内容
 */
public class FlowTask {

    private String queueName;

    private Object taskObj;

    private JsonSerializable jsonSerializable;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Object getTaskObj() {
        return taskObj;
    }

    public void setTaskObj(Object taskObj) {
        this.taskObj = taskObj;
    }

    public JsonSerializable getJsonSerializable() {
        return jsonSerializable;
    }

    public void setJsonSerializable(JsonSerializable jsonSerializable) {
        this.jsonSerializable = jsonSerializable;
    }
}
