/*
 * Integration test against Redis on localhost:6379 that a Manager moves tasks from watched queues
 * into one send queue, including a queue added after start, and that tasks read while the send
 * queue cannot be written still reach it later.
 */
package org.dorridex;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

import org.dorridex.datasource.impl.RedisConnectionImpl;
import org.dorridex.datasource.impl.multi.manager.Manager;
import org.dorridex.systemhandler.SystemManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ManagerTest {

    private static final String SEND_QUEUE = "dorridex-test:merged";
    private static final String WATCHED = "dorridex-test:watched";
    private static final String WATCHED_LATER = "dorridex-test:watched-later";

    private final RedisConnectionImpl connection = TestRedis.connect(6379, null);

    @AfterEach
    void deleteKeys() {
        TestRedis.delete(connection, SEND_QUEUE, WATCHED, WATCHED_LATER);
    }

    @Test
    void movesEveryTaskOfTheWatchedQueuesIntoTheSendQueue() throws Exception {
        // Points the shared connection at the test server for code that writes through
        // SystemManager.
        SystemManager.publicConnection = connection;
        connection.sendDataList(TestRedis.tasks(WATCHED, "a", "b", "c"));
        connection.sendDataList(TestRedis.tasks(WATCHED_LATER, "d", "e"));

        // Starts watching only WATCHED; WATCHED_LATER joins through the static watchQueue, so the
        // 3 + 2 tasks should all end in SEND_QUEUE.
        new Manager(connection, new CopyOnWriteArraySet<>(Collections.singleton(WATCHED)), SEND_QUEUE, 2).manager();
        Manager.watchQueue(WATCHED_LATER);

        TestRedis.await(() -> connection.size(SEND_QUEUE) == 5 && connection.size(WATCHED) == 0 && connection.size(WATCHED_LATER) == 0);

        // Tasks read while Redis refuses the send queue (here it is not a list) reach it once it is a list again.
        TestRedis.delete(connection, SEND_QUEUE);
        connection.getRedisTemplate().opsForValue().set(SEND_QUEUE, "not a list");
        connection.sendDataList(TestRedis.tasks(WATCHED, "f", "g"));
        // WATCHED empties even though writes to the send queue fail, so the two tasks must be held
        // elsewhere.
        TestRedis.await(() -> connection.size(WATCHED) == 0);
        // Lets at least one write attempt meet the String key before it is removed.
        Thread.sleep(500);
        TestRedis.delete(connection, SEND_QUEUE);
        // Both held tasks arrive once the key is gone, giving exactly 2.
        TestRedis.await(() -> connection.size(SEND_QUEUE) == 2);
    }
}
