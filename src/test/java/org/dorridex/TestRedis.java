/*
 * Test helpers that open a single-node connection to local Redis, build task lists, delete keys
 * and poll a condition with a timeout.
 */
package org.dorridex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dorridex.datasource.impl.RedisConnectionImpl;
import org.dorridex.datasource.impl.redisfactory.RedisTemplateFactory;
import org.dorridex.serializable.DefaultSerializable;
import org.dorridex.util.EntityFull;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 测试用：连接本机 Redis、生成任务、删除测试键、限时等待
 */
final class TestRedis {

    static RedisConnectionImpl connect(int port, DefaultSerializable defaultSerializable) {
        // One address gives one connection, taken as the first element of the returned collection;
        // both null arguments are passed through as given.
        return (RedisConnectionImpl) RedisTemplateFactory.getRedisTemplate(Collections.singletonList("localhost:" + port), null, defaultSerializable, null).iterator().next();
    }

    static List<Object> tasks(String queueName, Object... payloads) {
        List<Object> tasks = new ArrayList<>();
        for (Object payload : payloads) {
            // Each payload becomes one task in argument order, with no JSON converter.
            tasks.add(EntityFull.taskFull(queueName, payload));
        }
        return tasks;
    }

    static void delete(RedisConnectionImpl connection, String... keys) {
        connection.getRedisTemplate().delete(Arrays.asList(keys));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 10 s; the final check runs once more after the deadline, so
        // a condition that turns true at the last moment still passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
