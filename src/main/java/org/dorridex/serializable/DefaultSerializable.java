/*
 * Caller-supplied pair turning non-String payloads into bytes and back.
 */
package org.dorridex.serializable;

/**
 * 非 String 任务内容的序列化方式，由调用方传入
 */
public interface DefaultSerializable {

    byte[] serialize(Object obj);

    Object deserialize(byte[] bytes);
}
