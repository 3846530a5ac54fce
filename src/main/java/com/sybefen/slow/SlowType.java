/*
 * String constants naming slow-operation kinds; the constructor throws, so the class is never
 * instantiated.
 */
package com.sybefen.slow;

public final class SlowType {

    public static final String SQL = "sql";

    public static final String MONGO = "mongo";

    public static final String REDIS = "redis";

    private SlowType() {
        throw new IllegalStateException("SlowType class");
    }
}
