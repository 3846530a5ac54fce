/*
 * Tests J4LogFactory against real files in a JUnit temporary directory. It checks line order and
 * directory creation, file naming by date pattern and suffix, and one instance per name. It also
 * checks that the background job deletes and zips aged files, and that lines queued when main
 * returns still reach disk. Writing is asynchronous, so each test polls with await before reading.
 */
package com.sybefen.j4log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J4LogFactoryTest {
    @TempDir
    Path dir;

    static String today(String pattern) {
        return LocalDate.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * Polls every 200 ms until done is true or millis have passed. On timeout it returns quietly
     * and leaves the following assertion to report the failure.
     */
    static void await(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
    }

    @Test
    void writesLinesInOrderToANewDirectory() throws Exception {
        // The sub directory does not exist yet, so this test also expects the factory to create
        // it.
        String name = dir.resolve("sub/app.log").toString();
        J4Log log = J4LogFactory.create(name, RollingPolicy.DAY, 7);
        log.log("first");
        log.log("second");
        Path file = Path.of(name + '.' + today("yyyy-MM-dd"));
        await(5000, () -> file.toFile().exists());
        assertEquals(List.of("first", "second"), Files.readAllLines(file));
    }

    @Test
    void namesFileByPatternAndSuffixAndKeepsOneInstancePerName() throws Exception {
        String name = dir.resolve("named.log").toString();
        J4Log log = J4LogFactory.create(name, RollingPolicy.DAY, 7, "yyyyMMdd", ".txt");
        // Creating again with another policy and keep count returns the first instance, so HOUR
        // and 3 have no effect.
        assertSame(log, J4LogFactory.create(name, RollingPolicy.HOUR, 3));
        assertSame(log, J4LogFactory.get(name));
        log.log("line");
        File file = new File(name + '.' + today("yyyyMMdd") + ".txt");
        await(5000, file::exists);
        assertEquals(List.of("line"), Files.readAllLines(file.toPath()));
    }

    @Test
    void rotatesDeletesAndZipsOldFiles() throws Exception {
        // a DAY log created again as MINUTE stays a DAY log, rotated only at 00:00
        String daily = dir.resolve("day.log").toString();
        J4LogFactory.create(daily, RollingPolicy.DAY, 1);
        J4LogFactory.create(daily, RollingPolicy.MINUTE, 1);
        // Two days is 2880 minutes, far past a keep of 1 under either policy, so this file
        // survives only if the log still rotates daily.
        Path dailyOld = aged(daily + ".a", 2 * 24 * 60);
        // a zip that cannot be written keeps its source
        String failing = dir.resolve("fail.log").toString();
        J4LogFactory.create(failing, RollingPolicy.MINUTE, 5, null, null, 2);
        // A directory at the zip's path makes fail.log.a.zip impossible to write.
        Files.createDirectory(Path.of(failing + ".a.zip"));
        Path unzipped = aged(failing + ".a", 3);
        String name = dir.resolve("rot.log").toString();
        J4LogFactory.create(name, RollingPolicy.MINUTE, 5);
        // The assertions below expect three age bands: older than 5 minutes is deleted, 2 to 5
        // minutes is zipped, and newer files are kept. For example, the 10-minute .a and 8-minute
        // .c.zip go, the 3-minute .b becomes .b.zip, and the 4-minute .d.zip and 0-minute .e stay.
        J4LogFactory.update(name, 5, 2);
        Path expired = aged(name + ".a", 10);
        Path toZip = aged(name + ".b", 3);
        Path expiredZip = aged(name + ".c.zip", 8);
        Path keptZip = aged(name + ".d.zip", 4);
        Path fresh = aged(name + ".e", 0);
        Path zipped = Path.of(toZip + ".zip");
        // the rotate job runs every 60 s
        await(75_000, () -> !Files.exists(expired) && Files.exists(zipped) && !Files.exists(expiredZip));
        assertFalse(Files.exists(expired));
        assertTrue(Files.exists(zipped));
        assertFalse(Files.exists(toZip));
        assertFalse(Files.exists(expiredZip));
        assertTrue(Files.exists(keptZip));
        assertTrue(Files.exists(fresh));
        assertTrue(Files.exists(dailyOld));
        assertTrue(Files.exists(unzipped));
    }

    private static Path aged(String name, int minutes) throws Exception {
        Path file = Files.writeString(Path.of(name), "x\n");
        // Backdates the modification time; for example, 3 minutes moves it back 180,000 ms. The
        // long literal keeps the product in long arithmetic.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - minutes * 60_000L));
        return file;
    }

    @Test
    void writesQueuedLinesAtExit() throws Exception {
        String name = dir.resolve("exit.log").toString();
        // Starts a child JVM from the same java binary and class path, running this class's main
        // with the log name. inheritIO passes the child's output to the test console.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), J4LogFactoryTest.class.getName(), name)
                .inheritIO().start();
        // Exit code 0 means main returned normally, so the file check that follows shows the
        // queued line was written during shutdown.
        assertEquals(0, process.waitFor());
        assertEquals(List.of("at exit"), Files.readAllLines(Path.of(name + '.' + today("yyyy-MM-dd"))));
    }

    /**
     * Run by writesQueuedLinesAtExit in a JVM of its own: it logs and returns at once.
     */
    public static void main(String[] args) {
        J4LogFactory.create(args[0], RollingPolicy.DAY, 7).log("at exit");
    }
}
