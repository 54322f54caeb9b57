/*
 * Stores tasks as Redis lists through a Spring RedisTemplate. Writes RPUSH serialized task objects
 * onto a list keyed by the queue name, and reads LPOP them in pipelined batches and wrap each one
 * in a FlowTask, so items come out in the order they went in. Single sends first go into a bounded
 * in-process queue per queue name, which a DefaultSendThread started on first use drains. The
 * template must be set through its setter before any read or write.
 */
package org.dorridex.datasource.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.dorridex.callback.ExternalProcessor;
import org.dorridex.datasource.DataConnection;
import org.dorridex.pojo.FlowTask;
import org.dorridex.serializable.DefaultSerializable;
import org.dorridex.serializable.JsonSerializable;
import org.dorridex.systemhandler.SystemManager;
import org.dorridex.util.EntityFull;
import org.dorridex.util.FieldFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 基于 redis 方式
 */
public class RedisConnectionImpl implements DataConnection {

    private RedisTemplate redisTemplate;

    /**
     * When set, this is used for every value read, and on write for task objects that are not
     * Strings.
     */
    private DefaultSerializable defaultSerializable;

    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void setDefaultSerializable(DefaultSerializable defaultSerializable) {
        this.defaultSerializable = defaultSerializable;
    }

    public DefaultSerializable getDefaultSerializable() {
        return defaultSerializable;
    }

    @Override
    public boolean sendData(Object data) throws Exception {
        // Only FlowTask data is handled; anything else returns false and nothing is sent.
        if(data instanceof FlowTask){
            FlowTask flowTask = (FlowTask)data;
            String queueName = flowTask.getQueueName();

            final LinkedBlockingQueue<Object> objects = FieldFactory.localCachePush.get(queueName);
            boolean offer = false;
            // offer does not wait: it returns false when the 10000-slot queue is full, and the
            // task then falls through to a direct write.
            if(objects != null){
                offer = objects.offer(data);
            }else{
                // The queue is checked a second time under the map's lock, so racing callers
                // create only one queue and one sender per name. The task that triggers creation
                // is not queued; it is written directly.
                synchronized (FieldFactory.localCachePush){
                    final LinkedBlockingQueue<Object> sObjects = FieldFactory.localCachePush.get(queueName);
                    if(sObjects == null){
                        // The sender is bound to SystemManager.publicConnection, not to this
                        // instance.
                        ExternalProcessor processor = (ExternalProcessor) Class.forName("org.dorridex.datasource.impl.DefaultSendThread").newInstance();
                        final Runnable execute = processor.execute(queueName,SystemManager.publicConnection);
                        // The queue is put into the map before the thread starts, because
                        // DefaultSendThread looks it up once at the start of run.
                        FieldFactory.localCachePush.put(queueName,new LinkedBlockingQueue<Object>(10000));
                        Executors.newSingleThreadExecutor().submit(execute);
                    }
                }
            }
            if(offer){
                return true;
            }
            List<Object> list = new ArrayList<>(1);
            list.add(flowTask);
            sendDataList(list);
        }
        // Returns true only when the task was queued. A direct write still returns false.
        return false;
    }

    @Override
    public Object getData(String queueName) throws Exception {
        if (redisTemplate != null) {
            return readRedisTemplate(queueName,1);
        }
        return null;
    }

    @Override
    public List<Object> getDataList(String queueName,int limit) throws Exception {
        if (redisTemplate != null) {
            return readRedisTemplate(queueName,limit);
        }
        return null;
    }

    @Override
    public Long size(String queueName) {
        return redisTemplate.opsForList().size(queueName);
    }

    public String getDataSourceType() {
        return redisTemplate.getClass().getSimpleName();
    }


    /**
     * redis 管道批量读取方式
     */
    private List<Object> readRedisTemplate(final String queueName,final int limit){

        // A missing key returns null at once, without opening a pipeline.
        if(!redisTemplate.hasKey(queueName)){
            return null;
        }
        final List<Object> resultList = new ArrayList<>();

        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection redisConnection) throws DataAccessException {
                Object pipelineSize = FieldFactory.config.get(queueName);

                // Pops limit items, or 20 when limit is 0. A nonzero config value for the queue
                // overrides both, so config 50 with limit 5 still pops 50.
                int pipeline = limit == 0 ? 20 : limit;
                if(pipelineSize != null && ((int)pipelineSize) != 0){
                    pipeline = (int) pipelineSize;
                }
                for(int i=0;i<pipeline;i++){
                    redisConnection.lPop(redisTemplate.getKeySerializer().serialize(queueName));
                }
                List<Object> objs = redisConnection.closePipeline();
                // LPOP on an emptied list gives null, which is not byte[] and is skipped. A list
                // of 3 items read with 20 pops therefore yields 3 results.
                for(Object o : objs){
                    if(o instanceof byte[]){
                        Object object;
                        if(defaultSerializable != null){
                            object = defaultSerializable.deserialize((byte[])o);
                        }else{
                            object = redisTemplate.getValueSerializer().deserialize((byte[])o);
                        }
                        // Null and empty-string values are dropped. The rest are wrapped as
                        // FlowTasks of this queue.
                        if(object != null && !"".equals(object)){
                            FlowTask flowTask = EntityFull.taskFull(queueName, object);
                            resultList.add(flowTask);
                        }
                    }
                }
                return null;
            }
        });
        resultList.removeAll(Collections.singleton(null));
        // Callers get null, never an empty list, when nothing was read.
        if(resultList.isEmpty()){
            return null;
        }
        return resultList;
    }

    @Override
    public boolean sendDataList(final List<Object> dataList) {
        redisTemplate.executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(RedisConnection redisConnection) throws DataAccessException {

                for (Object data : dataList){
                    if(data instanceof FlowTask){

                        FlowTask flowTask = ((FlowTask) data);
                        String queueName = flowTask.getQueueName();

                        byte[] serializable;
                        Object taskObj = flowTask.getTaskObj();
                        // Non-String objects use the DefaultSerializable when it is set, and
                        // otherwise the task's own JSON serializer. Strings, and objects with
                        // neither serializer, are cast to String and passed through the template's
                        // value serializer. Items that are not FlowTasks are skipped.
                        if(defaultSerializable != null && !(taskObj instanceof String)){
                            serializable = defaultSerializable.serialize(taskObj);
                        }else{
                            String sendObject;
                            JsonSerializable jsonSerializable = flowTask.getJsonSerializable();
                            if(jsonSerializable != null && !(taskObj instanceof String)){
                                sendObject = jsonSerializable.objectToJson(taskObj);
                            }else{
                                sendObject = (String) taskObj;
                            }
                            serializable = redisTemplate.getValueSerializer().serialize(sendObject);
                        }
                        // The key goes through the template key serializer, as on the read path.
                        redisConnection.rPush(redisTemplate.getKeySerializer().serialize(queueName), serializable);
                    }
                }
                return null;
            }
        });
        // Returns false every time, whatever was pushed.
        return false;
    }

}
