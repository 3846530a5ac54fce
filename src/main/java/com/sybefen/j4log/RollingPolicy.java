/*
 * Each rolling granularity holds its length in milliseconds, turning backup and compress counts
 * into ages.
 */
package com.sybefen.j4log;

/**
 * 日志滚动策略
 * backup的单位按策略自动转为对应时长
 */
public enum RollingPolicy {
    MINUTE(1000 * 60),
    HOUR(1000 * 60 * 60),
    DAY(1000 * 60 * 60 * 24);
    long millis;

    RollingPolicy(long millis) {
        this.millis = millis;
    }

    long toMillis() {
        return millis;
    }
}
