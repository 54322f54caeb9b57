/*
 * Spreads DataConnection calls over a set of connections that RedisTemplateFactory builds from the
 * given hosts. Single sends, single reads and batch sends each go to one connection picked at
 * random per call. List reads and sizes visit every connection and combine the results. The set is
 * copy-on-write, so it can be iterated without locking, and the random pickers copy it into a list
 * so they can index it.
 */
package org.dorridex.datasource.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import org.dorridex.datasource.DataConnection;
import org.dorridex.datasource.impl.redisfactory.RedisTemplateFactory;
import org.dorridex.serializable.DefaultSerializable;
import org.springframework.data.redis.serializer.RedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 基于 redis 集群实现方式
 */
public class MutilRedisConnectionImpl implements DataConnection {

    /**
     * Filled once by a constructor. The no-arg constructor leaves it null, so one of the other
     * constructors must have run before any method is called.
     */
    private CopyOnWriteArraySet<DataConnection> redisTemplates;

    /**
     * Nothing reads or writes this field.
     */
    private volatile int operate = 0;

    public MutilRedisConnectionImpl(List<String> hostAndPorts, Map<String, RedisSerializer<?>> serializerMap){
        this(hostAndPorts,serializerMap,null);
    }

    public MutilRedisConnectionImpl(List<String> hostAndPorts, Map<String, RedisSerializer<?>> serializerMap, DefaultSerializable defaultSerializable){
        redisTemplates = RedisTemplateFactory.getRedisTemplate(hostAndPorts,serializerMap,defaultSerializable,null);
    }
    public MutilRedisConnectionImpl(List<String> hostAndPorts, JedisPoolConfig jedisPoolConfig, DefaultSerializable defaultSerializable){
        redisTemplates = RedisTemplateFactory.getRedisTemplate(hostAndPorts,null,defaultSerializable,jedisPoolConfig);
    }
    public MutilRedisConnectionImpl(List<String> hostAndPorts, Map<String, RedisSerializer<?>> serializerMap, JedisPoolConfig jedisPoolConfig, DefaultSerializable defaultSerializable){
        redisTemplates = RedisTemplateFactory.getRedisTemplate(hostAndPorts,serializerMap,defaultSerializable,jedisPoolConfig);
    }

    public MutilRedisConnectionImpl(List<String> hostAndPorts, Map<String, RedisSerializer<?>> serializerMap, DefaultSerializable defaultSerializable, JedisPoolConfig jedisPoolConfig){
        redisTemplates = RedisTemplateFactory.getRedisTemplate(hostAndPorts,serializerMap,defaultSerializable,jedisPoolConfig);
    }

    /**
     * Passes null for both the serializer map and the DefaultSerializable, and the factory
     * receives only the pool config.
     */
    public MutilRedisConnectionImpl(List<String> hostAndPorts, JedisPoolConfig jedisPoolConfig) {
        this(hostAndPorts,null, null, jedisPoolConfig);
    }
    public MutilRedisConnectionImpl(List<String> hostAndPorts, DefaultSerializable defaultSerializable) {
        this(hostAndPorts,null, null, defaultSerializable);
    }
    public MutilRedisConnectionImpl(){}

    @Override
    public boolean sendData(Object data) throws Exception {
        ArrayList<DataConnection> list = new ArrayList<>(redisTemplates);
        // Random.nextInt needs a positive bound, so the set must hold at least one connection.
        // With three connections, each is picked with a chance of one in three.
        int randomIndex = new Random().nextInt(list.size());
        DataConnection dataConnection = list.get(randomIndex);
        return dataConnection.sendData(data);
    }

    @Override
    public Object getData(String queueName) throws Exception {
        ArrayList<DataConnection> list = new ArrayList<>(redisTemplates);
        int randomIndex = new Random().nextInt(list.size());
        DataConnection dataConnection = list.get(randomIndex);
        return dataConnection.getData(queueName);
    }

    @Override
    public List<Object> getDataList(String queueName, int limit) throws Exception {
        List<Object> objectList = new ArrayList<>();
        // Each connection is asked for up to limit items, so two connections with limit 10 can
        // return up to 20 items. A null or empty result from a connection adds nothing.
        for(DataConnection dataConnection : redisTemplates){
            List<Object> dataList = dataConnection.getDataList(queueName,limit);
            if(dataList != null && !dataList.isEmpty()){
                objectList.addAll(dataList);
            }
        }
        // Returns null rather than an empty list when no connection had data, the same as
        // RedisConnectionImpl's read.
        if(objectList.isEmpty()){
            return null;
        }else{
            return objectList;
        }
    }

    @Override
    public Long size(String queueName) {
        long count = 0;
        // Adds the list length reported by every connection into one total.
        for(DataConnection redisTemplate : redisTemplates){
            Long size = redisTemplate.size(queueName);
            count+=size;
        }
        return count;
    }

    public String getDataSourceType() {
        return redisTemplates.getClass().getSimpleName();
    }

    @Override
    public boolean sendDataList(List<Object> dataList) {
        // The whole batch goes to the one picked connection, so a list is never split across
        // connections.
        ArrayList<DataConnection> list = new ArrayList<>(redisTemplates);
        int randomIndex = new Random().nextInt(list.size());
        DataConnection dataConnection = list.get(randomIndex);
        return dataConnection.sendDataList(dataList);
    }
}
