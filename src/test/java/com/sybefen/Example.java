package com.sybefen;

import com.sybefen.j4log.J4Log;
import com.sybefen.j4log.J4LogFactory;
import com.sybefen.j4log.RollingPolicy;
import com.sybefen.j4log.biz.BizLog;
import com.sybefen.j4log.biz.BizLoggerFactory;
import com.sybefen.slow.SlowLog;
import com.sybefen.slow.SlowLogSender;
import com.sybefen.slow.SlowType;

import java.util.Arrays;
import java.util.List;

import org.slf4j.MDC;

/**
 * A short example: Example LOG_PATH TRACE_ID USER_ID MESSAGE... The library's shutdown hooks write
 * and send what is still queued once main returns.
 */
public class Example {
    public static void main(String[] args) {
        List<String> messages = Arrays.asList(args).subList(3, args.length);
        J4Log log = J4LogFactory.create(args[0], RollingPolicy.DAY, 7);
        messages.forEach(log::log);
        MDC.put("traceId", args[1]);
        MDC.put("userId", args[2]);
        BizLoggerFactory.getLogger().log(new BizLog());
        messages.forEach(message -> SlowLogSender.sendSlowLog(SlowLog.builder()
                .traceId(args[1]).userId(args[2]).type(SlowType.SQL).query(message).build()));
    }
}
