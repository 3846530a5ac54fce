/*
 * Keeps one process-wide registry of file loggers, keyed by path in a concurrent map and, for
 * rotation, grouped by rolling policy in a multimap. Callers only queue messages; a single writer
 * thread drains every logger's queue to disk every 500 ms, and creates a missing parent directory
 * when the file cannot be opened so the next run can retry. A second thread runs every 60 s,
 * deleting rotated files older than the backup age and zipping those older than the compress
 * delay. Minute loggers are checked on every run, hour loggers when the clock minute is 0, and day
 * loggers when it is also hour 0. A shutdown hook calls close.
 */
package com.sybefen.j4log;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂，负责创建Logger
 * <p>
 * 约定：<br>
 * path不能动态变化；rollingPolicy在文件第一次创建时就会固化；backup和compressDelay可通过update修改
 */
@SuppressWarnings("NullableProblems")
public class J4LogFactory implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(J4LogFactory.class);

    /**
     * Built eagerly when the class loads, so the first static call starts both background threads
     * and registers the shutdown hook.
     */
    private static final J4LogFactory instance = new J4LogFactory();
    /**
     * Appended to a rotated file's full path when it is zipped; files ending with it are aged by
     * backup plus compress delay instead of backup alone.
     */
    public static final String ZIP_SUFFIX = ".zip";
    /**
     * 内部记录所有日志
     */
    private final Map<String, J4LogImpl> logs = Maps.newConcurrentMap();
    /**
     * 记录需要滚动的日志，滚动时遍历需要滚动的就可以了
     */
    private final Multimap<RollingPolicy, J4LogImpl> rollings = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
    private final ScheduledExecutorService scheduler;
    private final ScheduledExecutorService writer;
    private boolean running;

    /**
     * Both executors use daemon threads, so they never keep the JVM alive on their own, and any
     * uncaught task exception is logged with the thread name.
     */
    private J4LogFactory() {
        //定时日志滚动
        Thread.UncaughtExceptionHandler handler = (t, e) -> LOG.error("uncaughtException in {}", t.getName(), e);
        ThreadFactory factory = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setUncaughtExceptionHandler(handler)
                .setNameFormat("j4log-rotate-%d")
                .build();
        scheduler = Executors.newSingleThreadScheduledExecutor(factory);
        // Fixed delay rather than fixed rate, so each rotation run starts 60 s after the previous
        // one ends and runs never overlap; the first starts at once.
        scheduler.scheduleWithFixedDelay(this::checkRotateJob, 0, 60, TimeUnit.SECONDS);

        //每0.5秒执行一次日志写入
        factory = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setUncaughtExceptionHandler(handler)
                .setNameFormat("j4log-writer-%d")
                .build();
        writer = Executors.newSingleThreadScheduledExecutor(factory);
        // Same single-thread, fixed-delay scheduling, so all file writes happen on one thread and
        // a slow write only pushes the next batch back.
        writer.scheduleWithFixedDelay(this::writeLogs, 0, 500, TimeUnit.MILLISECONDS);
        //由于做了延期写入，只能在关闭时做清理，防止有数据没有写入
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    /**
     * 创建日志实例，同一name已存在时返回已有实例
     */
    public static J4Log create(String name, RollingPolicy policy, int backup) {
        // Null date pattern and suffix make J4LogImpl fall back to the policy's default pattern
        // and no suffix; a compress delay of 0 turns zipping off.
        return instance.createLog(name, policy, backup, null, null, 0);
    }

    /**
     * 创建日志实例，同一name已存在时返回已有实例
     *
     * @param datePattern 日期格式，默认见 getDateFormat()
     * @param suffix      日志后续追加的文件后缀, 如".txt", ".zip" 等
     */
    public static J4Log create(String name, RollingPolicy policy, int backup, String datePattern, String suffix) {
        return instance.createLog(name, policy, backup, datePattern, suffix, 0);
    }

    /**
     * 创建日志实例，同一name已存在时返回已有实例
     *
     * @param datePattern   日期格式，默认见 getDateFormat()
     * @param suffix        日志后续追加的文件后缀, 如".txt", ".zip" 等
     * @param compressDelay 压缩延迟时间，单位策略(分/小时/天), 0则不压缩
     */
    public static J4Log create(String name, RollingPolicy policy, int backup, String datePattern, String suffix, int compressDelay) {
        return instance.createLog(name, policy, backup, datePattern, suffix, compressDelay);
    }

    /**
     * 已存在日志实例更新其日志策略
     */
    public static void update(String name, int backup, int compressDelay) {
        // Only backup and compress delay can change here; path and rolling policy stay as first
        // created.
        instance.updateRotatePolicy(name, backup, compressDelay);
    }


    /**
     * Compares against the effective backup, where a stored value of 0 or less reads as 7, so
     * passing 0 or a negative backup always counts as a change. Unknown paths and unchanged values
     * do nothing.
     */
    private void updateRotatePolicy(String path, int backup, int compressDelay) {
        J4LogImpl log = logs.get(path);
        if (log != null && (log.getBackup() != backup || log.getCompressDelay() != compressDelay)) {
            log.setBackup(backup);
            log.setCompressDelay(compressDelay);
            LOG.info("update log file rotate backup {}, compressDelay {}", backup, compressDelay);
        }
    }

    /**
     * A new instance is built on every call but kept only if putIfAbsent wins, so concurrent
     * callers share one logger per path and only the winner is added to rollings. An existing
     * logger keeps its original policy, backup, pattern, suffix and delay; the new arguments are
     * ignored.
     */
    private J4Log createLog(String path, RollingPolicy rollingPolicy, int backup, String datePattern, String suffix, int compressDelay) {
        J4LogImpl log = new J4LogImpl(path, rollingPolicy, backup, datePattern, suffix, compressDelay);
        J4LogImpl existing = logs.putIfAbsent(path, log);
        if (existing != null) {
            log = existing;
        } else {
            rollings.put(rollingPolicy, log);
        }
        return log;
    }

    public static J4Log get(String name) {
        return instance.getLog(name);
    }

    private J4Log getLog(String path) {
        // Returns null for a name never passed to create.
        return logs.get(path);
    }

    /**
     * 使用IO线程写日志，避免日志过于频繁时进行IO影响响应时间
     */
    private void writeLogs() {
        running = true;
        //FIXME 应该不需要的
        if (running) {
            // Loggers are written one after another; each failure is caught per logger, so one bad
            // path does not stop the rest. J4LogImpl swaps its queue only after opening the file,
            // so a failed open keeps the lines for the next run.
            logs.values().forEach(log -> {
                try {
                    log.writeLog();
                } catch (FileNotFoundException | NoSuchFileException e) {
                    LOG.warn("mkdir for {}, reason: {}", log.getPath(), e.getMessage());
                    // directory not found, try create it to fix
                    createParentPath(log.getPath());
                } catch (Exception e) {
                    LOG.error("cannot write {}, reason: {}", log.getPath(), e.getMessage());
                }
            });
        }
    }

    private void createParentPath(String path) {
        // mkdirs creates every missing ancestor; a false return is not logged.
        File parent = Paths.get(path).getParent().toFile();
        if (!parent.exists()) {
            try {
                if (parent.mkdirs()) {
                    LOG.info("mkdir {} successfully", parent);
                }
            } catch (Exception e) {
                LOG.error("cannot mkdir for {}, reason: {}", parent, e.getMessage());
            }
        }
    }

    /**
     * checkRotateJob 定时执行删除或压缩逻辑
     */
    private void checkRotateJob() {
        try {
            LOG.debug("log rotate check every minute");
            LocalTime now = LocalTime.now();
            // Minute loggers are checked on every run.
            rotateLog(rollings.get(RollingPolicy.MINUTE));
            // Example: a run at 13:00 rotates minute and hour loggers, and a run at 00:00 rotates
            // all three groups.
            if (now.getMinute() == 0) {
                // 1 hour
                LOG.debug("log rotate check every hour");
                rotateLog(rollings.get(RollingPolicy.HOUR));
                if (now.getHour() == 0) {
                    // 1 day
                    LOG.debug("log rotate check every day");
                    rotateLog(rollings.get(RollingPolicy.DAY));
                }
            }
        } catch (Exception e) {
            LOG.error("rotateLog", e);
        }
    }

    private void rotateLog(Collection<J4LogImpl> items) {
        // Each logger is guarded on its own, so one unreadable directory does not skip the others.
        items.forEach(log -> {
            try {
                rotateFiles(log);
            } catch (Exception e) {
                LOG.error("cannot list file for: {}", log.getPath(), e);
            }
        });
    }

    /**
     * 查看对应目录下的所有文件，删除过期的文件，压缩配置压缩时间的
     */
    private void rotateFiles(J4LogImpl log) throws IOException {
        // A logger whose directory does not exist yet has nothing to rotate.
        Path dir = Paths.get(log.getPath()).getParent();
        if (!dir.toFile().exists()) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // Rotated files are named path + '.' + date + suffix, so this prefix picks this
            // logger's dated files, zipped or not.
            stream.filter(path -> path.toString().startsWith(log.getPath() + '.'))
                    .forEach(file -> {
                        try {
                            // Example: DAY, backup 7, compress delay 2 gives a 7-day delete age
                            // and a 2-day zip age; plain files older than 7 days are deleted,
                            // those between 2 and 7 days are zipped, and zip files are deleted
                            // once older than 9 days.
                            long deleteMillis = log.getBackup() * log.getPolicy().toMillis();
                            long deleteTime = System.currentTimeMillis() - deleteMillis;
                            long zipMillis = log.getCompressDelay() * log.getPolicy().toMillis();
                            if (isZipFile(file)) {
                                //已压缩的，需要依据 compressTime + backup
                                if (Files.getLastModifiedTime(file).toMillis() < deleteTime - zipMillis) {
                                    LOG.info("logRotate, delete {}", file);
                                    Files.deleteIfExists(file);
                                }
                            } else if (Files.getLastModifiedTime(file).toMillis() < deleteTime) {
                                LOG.info("logRotate, delete {}", file);
                                Files.deleteIfExists(file);
                            } else if (log.getCompressDelay() > 0) {
                                long zipTime = System.currentTimeMillis() - zipMillis;
                                // not older than backup time, consider for zip
                                if (Files.getLastModifiedTime(file).toMillis() < zipTime) {
                                    LOG.info("logRotate, zip file {}", file);
                                    zipFile(file.toFile());
                                }
                            }
                        } catch (IOException e) {
                            LOG.error("cannot rotate {}", file, e);
                        }
                    });
        }
    }

    /**
     * Only the end of the full path is checked.
     */
    private boolean isZipFile(Path path) {
        return path.toString().endsWith(ZIP_SUFFIX);
    }

    /**
     * Writes file + ".zip" beside the source with one entry named after the source file, copying
     * in 8 KB chunks until read returns -1 at end of stream.
     */
    private void zipFile(File file) {
        String fileAbsolutePath = file.getAbsolutePath();
        String zipFileName = fileAbsolutePath + ZIP_SUFFIX;
        byte[] buf = new byte[8192];
        try (InputStream input = new FileInputStream(file); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFileName))) {
            ZipEntry entry = new ZipEntry(file.getName());
            zip.putNextEntry(entry);
            int bytes = input.read(buf);
            while (bytes > 0) {
                zip.write(buf, 0, bytes);
                bytes = input.read(buf);
            }
            // finish writes the archive's central directory before the try-with-resources closes
            // both streams.
            zip.finish();
            LOG.info("zip {} -> {}", fileAbsolutePath, zipFileName);
        } catch (Exception e) {
            LOG.error("cannot zip: {} ", fileAbsolutePath, e);
            return;
        }
        // The source is deleted only once the zip is written, so a failed zip keeps it for the next run.
        file.delete();
        LOG.info("zip deleted origin {}", fileAbsolutePath);
    }

    @Override
    public void close() {
        // Stops new rotation runs, then waits up to 5 s for the writer executor, forcing it down
        // with shutdownNow if it has not finished.
        scheduler.shutdown();
        running = false;
        try {
            boolean finish = writer.awaitTermination(5, TimeUnit.SECONDS);
            if (!finish) {
                writer.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOG.error("{} was interrupted, now exit", Thread.currentThread().getName());
        }
    }
}
