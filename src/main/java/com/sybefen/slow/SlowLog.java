/*
 * Holds one slow-operation record with four kinds of data: request context (trace, app, url, ip,
 * tenant, user, ea), timing (stamp, cost), outcome (fail, error) and query details (type, query,
 * parameter, size). A record can be filled through setters or through the nested builder, whose
 * build passes all fifteen builder fields to the package-private constructor in declaration order.
 * SlowLogSender serializes the record with fastjson, which reads the getters to produce the JSON
 * keys.
 */
package com.sybefen.slow;

import java.io.Serializable;

public class SlowLog implements Serializable {
    private String traceId; //请求链路ID
    private String app; //应用名称
    private String url; //请求地址
    private String ip; //IP
    private String tenantId; //租户ID
    private String userId; //用户ID
    /**
     * Unset primitives keep Java defaults in any record: fail is false, and stamp, cost and size
     * are 0.
     */
    private boolean fail; //操作是否失败
    private long stamp; //时间戳
    private long cost; //处理时间
    private String ea; //企业账号
    private int size; //结果集大小
    private String query; //查询条件
    /**
     * SlowType defines the values sql, mongo and redis, but this field accepts any string.
     */
    private String type; //类型
    private String parameter; //参数
    private String error; //异常信息

    /**
     * Each call returns a new builder, so builders are never shared between callers of this
     * method.
     */
    public static SlowLogBuilder builder() {
        return new SlowLogBuilder();
    }

    /**
     * fastjson derives JSON keys from these getters, and isFail yields the key fail rather than
     * isFail.
     */
    public String getTraceId() {
        return traceId;
    }

    public String getApp() {
        return app;
    }

    public String getUrl() {
        return url;
    }

    public String getIp() {
        return ip;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isFail() {
        return fail;
    }

    public long getStamp() {
        return stamp;
    }

    public long getCost() {
        return cost;
    }

    public String getEa() {
        return ea;
    }

    public int getSize() {
        return size;
    }

    public String getQuery() {
        return query;
    }

    public String getType() {
        return type;
    }

    public String getParameter() {
        return parameter;
    }

    public String getError() {
        return error;
    }

    /**
     * Because setters exist, a record stays mutable after build and can be changed before it is
     * sent.
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public void setEa(String ea) {
        this.ea = ea;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Package-private, so code outside com.sybefen.slow must use builder(). The argument order
     * must match the call in build, since many neighbouring parameters are String and a swapped
     * pair would still compile.
     */
    SlowLog(String traceId, String app, String url, String ip, String tenantId, String userId, boolean fail, long stamp, long cost, String ea, int size, String query, String type, String parameter, String error) {
        this.traceId = traceId;
        this.app = app;
        this.url = url;
        this.ip = ip;
        this.tenantId = tenantId;
        this.userId = userId;
        this.fail = fail;
        this.stamp = stamp;
        this.cost = cost;
        this.ea = ea;
        this.size = size;
        this.query = query;
        this.type = type;
        this.parameter = parameter;
        this.error = error;
    }

    /**
     * Collects values one at a time, with each method returning this for chaining. A later call
     * for the same field overwrites the earlier one. Fields never set reach the record as null,
     * false or 0.
     */
    public static class SlowLogBuilder {
        private String traceId;
        private String app;
        private String url;
        private String ip;
        private String tenantId;
        private String userId;
        private boolean fail;
        private long stamp;
        private long cost;
        private String ea;
        private int size;
        private String query;
        private String type;
        private String parameter;
        private String error;

        /**
         * Package-private, so callers outside the package obtain an instance through
         * SlowLog.builder().
         */
        SlowLogBuilder() {
        }

        public SlowLogBuilder traceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public SlowLogBuilder app(String app) {
            this.app = app;
            return this;
        }

        public SlowLogBuilder url(String url) {
            this.url = url;
            return this;
        }

        public SlowLogBuilder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public SlowLogBuilder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public SlowLogBuilder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public SlowLogBuilder fail(boolean fail) {
            this.fail = fail;
            return this;
        }

        public SlowLogBuilder stamp(long stamp) {
            this.stamp = stamp;
            return this;
        }

        public SlowLogBuilder cost(long cost) {
            this.cost = cost;
            return this;
        }

        public SlowLogBuilder ea(String ea) {
            this.ea = ea;
            return this;
        }

        public SlowLogBuilder size(int size) {
            this.size = size;
            return this;
        }

        public SlowLogBuilder query(String query) {
            this.query = query;
            return this;
        }

        public SlowLogBuilder type(String type) {
            this.type = type;
            return this;
        }

        public SlowLogBuilder parameter(String parameter) {
            this.parameter = parameter;
            return this;
        }

        public SlowLogBuilder error(String error) {
            this.error = error;
            return this;
        }

        /**
         * Each call creates a new SlowLog from the builder's current values, so one builder can
         * produce several records. Changing the builder afterwards does not alter records already
         * built.
         */
        public SlowLog build() {
            return new SlowLog(traceId, app, url, ip, tenantId, userId, fail, stamp, cost, ea, size, query, type, parameter, error);
        }

        @Override
        public String toString() {
            // Describes the builder's pending state, not a built record, and string concatenation
            // prints unset references as null.
            return "SlowLog.SlowLogBuilder(traceId=" + traceId + ", app=" + app + ", url=" + url + ", ip=" + ip + ", tenantId=" + tenantId + ", userId=" + userId + ", fail=" + fail + ", stamp=" + stamp + ", cost=" + cost + ", ea=" + ea + ", size=" + size + ", query=" + query + ", type=" + type + ", parameter=" + parameter + ", error=" + error + ")";
        }
    }
}
