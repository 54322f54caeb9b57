/*
 * Builds one RedisConnectionImpl per "host:port" or "host:port:password" entry. Each gets a
 * standalone JedisConnectionFactory, a RedisTemplate wired with serializers from the map, and the
 * shared DefaultSerializable. All of them are collected into a CopyOnWriteArraySet. Serializers
 * are looked up under default, key, value, hashKey and hashValue, and any role without an entry
 * gets a StringRedisSerializer. Both the factory and the template go through afterPropertiesSet
 * before they are returned.
 */
package org.dorridex.datasource.impl.redisfactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.dorridex.datasource.DataConnection;
import org.dorridex.datasource.impl.RedisConnectionImpl;
import org.dorridex.serializable.DefaultSerializable;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 工厂方法，生产各个redis
 */
public class RedisTemplateFactory {
    /**
     * An empty host list yields an empty set. The serializer instances from the map are shared by
     * every template built in one call.
     */
    public static CopyOnWriteArraySet<DataConnection> getRedisTemplate(List<String> hostAndPorts, Map<String, RedisSerializer<?>> serializerMap ,DefaultSerializable defaultSerializable, JedisPoolConfig jedisPoolConfig){
       CopyOnWriteArraySet<DataConnection> redisTemplates = new CopyOnWriteArraySet<>();
        for(String hostAndPort:hostAndPorts){
            RedisTemplate<?,?> redisTemplate = new RedisTemplate();
            // The connection factory is built first because setSerializer attaches it before
            // initializing the template.
            redisTemplate = setSerializer(redisTemplate, getJedisFactory(hostAndPort,jedisPoolConfig), serializerMap);
            RedisConnectionImpl redisConnection = new RedisConnectionImpl();
            redisConnection.setRedisTemplate(redisTemplate);
            redisConnection.setDefaultSerializable(defaultSerializable);
            redisTemplates.add(redisConnection);
        }
        return redisTemplates;
    }

    /**
     * 设置序列化
     * @param redisTemplate
     * @param redisConnectionFactory
     * @param serializerMap
     * @return
     */
    private static RedisTemplate setSerializer(RedisTemplate<?, ?> redisTemplate, RedisConnectionFactory redisConnectionFactory, Map<String, RedisSerializer<?> >serializerMap){
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setDefaultSerializer(getRedisSerialize(serializerMap,"default"));
        redisTemplate.setKeySerializer(getRedisSerialize(serializerMap,"key"));
        redisTemplate.setValueSerializer(getRedisSerialize(serializerMap,"value"));
        redisTemplate.setHashKeySerializer(getRedisSerialize(serializerMap,"hashKey"));
        redisTemplate.setHashValueSerializer(getRedisSerialize(serializerMap,"hashValue"));
        // Runs after all setters so the template initializes with the factory and serializers
        // above.
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    private static RedisSerializer<?> getRedisSerialize(Map<String, RedisSerializer<?> >serializerMap,String type){
        // With a null or empty map, each of the five roles gets its own new StringRedisSerializer.
        if(serializerMap==null||serializerMap.size()==0){
            return new StringRedisSerializer();
        }
        RedisSerializer<?> defaultSerialize = serializerMap.get(type);
        if(defaultSerialize==null){
            return new StringRedisSerializer();
        }
        return  defaultSerialize;
    }


    private static JedisConnectionFactory getJedisFactory(String hostAndPort,JedisPoolConfig jedisPoolConfig){
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        // For example, "host:6380:pw" gives hostname "host", port 6380 and password "pw". An entry
        // with no colon fails at split[1], and a non-numeric port makes parseInt throw
        // NumberFormatException.
        String[] split = hostAndPort.split(":");
        redisStandaloneConfiguration.setHostName(split[0]);
        redisStandaloneConfiguration.setPort(Integer.parseInt(split[1]));
        // Two parts mean no password is set on the configuration.
        if(split.length>2){
            String password = split[2];
            RedisPassword redisPassword = RedisPassword.of(password.toCharArray());
            redisStandaloneConfiguration.setPassword(redisPassword);
        }
        //创建单机的jedis连接工厂对象
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(redisStandaloneConfiguration);
        // A null pool config leaves the factory's own pool defaults. An exception from
        // setPoolConfig is only printed, and the factory is still initialized and returned.
        if(jedisPoolConfig!=null){
            try{
                jedisConnectionFactory.setPoolConfig(jedisPoolConfig);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        //afterPropertiesSet一定要调用这个方法对上边设置的配置信息进行验证
        jedisConnectionFactory.afterPropertiesSet();
        return jedisConnectionFactory;
    }
}
