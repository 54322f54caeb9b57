/*
 * Integration tests of the single-node Redis connection on localhost:6379: batch writes, counts
 * and ordered reads, per-queue batch sizes from FieldFactory.config, JSON and custom-serialized
 * payloads, a non-default key serializer, and the buffered sendData path that writes the first
 * task at once and queues the rest for a background sender.
 */
package org.dorridex;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dorridex.datasource.impl.RedisConnectionImpl;
import org.dorridex.datasource.impl.redisfactory.RedisTemplateFactory;
import org.dorridex.pojo.FlowTask;
import org.dorridex.serializable.DefaultSerializable;
import org.dorridex.systemhandler.SystemManager;
import org.dorridex.util.FieldFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class RedisConnectionImplTest {

    private static final String QUEUE = "dorridex-test:single";

    private final RedisConnectionImpl connection = TestRedis.connect(6379, null);

    @AfterEach
    void deleteKeys() {
        // Removes the batch size one test sets so it cannot cap reads in another.
        FieldFactory.config.remove(QUEUE);
        TestRedis.delete(connection, QUEUE, QUEUE + ":json", QUEUE + ":java", QUEUE + ":buffered");
    }

    @Test
    void sendsCountsAndReadsTasksInOrder() throws Exception {
        connection.sendDataList(TestRedis.tasks(QUEUE, "a", "b", "c", "d"));
        assertEquals(4L, connection.size(QUEUE));

        // Reads take from the head in write order, so limit 2 returns a and b.
        List<Object> read = connection.getDataList(QUEUE, 2);
        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            FlowTask task = (FlowTask) read.get(i);
            assertEquals(QUEUE, task.getQueueName());
            assertEquals(Arrays.asList("a", "b").get(i), task.getTaskObj());
        }

        // A configured batch size of 1 wins over the limit of 10, so one task is read and one of
        // the four remains.
        FieldFactory.config.put(QUEUE, 1);
        assertEquals(1, connection.getDataList(QUEUE, 10).size());
        assertEquals(1L, connection.size(QUEUE));
        // A queue with no key reads as null, not as an empty list.
        assertNull(connection.getDataList(QUEUE + ":absent", 5));
    }

    @Test
    void storesJsonTextAndCustomSerializedPayloads() throws Exception {
        FlowTask json = (FlowTask) TestRedis.tasks(QUEUE + ":json", 42).get(0);
        // The converter builds JSON by concatenation, so payload 42 is stored as {"n":42} and read
        // back as that String.
        json.setJsonSerializable(obj -> "{\"n\":" + obj + "}");
        connection.sendDataList(Arrays.<Object>asList(json));
        assertEquals("{\"n\":42}", ((FlowTask) connection.getDataList(QUEUE + ":json", 1).get(0)).getTaskObj());

        JdkSerializationRedisSerializer jdk = new JdkSerializationRedisSerializer();
        // A second connection whose DefaultSerializable wraps Spring's JDK serializer, used for a
        // List payload that is not a String.
        RedisConnectionImpl javaConnection = TestRedis.connect(6379, new DefaultSerializable() {
            @Override
            public byte[] serialize(Object obj) {
                return jdk.serialize(obj);
            }

            @Override
            public Object deserialize(byte[] bytes) {
                return jdk.deserialize(bytes);
            }
        });
        javaConnection.sendDataList(TestRedis.tasks(QUEUE + ":java", Arrays.asList(1, 2)));
        // The list read back equals the one sent, so the bytes passed through both methods intact.
        assertEquals(Arrays.asList(1, 2), ((FlowTask) javaConnection.getDataList(QUEUE + ":java", 1).get(0)).getTaskObj());
    }

    @Test
    void writesAndReadsUnderTheKeySerializersKey() throws Exception {
        // Passes a JDK serializer under the "key" entry; size and reads must find the list under
        // the same serialized key the write used.
        RedisConnectionImpl jdkKeys = (RedisConnectionImpl) RedisTemplateFactory.getRedisTemplate(Collections.singletonList("localhost:6379"),
                Collections.<String, RedisSerializer<?>>singletonMap("key", new JdkSerializationRedisSerializer()), null, null).iterator().next();
        jdkKeys.sendDataList(TestRedis.tasks(QUEUE + ":jdk-key", "a"));
        assertEquals(1L, jdkKeys.size(QUEUE + ":jdk-key"));
        assertEquals("a", ((FlowTask) jdkKeys.getDataList(QUEUE + ":jdk-key", 1).get(0)).getTaskObj());
    }

    @Test
    void writesTheFirstTaskAtOnceAndBuffersTheRest() throws Exception {
        String queue = QUEUE + ":buffered";
        // The buffered sender writes through SystemManager.publicConnection, so it is pointed at
        // this connection.
        SystemManager.publicConnection = connection;
        List<Object> tasks = TestRedis.tasks(queue, "1", "2", "3", "4");
        // The first task is already in Redis when sendData returns.
        connection.sendData(tasks.get(0));
        assertEquals(1L, connection.size(queue));
        // The other three go to the local buffer and appear within the await window.
        for (Object task : tasks.subList(1, 4)) {
            connection.sendData(task);
        }
        TestRedis.await(() -> connection.size(queue) == 4);

        // An object that is not a FlowTask is refused with false and nothing is written.
        assertFalse(connection.sendData("not a task"));
        assertEquals(4L, connection.size(queue));

        // A batch that Redis refuses (here the key is not a list) is sent once the key is a list again.
        connection.getRedisTemplate().opsForValue().set(queue, "not a list");
        connection.sendData(tasks.get(0));
        // The buffer empties even though the write failed, so the task must be held elsewhere
        // until it can be sent.
        TestRedis.await(() -> FieldFactory.localCachePush.get(queue).isEmpty());
        // Lets at least one write attempt meet the String key before it is deleted.
        Thread.sleep(500);
        TestRedis.delete(connection, queue);
        // After deletion the held task arrives, making the size exactly 1.
        TestRedis.await(() -> connection.size(queue) == 1);
    }
}
