/*
 * Builds a FlowTask from a queue name and payload, leaving the JSON converter unset.
 */
package org.dorridex.util;

import org.dorridex.pojo.FlowTask;

public class EntityFull {

    public static FlowTask taskFull(String queueName, Object taskObj) {
        FlowTask flowTask = new FlowTask();
        flowTask.setQueueName(queueName);
        flowTask.setTaskObj(taskObj);
        return flowTask;
    }
}
