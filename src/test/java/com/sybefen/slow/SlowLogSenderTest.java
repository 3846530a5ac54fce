/*
 * Starts an in-process Kafka broker and points the slow-log sender at it. The test sends one
 * SlowLog and reads it back with a consumer. It checks that every field it set arrives in the JSON
 * value, with the SQL type as sql.
 */
package com.sybefen.slow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

class SlowLogSenderTest {
    private static final String TOPIC = "fs-monitor-slow-log";

    @Test
    void sendsSlowLogAsJsonToTopic() {
        // One broker with one partition per topic, and the topic is created up front;
        // afterPropertiesSet starts it.
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1, TOPIC);
        broker.afterPropertiesSet();
        // set before SlowLogSender loads, so its sender connects to this broker
        System.setProperty("kafka-log-center.bootstrap.servers", broker.getBrokersAsString());
        // With earliest, a consumer that joins its group after the record is written still reads
        // it from the partition's start.
        Map<String, Object> config = Map.of(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString(),
                ConsumerConfig.GROUP_ID_CONFIG, "slow-log-test",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(TOPIC));
            SlowLogSender.sendSlowLog(SlowLog.builder().traceId("trace-1").app("app-1").query("select 1")
                    .type(SlowType.SQL).cost(1500).size(3).fail(true).build());
            ConsumerRecords<String, String> records = ConsumerRecords.empty();
            // The send is asynchronous, so the loop polls up to 30 times, a second each, and stops
            // at the first non-empty batch.
            for (int i = 0; i < 30 && records.isEmpty(); i++) {
                records = consumer.poll(Duration.ofSeconds(1));
            }
            // Exactly one record is expected because the topic is new on this broker.
            assertEquals(1, records.count());
            JSONObject json = JSON.parseObject(records.iterator().next().value());
            assertEquals("trace-1", json.getString("traceId"));
            assertEquals("app-1", json.getString("app"));
            assertEquals("select 1", json.getString("query"));
            assertEquals("sql", json.getString("type"));
            assertEquals(1500, json.getLongValue("cost"));
            assertEquals(3, json.getIntValue("size"));
            assertTrue(json.getBooleanValue("fail"));
        } finally {
            // Try-with-resources closes the consumer before this finally runs, so the consumer
            // shuts down while the broker is still up.
            broker.destroy();
        }
    }
}
