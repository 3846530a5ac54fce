/*
 * Checks that a business logger writes one JSON line per BizLog. The line holds app and ip from
 * process info, traceId and userId from the MDC, and a positive stamp. The file lies under
 * /opt/applogs/biz, in a path built from ip, logger name, app and date. After each test the MDC is
 * cleared and the files and directory are removed.
 */
package com.sybefen.j4log.biz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.autoconf.helper.ConfigHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class BizLoggerTest {
    /**
     * nanoTime gives each test instance its own logger name and directory, so runs do not read
     * each other's files.
     */
    private final String logName = "j4log-test-" + System.nanoTime();
    private final String ip = ConfigHelper.getProcessInfo().getIp();
    private final String app = ConfigHelper.getProcessInfo().getName();
    private final Path logDir = Path.of("/opt/applogs/biz", ip, logName);

    @AfterEach
    void cleanUp() throws Exception {
        MDC.clear();
        // listFiles returns null if the directory was never created, hence the empty array. Files
        // are deleted first because a non-empty directory cannot be removed.
        File[] files = logDir.toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            Files.delete(file.toPath());
        }
        Files.deleteIfExists(logDir);
    }

    @Test
    void writesOneJsonLineWithMdcValues() throws Exception {
        MDC.put("traceId", "trace-1");
        MDC.put("userId", "user-1");
        // The BizLog is left empty, so every field the assertions check must come from the logger
        // itself.
        BizLoggerFactory.getLogger(logName).log(new BizLog());
        // LocalDate's toString gives the yyyy-MM-dd form, so the expected name is the app name,
        // then .log., then that date.
        File file = logDir.resolve(app + ".log." + LocalDate.now()).toFile();
        long end = System.currentTimeMillis() + 5000;
        while (!file.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(1, lines.size());
        JSONObject json = JSON.parseObject(lines.get(0));
        assertEquals(app, json.getString("app"));
        assertEquals(ip, json.getString("ip"));
        assertEquals("trace-1", json.getString("traceId"));
        assertEquals("user-1", json.getString("userId"));
        assertTrue(json.getLongValue("stamp") > 0);
    }
}
