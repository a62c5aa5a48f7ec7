/*
 * Defines the RedisTemplate bean: string serializers for keys and hash keys, and JDK serialization
 * for values and hash values.
 */
package com.calvizo.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * The RedisTemplate of RedisUtils: String keys and hash keys, Java-serialized values
 * (so every class stored in Redis implements Serializable).
 */
@Configuration
public class RedisConfig {

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory factory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        StringRedisSerializer keys = new StringRedisSerializer();
        // Deserialization looks up classes through the loader that loaded this configuration
        // class, so stored values resolve to the application's own classes.
        JdkSerializationRedisSerializer values = new JdkSerializationRedisSerializer(getClass().getClassLoader());
        template.setKeySerializer(keys);
        template.setHashKeySerializer(keys);
        template.setValueSerializer(values);
        template.setHashValueSerializer(values);
        // Runs the template's initialization with the serializers above already set; any
        // serializer still null at this point would be replaced with the template's defaults.
        template.afterPropertiesSet();
        return template;
    }
}
