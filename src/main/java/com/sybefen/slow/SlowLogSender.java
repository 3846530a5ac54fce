/*
 * Serializes a SlowLog to JSON and sends it to one fixed Kafka topic through a sender looked up
 * once.
 */
package com.sybefen.slow;

import com.alibaba.fastjson.JSON;
import com.sybefen.support.KafkaSender;
import com.sybefen.support.SenderManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送慢日志到Kafka
 */
public final class SlowLogSender {
    private static final Logger log = LoggerFactory.getLogger(SlowLogSender.class);

    private SlowLogSender() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    private static final String SLOW_LOG_TOPIC = "fs-monitor-slow-log";

    /**
     * Resolved by name when the class initializes and then shared by every sendSlowLog call.
     */
    private static KafkaSender sender = SenderManager.getSender("kafka-log-center");

    public static void sendSlowLog(final SlowLog slowLog) {
        sender.send(SLOW_LOG_TOPIC, JSON.toJSONString(slowLog));
    }
}
