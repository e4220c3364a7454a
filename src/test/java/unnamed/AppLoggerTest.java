/*
 * Tests AppLogger against a temporary directory with a fake clock: each test builds a logger over
 * dir/logs and dir/export, starts it, feeds it records or files, and inspects the files it leaves.
 * The logger works on its own thread and answers through callbacks, so await blocks for a result
 * and list doubles as a barrier before files are read. The helpers rebuild the expected segment
 * names, line prefixes and checkpoint bytes so the assertions can match exact text.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public final class AppLoggerTest {
    /**
     * JUnit gives each test a fresh directory, so no files carry over between tests.
     */
    @TempDir
    public File dir;
    /**
     * The fake clock starts on a whole second, so the milliseconds in every prefix built from it
     * read .000. Tests move time by changing this value.
     */
    public final AtomicLong now = new AtomicLong(System.currentTimeMillis() / 1000L * 1000L);

    public File logs() {
        return new File(this.dir, "logs");
    }

    public AppLogger logger(AppLogger.Limits limits) {
        // The clock reads now on every call, so addAndGet in a test moves the logger's time.
        return new AppLogger(logs(), new File(this.dir, "export"), 4242, () -> "TestDevice", limits, this.now::get);
    }

    public AppLogger defaults() {
        // Mask 127 leaves all seven Limits arguments at their defaults, so the zeros are ignored.
        return logger(new AppLogger.Limits(0L, 0L, 0L, 0, 0L, 0, 0L, 127, null));
    }

    public static AppLogger start(AppLogger logger, Function1 backfill) throws Exception {
        // Returns only after the ready callback has run, so the first segment exists.
        await(ready -> logger.start(backfill, ready));
        return logger;
    }

    public static Object await(Consumer<Function1> call) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        call.accept(result::complete);
        // The 10-second limit turns a callback that never arrives into a failure instead of a
        // hang.
        return result.get(10L, TimeUnit.SECONDS);
    }

    // Returns once the records queued before it are written.
    public static List<AppLogger.LogEntry> list(AppLogger logger) throws Exception {
        return (List<AppLogger.LogEntry>) await(logger::listLogs);
    }

    public LogRecord record(long ms, String message, boolean advancesCheckpoint) {
        // pid 4242, tid 7 and tag Test match what prefix expects; the time goes from milliseconds
        // to microseconds.
        return new LogRecord(ms * 1000L, 4242, 7, 'I', "Test", message, advancesCheckpoint);
    }

    public File segment(long startMs, int seq) {
        // Builds the name stamp_p4242_seq.log that the logger gives a segment starting at startMs.
        return new File(logs(), AppLogger.FILE_TIME_FORMAT.format(Instant.ofEpochMilli(startMs)) + "_p4242_" + seq + ".log");
    }

    public static String prefix(long ms) {
        // The date part uses the local zone and the milliseconds are padded to three digits, so
        // 7,000 ms gives a prefix ending in .000.
        return AppLogger.LOG_TIME_FORMAT.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())) + String.format(".%03d  4242     7 I Test: ", ms % 1000L);
    }

    public static String read(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        // Files named .gz are unpacked, so the same helper reads both live and rotated segments.
        try (InputStream stream = file.getName().endsWith(".gz") ? new GZIPInputStream(input) : input) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static File write(File file, String text, boolean gzip) throws IOException {
        file.getParentFile().mkdirs();
        // Some tests write plain bytes under a .gz name when only the file's size or presence
        // matters.
        try (OutputStream output = gzip ? new GZIPOutputStream(Files.newOutputStream(file.toPath())) : Files.newOutputStream(file.toPath())) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static Map<String, String> unzip(File file) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // The LinkedHashMap keeps the zip's entry order for order assertions.
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    public static long checkpoint(File logs) throws IOException {
        // The state file is two longs; the first is the checkpoint in microseconds, and the second
        // is not checked here.
        byte[] state = Files.readAllBytes(new File(logs, "state").toPath());
        assertEquals(16, state.length);
        return ByteBuffer.wrap(state).getLong();
    }

    @Test
    public void startCleansBackfillsGzipsAndOpensSegment() throws Exception {
        File old = write(new File(logs(), "20200101T000000Z_p111_1.log"), "old line\n", false);
        File stray = write(new File(logs(), "20200101T000000Z_p111_2.log.gz.tmp"), "x", false);
        File exitTmp = write(new File(logs(), "exits/20200101T000000Z_a.txt.tmp"), "x", false);
        File exported = write(new File(this.dir, "export/old.zip"), "x", false);
        // The stored checkpoint is 5,000,000 µs, that is 5,000 ms.
        Files.write(new File(logs(), "state").toPath(), ByteBuffer.allocate(16).putLong(5_000_000L).putLong(0L).array());
        List<Object> asked = new ArrayList<>();
        AppLogger logger = defaults();
        CompletableFuture<Object> ready = new CompletableFuture<>();
        // The backfill hands back records newest first, which checks that they are written in the
        // order given.
        logger.start(since -> {
            asked.add(since);
            return List.of(record(7_000L, "recovered one", true), record(6_000L, "recovered two", true));
        }, started -> {
            ready.complete(started);
            // The ready callback throws to show that its error is logged in the new segment and
            // does not stop the logger.
            throw new IllegalStateException("boom");
        });
        // The ready callback receives the logger itself.
        assertEquals(logger, ready.get(10L, TimeUnit.SECONDS));
        // Used only as a barrier, so the backfill and cleanup have finished before the checks.
        list(logger);

        // The backfill is asked once, with the stored checkpoint.
        assertEquals(List.of(5_000_000L), asked);
        // Leftover .tmp files, old exports and the plain segment of another process are all gone,
        // and that segment survives only in gzipped form.
        assertFalse(stray.exists() || exitTmp.exists() || exported.exists() || old.exists());
        String recovered = read(new File(old.getPath() + ".gz"));
        assertTrue(recovered.startsWith("old line\n"));
        // A header line in the recovered segment carries the old pid 111 and the record count 2.
        assertTrue(recovered.contains(" 111   111 I AppLog: ---- \u4e0b\u9762 2 \u884c"));
        assertTrue(recovered.contains(prefix(7_000L) + "recovered one\n" + prefix(6_000L) + "recovered two\n"));
        // The checkpoint moves to the newest recovered record: 7,000 ms becomes 7,000,000 µs.
        assertEquals(7_000_000L, checkpoint(logs()));
        // The new segment is sequence 1, named from the start time now.
        String opened = read(segment(this.now.get(), 1));
        assertTrue(opened.contains("I AppLog: ==== \u7b2c 1 \u6bb5\uff08\u8fdb\u7a0b\u542f\u52a8\uff09| TestDevice | \u65f6\u533a "));
        assertTrue(opened.contains("W AppLog: \u542f\u52a8\u4efb\u52a1\u51fa\u9519\uff1ajava.lang.IllegalStateException: boom"));
    }

    @Test
    public void writesRecordsAsLinesAndMovesCheckpointToNewestFlagged() throws Exception {
        AppLogger logger = start(defaults(), null);
        // t lies 5 seconds in the past, so none of the times below is later than the clock.
        long t = this.now.get() - 5_000L;
        // The CRLF and the blank line check how a message is split into lines.
        logger.enqueue(record(t + 250L, "first\r\n\nsecond", true));
        logger.enqueue(record(t + 900L, "not a checkpoint", false));
        logger.enqueue(record(t - 1_000L, "older", true));
        list(logger);

        String text = read(segment(this.now.get(), 1));
        // The message becomes two lines with the same prefix; the \r and the empty line are
        // dropped.
        assertTrue(text.contains(prefix(t + 250L) + "first\n" + prefix(t + 250L) + "second\n" + prefix(t + 900L) + "not a checkpoint\n"));
        // Only the newest flagged record counts: the later unflagged one and the older flagged one
        // leave the checkpoint at (t+250)·1000.
        assertEquals((t + 250L) * 1000L, checkpoint(logs()));
    }

    @Test
    public void perMinuteBudgetAndQueueDropsAreReported() throws Exception {
        // Mask 111 has only the bit for the fifth argument clear, so only 2048, the per-minute
        // byte budget, is set.
        AppLogger logger = start(logger(new AppLogger.Limits(0L, 0L, 0L, 0, 2048L, 0, 0L, 111, null)), null);
        // Each line is over 976 bytes with its prefix, so two fit in 2048 bytes and the third goes
        // over.
        String message = "x".repeat(975);
        for (int i = 0; i < 4; i++) {
            logger.enqueue(record(this.now.get(), message + i, true));
        }
        list(logger);
        // 61 seconds later the budget window has passed, so the next record is written again.
        this.now.addAndGet(61_000L);
        // Setting the counter directly stands in for records lost to a full queue.
        logger.queueDropped.set(5);
        logger.enqueue(record(this.now.get(), "after", true));
        list(logger);

        // The segment is named from the start time, 61 seconds before the current clock.
        String text = read(segment(this.now.get() - 61_000L, 1));
        assertTrue(text.contains(message + "0\n") && text.contains(message + "1\n"));
        // The third and fourth lines went over the budget.
        assertFalse(text.contains(message + "2") || text.contains(message + "3"));
        // The first warning carries the queue-drop count 5.
        assertTrue(text.contains("W AppLog: \u65e5\u5fd7\u961f\u5217\u6ee1\uff0c\u4e22\u5f03 5 \u884c\n"));
        // The second warning carries the limit, 2 KB, and the 2 dropped lines.
        assertTrue(text.contains("W AppLog: \u4e00\u5206\u949f\u5185\u5199\u5165\u8d85\u8fc7 2 KB\uff0c\u4e22\u5f03 2 \u884c\n"));
        // Both warnings come before the record that follows them.
        assertTrue(text.endsWith("after\n"));
    }

    @Test
    public void rotatesFullSegmentAndPrunesOldAndOverTotal() throws Exception {
        // Mask 120 has the low three bits clear, so 300, 1500 and 86,400,000 are taken, and the
        // rest stay at their defaults.
        AppLogger logger = start(logger(new AppLogger.Limits(300L, 1500L, 86_400_000L, 0, 0L, 0, 0L, 120, null)), null);
        File aged = write(new File(logs(), "20200101T000000Z_p1_1.log.gz"), "aged", false);
        // Two days old, which is past the one-day age limit.
        aged.setLastModified(this.now.get() - 2 * 86_400_000L);
        // 1400 bytes, which together with the rotated segment goes over the 1500-byte total.
        File big = write(new File(logs(), "20200102T000000Z_p1_1.log.gz"), "b".repeat(1400), false);
        // One 300-character line plus its prefix fills the 300-byte segment and forces a rotation.
        logger.enqueue(record(this.now.get(), "y".repeat(300), true));
        list(logger);

        // The aged file is removed by age, the big one by the total, and segment 1 is left only as
        // a .gz.
        assertFalse(aged.exists() || big.exists() || segment(this.now.get(), 1).exists());
        assertTrue(read(new File(segment(this.now.get(), 1).getPath() + ".gz")).contains("y".repeat(300)));
        // Rotation opens sequence 2 with a header that names it as the next segment.
        assertTrue(read(segment(this.now.get(), 2)).contains("==== \u7b2c 2 \u6bb5\uff08\u63a5\u4e0a\u4e00\u6bb5\uff09"));
    }

    @Test
    public void writeExitStoresRecordAndPrunesByCountAndBytes() throws Exception {
        // Mask 31 leaves the sixth and seventh arguments in use: at most 2 exit files and 100
        // bytes.
        AppLogger logger = start(logger(new AppLogger.Limits(0L, 0L, 0L, 0, 0L, 2, 100L, 31, null)), null);
        long t = this.now.get();
        logger.writeExit("a.txt", new byte[10], t - 3_000L);
        logger.writeExit("b.txt", new byte[10], t - 2_000L);
        File c = new File(logs(), "exits/" + AppLogger.FILE_TIME_FORMAT.format(Instant.ofEpochMilli(t - 1_000L)) + "_c.txt");
        logger.writeExit("c.txt", "crash".getBytes(StandardCharsets.UTF_8), t - 1_000L);
        // After three writes the count limit of 2 drops a.txt, the oldest.
        assertEquals(List.of("b.txt", "c.txt"), exitNames());
        assertEquals("crash", read(c));
        // The file's modified time is set to the exit's own time, not the time it was written.
        assertEquals(t - 1_000L, c.lastModified());

        // With d.txt at 96 bytes, keeping c.txt as well makes 101 bytes, over 100, so both c.txt
        // and b.txt go.
        logger.writeExit("d.txt", new byte[96], t);
        assertEquals(List.of("d.txt"), exitNames());
    }

    public List<String> exitNames() {
        List<String> names = new ArrayList<>();
        for (File file : new File(logs(), "exits").listFiles()) {
            // Removes the 17-character stamp and underscore, as in 20200101T000000Z_, leaving the
            // exit's own name.
            names.add(file.getName().substring(17));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void listGivesSegmentsAndExitsNewestFirst() throws Exception {
        // This segment from another process exists before start and must be listed, not cleaned
        // up.
        write(new File(logs(), "20200101T000000Z_p111_3.log.gz"), "hello\n", true);
        AppLogger logger = start(defaults(), null);
        // The exit lies 10 seconds back, between the active segment and the 2020 file.
        logger.writeExit("anr.txt", new byte[3], this.now.get() - 10_000L);
        List<AppLogger.LogEntry> entries = list(logger);

        // Two segments and one exit, newest first.
        assertEquals(3, entries.size());
        // The active segment has just started, so startMs and endMs are both now, and bytes is its
        // current length.
        assertEquals(Map.of("name", segment(this.now.get(), 1).getName(), "kind", "log", "startMs", this.now.get(), "endMs", this.now.get(),
                "bytes", segment(this.now.get(), 1).length(), "pid", 4242, "seq", 1, "active", true), entries.get(0).toMap());
        // toMap keeps a fixed key order.
        assertEquals(List.of("name", "kind", "startMs", "endMs", "bytes", "pid", "seq", "active"), new ArrayList<>(entries.get(0).toMap().keySet()));
        assertTrue(entries.get(1).name.startsWith("exits/") && entries.get(1).name.endsWith("_anr.txt"));
        assertEquals("exit", entries.get(1).kind);
        assertEquals("20200101T000000Z_p111_3.log.gz", entries.get(2).name);
        // 6 is the unpacked length of "hello\n"; a gzip file of that text is larger.
        assertEquals(6L, entries.get(2).bytes);
        assertEquals(3, entries.get(2).seq);
        assertFalse(entries.get(2).active);
    }

    @Test
    public void bundleZipsSegmentsExitsAndReadme() throws Exception {
        File gz = write(new File(logs(), "20200101T000000Z_p111_1.log.gz"), "gzipped text\n", true);
        AppLogger logger = start(defaults(), null);
        logger.enqueue(record(this.now.get(), "plain text", true));
        logger.writeExit("anr.txt", "trace".getBytes(StandardCharsets.UTF_8), this.now.get());
        // A start of 0 puts every segment and exit in the bundle.
        AppLogger.BundleInfo bundle = (AppLogger.BundleInfo) await(callback -> logger.bundle(0L, callback));

        // Only segments are counted, not the exit.
        assertEquals(2, bundle.segments);
        // The bundle is written into the export directory.
        assertEquals(new File(this.dir, "export"), new File(bundle.path).getParentFile());
        Map<String, String> zip = unzip(new File(bundle.path));
        AppLogger.LogSegment old = logger.parseSegment(gz);
        String oldName = logger.displayName(old);
        String activeName = logger.displayName(logger.parseSegment(segment(this.now.get(), 1)));
        String exitName = "exits/" + logger.formatFileStamp(this.now.get()) + "_anr.txt";
        // Segments come oldest first, then the exits, and the README comes last.
        assertEquals(List.of(oldName, activeName, exitName, "README.txt"), new ArrayList<>(zip.keySet()));
        // Gzipped segments are stored unpacked in the zip.
        assertEquals("gzipped text\n", zip.get(oldName));
        assertTrue(zip.get(activeName).endsWith("plain text\n"));
        assertEquals("trace", zip.get(exitName));
        // The README lists each entry with its size in bytes: "trace" is 5 B.
        assertTrue(zip.get("README.txt").contains("  " + exitName + "  5 B\n"));
        // Nothing starts after a point an hour ahead, so the bundle is null.
        assertNull(await(callback -> logger.bundle(this.now.get() + 3_600_000L, callback)));

        // A segment that is gone since it was listed is left out of the zip, the total and the listing.
        File target = new File(this.dir, "partial.zip");
        // The start time matches the stamp in the file name; the file itself was never written.
        AppLogger.LogSegment missing = new AppLogger.LogSegment(new File(logs(), "20200102T000000Z_p111_1.log"), 1577923200000L, 111, 1, false);
        // 13 is the length of "gzipped text\n", the one segment that could be read.
        assertEquals(13L, logger.writeZip(target, List.of(missing, old), List.of(), List.of(), this.now.get(), "partial"));
        Map<String, String> partial = unzip(target);
        assertEquals(List.of(oldName, "README.txt"), new ArrayList<>(partial.keySet()));
        assertFalse(partial.get("README.txt").contains(logger.displayName(missing)));
    }

    @Test
    public void exportGivesOneFileAsGzipSeveralAsZipAndNullForNoMatch() throws Exception {
        AppLogger logger = start(defaults(), null);
        logger.enqueue(record(this.now.get(), "exported", true));
        logger.writeExit("anr.txt", "trace".getBytes(StandardCharsets.UTF_8), this.now.get());
        List<AppLogger.LogEntry> entries = list(logger);
        File active = segment(this.now.get(), 1);

        // Mask 2 leaves extras at its default.
        AppLogger.ExportResult one = (AppLogger.ExportResult) await(callback -> AppLogger.export$default(logger, List.of(active.getName()), null, callback, 2, null));
        assertEquals(logger.displayName(logger.parseSegment(active)), one.fileName);
        assertEquals("text/plain; charset=utf-8", one.contentType);
        // A single file is exported gzipped, and its metadata describes the unpacked text.
        assertEquals("gzip", one.encoding);
        assertEquals(read(active), read(new File(one.path)));
        // rawBytes is the size before compression.
        assertEquals(active.length(), one.rawBytes);

        // Newest first, these are the active segment and the exit.
        List<String> names = List.of(entries.get(0).name, entries.get(1).name);
        List<Pair> extras = List.of(TuplesKt.to("extra.json", "{}".getBytes(StandardCharsets.UTF_8)));
        AppLogger.ExportResult several = (AppLogger.ExportResult) await(callback -> logger.export(names, extras, callback));
        assertEquals(3, several.fileCount);
        assertEquals("application/zip", several.contentType);
        // The sizes add up: the segment, plus 5 for "trace", plus 2 for "{}".
        assertEquals(active.length() + 5L + 2L, several.rawBytes);
        // The three files plus the README.
        assertEquals(4, unzip(new File(several.path)).size());
        assertTrue(unzip(new File(several.path)).get("README.txt").contains("  extra.json  2 B\n"));

        // A name that matches no segment or exit gives null, not an empty zip.
        assertNull(await(callback -> logger.export(List.of("nothing.log"), List.of(), callback)));
    }

    @Test
    public void redactorMasksSecretsAndKeepsOrdinaryText() {
        Redactor redactor = Redactor.INSTANCE;
        // Keys that end in token, password or pwd are masked, and the value stops at & or a space,
        // so page=2 survives.
        assertEquals("GET /a?access_token=***&page=2 refreshToken: *** Password=*** pwd=***",
                redactor.redact("GET /a?access_token=abc.def&page=2 refreshToken: r-1 Password=hunter2 pwd=p"));
        // Quoted values are masked up to the closing quote, so "t t" loses its space as well,
        // while an unlisted key keeps its value.
        assertEquals("{\"token\":\"***\",\"smsCode\":\"***\",\"sign\": \"***\",\"user\":\"bob\"}",
                redactor.redact("{\"token\":\"t t\",\"smsCode\":\"123456\",\"sign\": \"ab\",\"user\":\"bob\"}"));
        assertEquals("captcha=*** verifyCode: *** OTP=*** signature=***", redactor.redact("captcha=x1 verifyCode: 0042 OTP=9 signature=zz"));
        // Cookie values run to the end of the line, so every pair is masked.
        assertEquals("Cookie: ***\nSet-Cookie: ***", redactor.redact("Cookie: sid=1; uid=2\nSet-Cookie: sid=3; Path=/"));
        assertEquals("call *** and ***, mail ***.", redactor.redact("call 13812345678 and 11010519491231002X, mail a.b@example.com."));
        // Both Bearer words lose their value, and a three-part eyJ token is masked whole.
        assertEquals("Authorization: Bearer *** jwt ***", redactor.redact("Authorization: Bearer abc-123.x jwt eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.sig_-1"));
        // Each part escapes a pattern: design has letters before sign, "tokens left" has no
        // separator, 128… has second digit 2, 20 digits are too many, and key is not a listed
        // name.
        String ordinary = "pid 4242 at 1734220800123 took 12345678901234567890ns design=ok tokens left 3 phone 12812345678 key=value";
        assertEquals(ordinary, redactor.redact(ordinary));
    }
}
