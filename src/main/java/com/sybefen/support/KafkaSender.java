/*
 * Wraps one Kafka producer that sends keyless string messages without waiting for the result, and
 * closes it on demand; SenderManager builds one sender per configuration name.
 */
package com.sybefen.support;

import java.io.Closeable;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送字符串消息到Kafka，由SenderManager按配置名创建
 */
public class KafkaSender implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaSender.class);

    private final KafkaProducer<String, String> producer;

    /**
     * Package-private, so only code in this package, such as SenderManager, creates senders. Both
     * serializers are written into the given Properties and replace any set in the configuration
     * file.
     */
    KafkaSender(Properties config) {
        config.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        config.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        producer = new KafkaProducer<>(config);
    }

    /**
     * Asynchronous: the record is queued in the producer and a failed delivery is only logged.
     */
    public void send(String topic, String message) {
        // The callback gets a non-null exception only when delivery failed, and it logs just the
        // exception's message, not its stack trace.
        producer.send(new ProducerRecord<>(topic, message), (metadata, e) -> {
            if (e != null) {
                LOG.error("cannot send to {}, reason: {}", topic, e.getMessage());
            }
        });
    }

    @Override
    public void close() {
        // Delivers what is still queued before the producer stops.
        producer.close();
    }
}
