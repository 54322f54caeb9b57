/*
 * Integration test over two local Redis servers, 6379 and 6380, that the multi-node connection
 * writes one batch to a single node while size and reads cover all nodes.
 */
package org.dorridex;

import java.util.Arrays;

import org.dorridex.datasource.impl.MutilRedisConnectionImpl;
import org.dorridex.datasource.impl.RedisConnectionImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPoolConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MutilRedisConnectionImplTest {

    private static final String QUEUE = "dorridex-test:multi";

    private final RedisConnectionImpl node6379 = TestRedis.connect(6379, null);
    private final RedisConnectionImpl node6380 = TestRedis.connect(6380, null);
    private final MutilRedisConnectionImpl nodes = new MutilRedisConnectionImpl(Arrays.asList("localhost:6379", "localhost:6380"), new JedisPoolConfig());

    @AfterEach
    void deleteKeys() {
        TestRedis.delete(node6379, QUEUE);
        TestRedis.delete(node6380, QUEUE);
    }

    @Test
    void sendsABatchToOneNodeAndCountsAndReadsAcrossAll() throws Exception {
        nodes.sendDataList(TestRedis.tasks(QUEUE, "a", "b", "c"));
        long on6379 = node6379.size(QUEUE);
        assertEquals(3L, on6379 + node6380.size(QUEUE));
        // A product of zero means one node received nothing, so the batch was not split; the next
        // line then adds one task to that empty node so the queue spans both.
        assertEquals(0L, on6379 * node6380.size(QUEUE));

        (on6379 == 0 ? node6379 : node6380).sendDataList(TestRedis.tasks(QUEUE, "d"));
        // Size sums both nodes: 3 + 1.
        assertEquals(4L, nodes.size(QUEUE));
        // One read with limit 10 drains all four from both nodes; the next finds nothing and
        // returns null rather than an empty list.
        assertEquals(4, nodes.getDataList(QUEUE, 10).size());
        assertNull(nodes.getDataList(QUEUE, 10));
    }
}
