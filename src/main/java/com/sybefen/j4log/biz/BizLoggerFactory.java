/*
 * Builds BizLogger instances whose J4Log files sit under BASE_LOG_PATH, then the host IP, then a
 * directory, then a file named after the app. The no-argument getLogger reuses one J4Log created
 * when the class loads. The named variants create a fresh J4Log on each call, by default rolling
 * daily and keeping 7 backups.
 */
package com.sybefen.j4log.biz;

import com.sybefen.j4log.J4Log;
import com.sybefen.j4log.J4LogFactory;
import com.sybefen.j4log.RollingPolicy;
import com.github.autoconf.helper.ConfigHelper;

public class BizLoggerFactory {

    private static final String APP_NAME = ConfigHelper.getProcessInfo().getName();
    private static final String IP = ConfigHelper.getProcessInfo().getIp();
    private static final String BASE_LOG_PATH = "/opt/applogs/biz/";
    /**
     * The first %s is the directory and the second is the file name, so for app A with no name
     * given the path is /opt/applogs/biz/<ip>/A/A.log.
     */
    private static final String LOG_PATH_TEMPLATE = BASE_LOG_PATH + IP + "/%s/%s.log";
    private static J4Log BIZ_LOG = J4LogFactory.create(String.format(LOG_PATH_TEMPLATE, APP_NAME, APP_NAME), RollingPolicy.DAY, 7);

    /**
     * 默认的业务日志文件，目录名和文件名均为APP_NAME
     */
    public static BizLogger getLogger() {
        return new BizLogger(BIZ_LOG);
    }

    /**
     * 指定一个业务日志目录名称，文件名为APP_NAME
     * 滚动策略为天
     * 最大备份日志数据为7天
     *
     * @param logName 日志目录名称
     */
    public static BizLogger getLogger(String logName) {
        // Each call builds another J4Log, so two calls with the same name give two loggers writing
        // to the same path.
        return new BizLogger(J4LogFactory.create(String.format(LOG_PATH_TEMPLATE, logName, APP_NAME), RollingPolicy.DAY, 7));
    }

    /**
     * 指定一个业务日志目录名称、日志滚动策略和备份数量，文件名为APP_NAME
     *
     * @param logName 日志目录名称
     * @param policy  日志滚动策略
     * @param backup  备份数据的数量
     */
    public static BizLogger getLogger(String logName, RollingPolicy policy, int backup) {
        return new BizLogger(J4LogFactory.create(String.format(LOG_PATH_TEMPLATE, logName, APP_NAME), policy, backup));
    }
}
