package com.sybefen.j4log;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Queues;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Queue;

class J4LogImpl implements J4Log {
    private final String path;
    private final RollingPolicy policy;
    private int backup;
    private final String suffix;
    private final String datePattern;
    private int compressDelay;
    //当前写入队列
    private Queue<String> items = Queues.newConcurrentLinkedQueue();

    J4LogImpl(String path, RollingPolicy policy, int backup, String datePattern, String suffix, int compressDelay) {
        this.path = path;
        this.policy = policy;
        this.backup = backup;
        this.datePattern = datePattern;
        this.suffix = suffix;
        this.compressDelay = compressDelay;
    }

    public RollingPolicy getPolicy() {
        return policy;
    }


    public int getBackup() {
        // backup ≤ 0 falls back to 7 periods, for example 7 days under DAY.
        return backup > 0 ? backup : 7;
    }


    public String getPath() {
        return path;
    }

    public int getCompressDelay() {
        return compressDelay;
    }

    public void setBackup(int backup) {
        this.backup = backup;
    }

    public void setCompressDelay(int compressDelay) {
        this.compressDelay = compressDelay;
    }

    /**
     * 实际写日志，每500ms由writer线程执行
     * 如果出现 NoSuchFileException，外部捕获后会创建日志所在目录
     */
    @SuppressWarnings("ConstantConditions")
    public void writeLog() throws Exception {
        // An empty queue creates no file, so idle periods leave no empty files.
        if (items.isEmpty()) {
            return;
        }
        // The name is taken at flush time, so a line logged just before a period boundary can land
        // in the next period's file. The form is path.<date>[suffix], for example
        // path.yyyy-MM-dd.txt under DAY.
        String file = path + '.' + getDateFormat() + MoreObjects.firstNonNull(suffix, "");
        //append only
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(file), Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            // Swapping in a fresh queue lets log() keep adding while the snapshot is written outside
            // the lock. The swap comes once the file is open, so a missing directory leaves the
            // batch queued for the next run.
            Queue<String> snapshot;
            //交换，与log方法使用同一把锁，交换后log方法不会再添加数据到snapshot队列中
            synchronized (this) {
                snapshot = this.items;
                this.items = Queues.newConcurrentLinkedQueue();
            }
            for (String line : snapshot) {
                writer.write(line);
                // Each message becomes exactly one line. Messages containing '\n' span several.
                writer.write('\n');
            }
            writer.flush();
        }
    }

    private String getDateFormat() {
        LocalDateTime now = LocalDateTime.now();
        switch (policy) {
            case MINUTE:
                return now.format(DateTimeFormatter.ofPattern(MoreObjects.firstNonNull(datePattern, "yyyy-MM-dd.HH.mm")));
            case HOUR:
                return now.format(DateTimeFormatter.ofPattern(MoreObjects.firstNonNull(datePattern, "yyyy-MM-dd.HH")));
            case DAY:
                return now.format(DateTimeFormatter.ofPattern(MoreObjects.firstNonNull(datePattern, "yyyy-MM-dd")));
            // Unreachable for the three policies. It would yield a name ending in '.'.
            default:
                return "";
        }
    }

    @Override
    public synchronized void log(String message) {
        // Locks only for the add, against the writer's swap. The line reaches disk on the next
        // writer run, about every 500 ms.
        items.add(message);
    }
}
