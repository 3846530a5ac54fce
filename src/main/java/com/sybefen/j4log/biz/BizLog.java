package com.sybefen.j4log.biz;

/**
 * BizLogger fills these fields and sends the object to fastjson, which builds the JSON keys from
 * the getters. Extend it to add fields of your own.
 */
public class BizLog {
    private String app; //应用名称
    private String ip; //IP
    private long stamp; //时间戳
    private String traceId; //请求链路ID
    private String userId; //用户ID

    public String getApp() {
        return app;
    }

    public String getIp() {
        return ip;
    }

    public long getStamp() {
        return stamp;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setStamp(long stamp) {
        this.stamp = stamp;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
