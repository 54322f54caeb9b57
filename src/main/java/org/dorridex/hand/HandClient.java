/*
 * Helpers bound to one queue name, plus static utilities. ts creates an instance whose
 * sendDataBatch stamps that name onto each FlowTask in a batch and hands the whole list to the
 * shared connection in SystemManager, so that field must be set first. splitList cuts a list into
 * consecutive copies, and blockPointCas is a per-name, per-wall-clock-second rate gate whose
 * counters live in a static map shared by all threads and all instances.
 */
package org.dorridex.hand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.dorridex.pojo.FlowTask;
import org.dorridex.systemhandler.SystemManager;

public class HandClient {

    /**
     * 名称 -> {秒, 该秒已通过的次数}
     */
    private static final ConcurrentHashMap<String, AtomicReference<long[]>> secondCounts = new ConcurrentHashMap<>();

    private String queueName;

    private HandClient(String queueName) {
        this.queueName = queueName;
    }

    public static HandClient ts(String queueName) {
        return new HandClient(queueName);
    }

    /**
     * 把一批任务全部写入绑定的队列
     */
    public void sendDataBatch(List<Object> dataList) {
        // Only FlowTask elements are relabelled, in place; any other object is sent as it is.
        for (Object data : dataList) {
            if (data instanceof FlowTask) {
                ((FlowTask) data).setQueueName(queueName);
            }
        }
        SystemManager.publicConnection.sendDataList(dataList);
    }

    public static void sleep(int time, int unit) {
        try {
            // Waits time × unit milliseconds, e.g. (3, 1000) is three seconds; the long cast keeps
            // the product from overflowing int. An interrupt only prints the trace, so the wait
            // just ends early.
            Thread.sleep((long) time * unit);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> lists = new ArrayList<>();
        // size must be positive for i to advance.
        for (int i = 0; i < list.size(); i += size) {
            // Copying each subList detaches the pieces from the source list; 7 items with size 3
            // give [1,2,3], [4,5,6], [7].
            lists.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return lists;
    }

    /**
     * 限流：同一名称每秒最多通过 permits 次，超出的调用等到下一秒
     */
    public static void blockPointCas(String name, int permits) {
        // The {second, count} arrays are replaced, never changed, so one compareAndSet on the
        // reference updates both values together.
        AtomicReference<long[]> count = secondCounts.computeIfAbsent(name, k -> new AtomicReference<>(new long[]{0, 0}));
        while (true) {
            long now = System.currentTimeMillis();
            long second = now / 1000;
            long[] current = count.get();
            long[] next;
            // A newer second resets the window, and this call is its first pass.
            if (current[0] < second) {
                next = new long[]{second, 1};
            } else if (current[1] < permits) {
                next = new long[]{current[0], current[1] + 1};
            } else {
                // Sleeps to the next second boundary, e.g. at 12,300 ms it waits 700 ms, then
                // re-reads the clock.
                sleep((int) (1000 - now % 1000), 1);
                continue;
            }
            // If another thread swapped the array first, the loop retries on fresh state.
            if (count.compareAndSet(current, next)) {
                return;
            }
        }
    }
}
