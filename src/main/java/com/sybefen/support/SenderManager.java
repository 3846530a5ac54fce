/*
 * Caches one KafkaSender per configuration name. Each sender is built on first request from a
 * properties file on the classpath, and a system property can replace its broker list. A shutdown
 * hook closes every cached sender when the JVM exits.
 */
package com.sybefen.support;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;

/**
 * 按配置名管理KafkaSender，每个名称只创建一次
 * <p>
 * 配置来自classpath中的 name.properties，系统属性 name.bootstrap.servers 可覆盖其中的 bootstrap.servers
 */
public final class SenderManager {
    private static final Map<String, KafkaSender> senders = Maps.newConcurrentMap();

    static {
        //退出时关闭所有sender，发送仍在队列中的消息
        Runtime.getRuntime().addShutdownHook(new Thread(() -> senders.values().forEach(KafkaSender::close)));
    }

    private SenderManager() {
    }

    public static KafkaSender getSender(String name) {
        // computeIfAbsent on the concurrent map runs createSender at most once per name, even with
        // concurrent callers. If createSender throws, nothing is cached and the next call tries
        // again.
        return senders.computeIfAbsent(name, SenderManager::createSender);
    }

    private static KafkaSender createSender(String name) {
        Properties config = new Properties();
        // The leading slash resolves the path from the classpath root, so the name
        // kafka-log-center reads /kafka-log-center.properties whatever this class's package.
        try (InputStream input = SenderManager.class.getResourceAsStream("/" + name + ".properties")) {
            if (input == null) {
                throw new IllegalArgumentException("no " + name + ".properties on the classpath");
            }
            config.load(input);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // For the name kafka-log-center the override key is kafka-log-center.bootstrap.servers;
        // when it is unset the file's value stays.
        String servers = System.getProperty(name + '.' + ProducerConfig.BOOTSTRAP_SERVERS_CONFIG);
        if (servers != null) {
            config.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        }
        return new KafkaSender(config);
    }
}
