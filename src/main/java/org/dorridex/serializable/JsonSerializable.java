package org.dorridex.serializable;

/**
 * 把任务内容转成 JSON 文本，由调用方设置在 FlowTask 上
 */
public interface JsonSerializable {

    /**
     * Write side only: the tests read the text back as a String, not as the original object.
     */
    String objectToJson(Object obj);
}
