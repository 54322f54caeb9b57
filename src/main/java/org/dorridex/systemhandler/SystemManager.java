/*
 * Holds one process-wide connection in a mutable static field.
 */
package org.dorridex.systemhandler;

import org.dorridex.datasource.DataConnection;

public class SystemManager {

    /**
     * 发送线程与队列合并写入所用的连接，由调用方设置
     */
    public static DataConnection publicConnection;
}
