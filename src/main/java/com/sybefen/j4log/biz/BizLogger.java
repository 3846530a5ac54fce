/*
 * Stamps the caller's BizLog with app name, host IP, current time and MDC trace and user IDs,
 * overwriting those fields, then writes it as one JSON string to the wrapped J4Log.
 */
package com.sybefen.j4log.biz;

import com.alibaba.fastjson.JSON;
import com.sybefen.j4log.J4Log;
import com.github.autoconf.helper.ConfigHelper;

import org.slf4j.MDC;

public class BizLogger {
    private J4Log bizLog;
    private static final String IP = ConfigHelper.getProcessInfo().getIp();

    public BizLogger(J4Log bizLog) {
        this.bizLog = bizLog;
    }

    public void log(BizLog log) {
        log.setApp(ConfigHelper.getProcessInfo().getName());
        log.setIp(IP);
        log.setStamp(System.currentTimeMillis());
        // MDC values belong to the calling thread, and a missing key yields null.
        log.setTraceId(MDC.get("traceId"));
        log.setUserId(MDC.get("userId"));
        bizLog.log(JSON.toJSONString(log));
    }
}
