/*
 * Keeps a size- and age-limited on-disk log that one background writer thread, started by start,
 * fills. Producers hand records to the bounded pending queue. The writer drains them in batches,
 * redacts and formats them into prefixed lines, applies a one-minute byte budget, appends them to
 * the current segment file, and rotates to a new segment once the old one is full, gzipping the
 * old one. The time of the newest written record is kept as a checkpoint in the state file, so the
 * next start can backfill the previous segment before compressing it. Listing, bundling and
 * exporting are posted as tasks that run on the writer thread between batches.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class AppLogger {
    public static final Companion Companion = new Companion(null);
    // Queued only to wake the writer thread; it is never written out.
    public static final LogRecord EMPTY_ENTRY = new LogRecord(0L, 0, 0, 'V', "", "", false, 64, null);
    /**
     * Matches segment file names such as STAMP_p123_4.log with an optional .gz. Group 1 is the UTC
     * stamp, 2 the pid, 3 the sequence number and 4 the .gz suffix or an empty string. A name
     * ending in .tmp never matches.
     */
    public static final Regex SEGMENT_NAME_PATTERN = new Regex("^(\\d{8}T\\d{6}Z)_p(\\d+)_(\\d+)\\.log(\\.gz)?$");
    /**
     * Fixed-width UTC stamp used in segment and exit file names, so sorting names as strings puts
     * them in time order, and parsing a name gives back the instant whatever the device zone is.
     */
    public static final DateTimeFormatter FILE_TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            .withZone(ZoneOffset.UTC);
    /**
     * Carries no zone; callers attach the current zoneId, so names shown in exports use local time
     * while file names on disk stay in UTC.
     */
    public static final DateTimeFormatter FILE_STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * Formats only the whole-second part of each line prefix; appendTimestamp caches its output
     * per second and appends the milliseconds itself.
     */
    public static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final DateTimeFormatter DISPLAY_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * One row of the listing from collectLogs. kind is "log" for a segment and "exit" for an exit
     * record, times are epoch milliseconds, and for a compressed segment bytes comes from
     * readGzipSize.
     */
    public static final class LogEntry {
        public final String name;
        public final String kind;
        public final long startMs;
        public final long endMs;
        public final long bytes;
        public final int pid;
        public final int seq;
        public final boolean active;

        public LogEntry(String name, String kind, long startMs, long endMs, long bytes, int pid, int seq, boolean active) {
            this.name = name;
            this.kind = kind;
            this.startMs = startMs;
            this.endMs = endMs;
            this.bytes = bytes;
            this.pid = pid;
            this.seq = seq;
            this.active = active;
        }

        public final long getStartMs() {
            return this.startMs;
        }

        /**
         * Keys equal the field names and the values are boxed.
         */
        public final Map toMap() {
            return MapsKt.mapOf(TuplesKt.to("name", this.name), TuplesKt.to("kind", this.kind), TuplesKt.to("startMs", this.startMs), TuplesKt.to("endMs", this.endMs), TuplesKt.to("bytes", this.bytes), TuplesKt.to("pid", this.pid), TuplesKt.to("seq", this.seq), TuplesKt.to("active", this.active));
        }
    }

    /**
     * Describes a zip made by bundleSince. fromMs is the earliest segment start and toMs the
     * latest segment modification time; both are zero when only exit records were bundled.
     */
    public static final class BundleInfo {
        public final String path;
        public final long bytes;
        public final int segments;
        public final long fromMs;
        public final long toMs;

        public BundleInfo(String path, long bytes, int segments, long fromMs, long toMs) {
            this.path = path;
            this.bytes = bytes;
            this.segments = segments;
            this.fromMs = fromMs;
            this.toMs = toMs;
        }

        /**
         * Keys match the field names one to one.
         */
        public final Map toMap() {
            return MapsKt.mapOf(TuplesKt.to("path", this.path), TuplesKt.to("bytes", this.bytes), TuplesKt.to("segments", this.segments), TuplesKt.to("fromMs", this.fromMs), TuplesKt.to("toMs", this.toMs));
        }
    }

    /**
     * Describes an export from exportFiles. bytes is the size on disk and rawBytes the input size.
     * encoding is "gzip" for a single file and null for a zip.
     */
    public static final class ExportResult {
        public final String path;
        public final long bytes;
        public final long rawBytes;
        public final String fileName;
        public final String contentType;
        public final String encoding;
        public final int fileCount;

        public ExportResult(String path, long bytes, long rawBytes, String fileName, String contentType, String encoding, int fileCount) {
            this.path = path;
            this.bytes = bytes;
            this.rawBytes = rawBytes;
            this.fileName = fileName;
            this.contentType = contentType;
            this.encoding = encoding;
            this.fileCount = fileCount;
        }

        /**
         * The file count is published under the key "files", not "fileCount".
         */
        public final Map toMap() {
            return MapsKt.mapOf(TuplesKt.to("path", this.path), TuplesKt.to("bytes", this.bytes), TuplesKt.to("rawBytes", this.rawBytes), TuplesKt.to("fileName", this.fileName), TuplesKt.to("contentType", this.contentType), TuplesKt.to("encoding", this.encoding), TuplesKt.to("files", this.fileCount));
        }
    }

    /**
     * Retention and throughput limits. segmentBytes triggers rotation, and totalBytes and maxAgeMs
     * bound stored segments. queueCapacity sizes the pending queue, bytesPerMinute caps line
     * volume per window, and the last two bound exit records.
     */
    public static final class Limits {
        public final long segmentBytes;
        public final long totalBytes;
        public final long maxAgeMs;
        public final int queueCapacity;
        public final long bytesPerMinute;
        public final int maxExitRecords;
        public final long maxExitBytes;

        public Limits(long segmentBytes, long totalBytes, long maxAgeMs, int queueCapacity, long bytesPerMinute, int maxExitRecords, long maxExitBytes) {
            this.segmentBytes = segmentBytes;
            this.totalBytes = totalBytes;
            this.maxAgeMs = maxAgeMs;
            this.queueCapacity = queueCapacity;
            this.bytesPerMinute = bytesPerMinute;
            this.maxExitRecords = maxExitRecords;
            this.maxExitBytes = maxExitBytes;
        }

        /**
         * Each set bit in mask swaps the matching argument for its default. Bit 1 gives 2 MiB
         * segments, 2 gives 48 MiB in total, 4 gives 604800000 ms (seven days), 8 gives a queue of
         * 8192, 16 gives 1 MiB per minute, 32 gives ten exit records and 64 gives 8 MiB of exits.
         * A mask of 127 takes every default.
         */
        public Limits(long segmentBytes, long totalBytes, long maxAgeMs, int queueCapacity, long bytesPerMinute, int maxExitRecords, long maxExitBytes, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? 2097152L : segmentBytes, (mask & 2) != 0 ? 50331648L : totalBytes, (mask & 4) != 0 ? 604800000L : maxAgeMs, (mask & 8) != 0 ? 8192 : queueCapacity, (mask & 16) != 0 ? 1048576L : bytesPerMinute, (mask & 32) != 0 ? 10 : maxExitRecords, (mask & 64) != 0 ? 8388608L : maxExitBytes);
        }

        public final long getBytesPerMinute() {
            return this.bytesPerMinute;
        }

        public final long getMaxAgeMs() {
            return this.maxAgeMs;
        }

        public final long getMaxExitBytes() {
            return this.maxExitBytes;
        }

        public final int getMaxExitRecords() {
            return this.maxExitRecords;
        }

        public final int getQueueCapacity() {
            return this.queueCapacity;
        }

        /**
         * Value equality over all seven fields; hashCode below combines the same fields, so equal
         * limits hash alike.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Limits)) {
                return false;
            }
            Limits limits = (Limits) other;
            if (this.segmentBytes != limits.segmentBytes) {
                return false;
            }
            if (this.totalBytes != limits.totalBytes) {
                return false;
            }
            if (this.maxAgeMs != limits.maxAgeMs) {
                return false;
            }
            if (this.queueCapacity != limits.queueCapacity) {
                return false;
            }
            if (this.bytesPerMinute != limits.bytesPerMinute) {
                return false;
            }
            if (this.maxExitRecords != limits.maxExitRecords) {
                return false;
            }
            return this.maxExitBytes == limits.maxExitBytes;
        }

        public final long getSegmentBytes() {
            return this.segmentBytes;
        }

        public final long getTotalBytes() {
            return this.totalBytes;
        }

        @Override
        public int hashCode() {
            return (((((Long.hashCode(this.segmentBytes) * 31 + Long.hashCode(this.totalBytes)) * 31 + Long.hashCode(this.maxAgeMs)) * 31 + Integer.hashCode(this.queueCapacity))
                    * 31 + Long.hashCode(this.bytesPerMinute)) * 31 + Integer.hashCode(this.maxExitRecords)) * 31 + Long.hashCode(this.maxExitBytes);
        }

        @Override
        public String toString() {
            return "Limits(segmentBytes=" + this.segmentBytes + ", totalBytes=" + this.totalBytes + ", maxAgeMs=" + this.maxAgeMs + ", queueCapacity=" + this.queueCapacity
                    + ", bytesPerMinute=" + this.bytesPerMinute + ", maxExitRecords=" + this.maxExitRecords + ", maxExitBytes=" + this.maxExitBytes + ")";
        }
    }

    /**
     * A segment file as described by its name through parseSegment; startMs is decoded from the
     * UTC stamp, not taken from the file's timestamps.
     */
    public static final class LogSegment {
        public final File file;
        public final long startMs;
        public final int pid;
        public final int seq;
        public final boolean compressed;

        public LogSegment(File file, long startMs, int pid, int seq, boolean compressed) {
            this.file = file;
            this.startMs = startMs;
            this.pid = pid;
            this.seq = seq;
            this.compressed = compressed;
        }

        public final boolean isCompressed() {
            return this.compressed;
        }

        public final File getFile() {
            return this.file;
        }

        public final int getPid() {
            return this.pid;
        }

        public final int getSeq() {
            return this.seq;
        }

        public final long getStartMs() {
            return this.startMs;
        }
    }

    public final File logDir;
    public final File exportDir;
    public final int pid;
    public final Limits limits;
    /**
     * Source of the current time in epoch milliseconds for rotation, retries, rate windows,
     * pruning, system lines and export names.
     */
    public final Function0 clock;
    /**
     * Device description, computed from the provider on first use and reused after that; the lazy
     * value takes no lock.
     */
    public final Lazy deviceInfo;
    /**
     * Zone used for line timestamps and display names; refreshZone replaces it when the system
     * default changes.
     */
    public ZoneId zoneId;
    /**
     * Bounded hand-off from producers to the writer thread, sized from Limits.queueCapacity.
     * EMPTY_ENTRY is also placed here to wake the writer.
     */
    public final ArrayBlockingQueue<LogRecord> pending;
    /**
     * Work posted through post, run on the writer thread after the records drained ahead of it.
     */
    public final ConcurrentLinkedQueue<Function0> tasks;
    /**
     * Count of queue losses waiting to be reported; appendDropNotices reads and zeroes it in one
     * atomic step.
     */
    public final AtomicInteger queueDropped;
    public final File exitsDir;
    /**
     * Holds two big-endian longs, checkpointUs and then checkpointSeq, 16 bytes in all.
     */
    public final File stateFile;
    /**
     * Line builder reused for each batch; writeBatch and reportDrops clear it first, so its
     * contents are valid only until the next batch.
     */
    public final StringBuilder lineBuffer;
    /**
     * Epoch second whose formatted text is in cachedPrefix; Long.MIN_VALUE means nothing is cached
     * and forces a fresh format.
     */
    public long cachedSecond;
    public String cachedPrefix;
    /**
     * Time in microseconds of the newest checkpoint-advancing record known to be written.
     * writeBatch and backfill only ever raise it, and saveState persists it.
     */
    public long checkpointUs;
    /**
     * Set by loadState and setCheckpointSeq and saved together with checkpointUs on each
     * saveState.
     */
    public long checkpointSeq;
    /**
     * State file handle kept open between saves; it is null until the first save and again after a
     * failed one.
     */
    public RandomAccessFile stateAccess;
    public FileOutputStream segmentStream;
    public File currentFile;
    /**
     * Bytes in the current segment, counting any content it already had when opened; compared
     * against segmentBytes to decide rotation.
     */
    public long currentFileBytes;
    /**
     * Count of open attempts by this logger, used as the sequence number in file names.
     */
    public int segmentIndex;
    /**
     * Earliest time writeToSegment may try to reopen a segment after an open or write failure.
     */
    public long retryAfterMs;
    /**
     * Start of the current one-minute rate window; windowBytes counts the bytes reserved in it and
     * windowDropped the lines refused in it.
     */
    public long windowStartMs;
    public long windowBytes;
    public int windowDropped;
    /**
     * Refused lines from windows already closed, waiting to be reported by appendDropNotices.
     */
    public int droppedLines;

    /**
     * Bit 0x10 of mask swaps limits for the all-default Limits, and bit 0x20 swaps clock for
     * SystemClock.INSTANCE.
     */
    public AppLogger(File logDir, File exportDirectory, int pid, Function0 deviceInfoProvider, Limits limits, Function0 clock, int mask, DefaultConstructorMarker marker) {
        this(logDir, exportDirectory, pid, deviceInfoProvider,
                (mask & 0x10) != 0 ? new Limits(0L, 0L, 0L, 0, 0L, 0, 0L, 127, null) : limits,
                (mask & 0x20) != 0 ? SystemClock.INSTANCE : clock);
    }

    /**
     * Only sets up fields. No directory, file or thread is touched until start runs initialize on
     * the writer thread, and the device provider is not called here.
     */
    public AppLogger(File logDir, File exportDirectory, int pid, Function0 deviceInfoProvider, Limits limits, Function0 clock) {
        this.logDir = logDir;
        this.exportDir = exportDirectory;
        this.pid = pid;
        this.limits = limits;
        this.clock = clock;
        this.deviceInfo = LazyKt.lazy(LazyThreadSafetyMode.NONE, deviceInfoProvider);
        this.pending = new ArrayBlockingQueue<LogRecord>(limits.getQueueCapacity());
        this.tasks = new ConcurrentLinkedQueue<Function0>();
        this.queueDropped = new AtomicInteger();
        this.exitsDir = new File(this.logDir, "exits");
        this.stateFile = new File(this.logDir, "state");
        this.lineBuffer = new StringBuilder(65536);
        this.zoneId = ZoneId.systemDefault();
        this.cachedSecond = Long.MIN_VALUE;
        this.cachedPrefix = "";
    }

    /**
     * Thread body used by start.
     */
    public static void runWriterTask(AppLogger logger, Function1 backfill, Function1 onReady) {
        logger.runWriter(backfill, onReady);
    }

    /**
     * Builds a bundle on the writer thread. A failure is logged as a warning and passed to the
     * callback as null, so the callback is invoked once either way.
     */
    public static Unit bundleTask(AppLogger logger, long sinceMs, Function1 callback) {
        BundleInfo bundle;
        try {
            bundle = logger.bundleSince(sinceMs);
        } catch (Throwable e) {
            logger.logLine('W', "\u6253\u5305\u5931\u8d25\uff1a" + e);
            bundle = null;
        }
        callback.invoke(bundle);
        return Unit.INSTANCE;
    }

    /**
     * First sort key for listSegments: the start time.
     */
    public static Comparable segmentStartKey(LogSegment segment) {
        return segment.getStartMs();
    }

    /**
     * Same pattern as bundleTask, except that a failure is passed on as an empty list without any
     * log line.
     */
    public static Unit listTask(Function1 callback, AppLogger logger) {
        List logs;
        try {
            logs = logger.collectLogs();
        } catch (Throwable e) {
            logs = CollectionsKt.emptyList();
        }
        callback.invoke(logs);
        return Unit.INSTANCE;
    }

    /**
     * Second sort key, which orders segments started in the same second by sequence number.
     */
    public static Comparable segmentSeqKey(LogSegment segment) {
        return segment.getSeq();
    }

    /**
     * Runs exportFiles on the writer thread; on failure the warning names the requested files and
     * the callback gets null.
     */
    public static Unit exportTask(AppLogger logger, List names, List extras, Function1 callback) {
        ExportResult result;
        try {
            result = logger.exportFiles(names, extras);
        } catch (Throwable e) {
            logger.logLine('W',
                    "\u5bfc\u51fa " + IterableUtils.joinToString(names, null, null, null, 0, null, null, 63, null)
                    + " \u5931\u8d25\uff1a" + e);
            result = null;
        }
        callback.invoke(result);
        return Unit.INSTANCE;
    }

    /**
     * Bit 2 of mask replaces extras with an empty list.
     */
    public static void export$default(AppLogger logger, List names, List extras, Function1 callback, int mask, Object marker) {
        logger.export(names, (mask & 2) != 0 ? CollectionsKt.emptyList() : extras, callback);
    }

    // The last four bytes of a gzip file hold the uncompressed size (modulo 2^32).
    public final long readGzipSize(File file) {
        try {
            RandomAccessFile io = new RandomAccessFile(file, "r");
            Throwable failure = null;
            try {
                // A gzip file needs at least a 10-byte header and an 8-byte trailer, so anything
                // shorter is treated as holding no data; a missing or unreadable file also gives
                // 0.
                if (io.length() < 18L) {
                    return 0L;
                }
                io.seek(io.length() - 4L);
                byte[] tail = new byte[4];
                io.readFully(tail);
                // Little-endian assembly: tail bytes 00 10 00 00 give 0x1000, that is 4096.
                return (tail[0] & 0xffL) | (tail[1] & 0xffL) << 8 | (tail[2] & 0xffL) << 16 | (tail[3] & 0xffL) << 24;
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(io, failure);
            }
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Compresses data into target and returns the uncompressed length, which callers report as the
     * raw size; the stream is closed even when writing fails.
     */
    public final long gzipTo(byte[] data, File target) throws IOException {
        OutputStream stream = new GZIPOutputStream(new FileOutputStream(target), 65536);
        Throwable failure = null;
        try {
            stream.write(data);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(stream, failure);
        }
        return data.length;
    }

    /**
     * The writer calls this after a second passes with no records. Rolling the window first moves
     * lines refused in an expired window into droppedLines, so notices appear even while the log
     * is idle. Nothing is written when there is nothing to report.
     */
    public final void reportDrops() {
        rollWindow(((Number) this.clock.invoke()).longValue());
        if (this.droppedLines > 0 || this.queueDropped.get() > 0) {
            this.lineBuffer.setLength(0);
            appendDropNotices(this.lineBuffer);
            if (this.lineBuffer.length() > 0) {
                writeToSegment(this.lineBuffer);
            }
        }
    }

    /**
     * Answers on the writer thread, after the records queued earlier have been written.
     */
    public final void listLogs(Function1 callback) {
        post(() -> listTask(callback, this));
    }

    /**
     * Lists segments and then exit records. The open segment is marked active, and its end time is
     * now rather than its modification time.
     */
    public final List collectLogs() {
        long now = ((Number) this.clock.invoke()).longValue();
        Collection<LogEntry> entries = new ArrayList<>();
        for (LogSegment segment : listSegments()) {
            boolean active = Intrinsics.areEqual(segment.getFile(), this.currentFile);
            // Compressed segments report the uncompressed size read from the gzip trailer, while
            // plain ones report their length on disk.
            long bytes = segment.isCompressed() ? readGzipSize(segment.getFile()) : segment.getFile().length();
            entries.add(new LogEntry(segment.getFile().getName(), "log", segment.getStartMs(),
                    active ? now : segment.getFile().lastModified(), bytes, segment.getPid(), segment.getSeq(), active));
        }
        for (File file : listExits()) {
            long lastModified = file.lastModified();
            // Exit records have no pid or sequence, so both are 0. Their modification time, which
            // writeExit sets to the event time, serves as both start and end.
            entries.add(new LogEntry("exits/" + file.getName(), "exit", lastModified, lastModified, file.length(), 0, 0,
                    false));
        }
        return CollectionsKt.sortedWith(entries, new LogEntryStartComparator());
    }

    /**
     * Reads the checkpoint written by saveState; a missing, short or unreadable file leaves both
     * checkpoint fields unchanged.
     */
    public final void loadState() {
        try {
            RandomAccessFile stream = new RandomAccessFile(this.stateFile, "r");
            Throwable failure = null;
            try {
                // A file under 16 bytes is ignored as a whole rather than read in part.
                if (stream.length() >= 16L) {
                    this.checkpointUs = stream.readLong();
                    this.checkpointSeq = stream.readLong();
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(stream, failure);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Takes the zone's offset at that instant, so daylight saving is applied.
     */
    public final String formatZoneOffset(long ms) {
        String id = this.zoneId.getRules().getOffset(Instant.ofEpochMilli(ms)).getId();
        // The UTC offset id is "Z"; it is spelled out so every offset has the same +hh:mm form.
        return Intrinsics.areEqual(id, "Z") ? "+00:00" : id;
    }

    /**
     * Opens a fresh segment in append mode, named from the current UTC time, this pid and the next
     * index. It then writes a header line with the index, whether the segment follows process
     * start or a full segment, the device info and the zone offset.
     */
    public final void openSegment(boolean processStart) {
        String reason;
        long now = ((Number) this.clock.invoke()).longValue();
        // Incremented before the attempt, so a failed open still uses up the number.
        this.segmentIndex++;
        File file = new File(this.logDir, FILE_TIME_FORMAT.format(Instant.ofEpochMilli(now)) + "_p" + this.pid + "_" + this.segmentIndex + ".log");
        try {
            // If the open fails, writes are refused until the retry time ten seconds from now,
            // when writeToSegment tries again.
            this.segmentStream = new FileOutputStream(file, true);
        } catch (IOException e) {
            this.segmentStream = null;
            this.retryAfterMs = now + 10000L;
            return;
        }
        this.currentFile = file;
        // Normally 0, but an existing file with the same name keeps its length, so rotation still
        // counts it.
        this.currentFileBytes = file.length();
        if (processStart) {
            reason = "\u8fdb\u7a0b\u542f\u52a8";
        } else {
            reason = "\u63a5\u4e0a\u4e00\u6bb5";
        }
        // The stream is already set above, so this logLine writes straight into the new file
        // instead of trying to open another.
        logLine('I', "==== \u7b2c " + this.segmentIndex + " \u6bb5\uff08" + reason + "\uff09| " + getDeviceInfo() + " | \u65f6\u533a " + formatZoneOffset(now) + " ====");
    }

    /**
     * Returns null for any name that does not match the pattern or whose stamp or numbers fail to
     * parse, so callers can use it as a filter.
     */
    public final LogSegment parseSegment(File file) {
        MatchResult match = SEGMENT_NAME_PATTERN.matchEntire(file.getName());
        if (match == null) {
            return null;
        }

        long startMs;
        try {
            startMs = Instant.from(FILE_TIME_FORMAT.parse(match.getGroupValues().get(1))).toEpochMilli();
        } catch (Exception e) {
            return null;
        }

        // toIntOrNull also gives null on overflow, so a name like p99999999999 is rejected rather
        // than wrapped.
        Integer segmentPid = StringsKt.toIntOrNull(match.getGroupValues().get(2));
        if (segmentPid == null) {
            return null;
        }

        Integer segmentSeq = StringsKt.toIntOrNull(match.getGroupValues().get(3));
        if (segmentSeq == null) {
            return null;
        }

        // An unmatched optional group yields an empty string, so a non-empty group 4 means the
        // name ends in .gz.
        boolean compressed = match.getGroupValues().get(4).length() > 0;
        return new LogSegment(file, startMs, segmentPid, segmentSeq, compressed);
    }

    // Removes leftovers in the export directory that are older than one hour.
    public final void cleanExportDir() {
        // Created first, so listFiles and the later createTempFile have a directory to use.
        this.exportDir.mkdirs();
        // Example: with the clock at 7,200,000 ms the cutoff is 3,600,000, and only files last
        // modified before that are removed.
        long cutoff = ((Number) this.clock.invoke()).longValue() - 3600000L;
        File[] files = this.exportDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.lastModified() < cutoff) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Blocks while the queue is full; an interrupt is rethrown unchecked through sneakyThrow
     * instead of being swallowed.
     */
    public final void enqueue(LogRecord record) {
        try {
            this.pending.put(record);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds README.txt for a bundle from the title, creation time and zone, the device, the
     * summary, the counts, one line per packaged file, and then fixed description text.
     */
    public final String buildReadme(String summary, long nowMs, int logCount, int exitCount, List lines) {
        StringBuilder builder = new StringBuilder("\u8bca\u65ad\u65e5\u5fd7\u5305\n");
        builder.append("\u751f\u6210\u4e8e " + formatDisplayTime(nowMs) + "\uff08\u624b\u673a\u65f6\u533a " + formatZoneOffset(nowMs) + "\uff09");
        builder.append('\n');
        builder.append("\u8bbe\u5907 " + getDeviceInfo());
        builder.append('\n');
        builder.append(summary);
        builder.append("\n\n");
        builder.append("\u65e5\u5fd7 " + logCount + " \u4e2a\u3001\u9000\u51fa\u8bb0\u5f55 " + exitCount + " \u4e2a\uff1a");
        builder.append('\n');
        for (String line : (List<String>) lines) {
            builder.append(line);
            builder.append('\n');
        }
        // Sizes are shifted right by 20 to get whole MiB, and the age is divided by 86400000 to
        // get whole days; default Limits print 2, 7 and 48.
        return builder.append('\n')
                .append("\u6bcf\u6b21\u542f\u52a8\u4e00\u4e2a\u6587\u4ef6\uff08\u5199\u6ee1 " + (this.limits.getSegmentBytes() >> 20)
                + " MB \u624d\u5206\u51fa\u4e0b\u4e00\u4e2a\uff0c\u6587\u4ef6\u540d\u5e26\u5e8f\u53f7\uff09\uff1b\u624b\u673a\u4e0a\u6700\u591a\u7559 "
                + this.limits.getMaxAgeMs() / 86400000L + " \u5929\u3001" + (this.limits.getTotalBytes() >> 20) + " MB\u3002")
                .append("\n\u884c\u683c\u5f0f\uff1a\u65e5\u671f \u65f6\u95f4 pid tid \u7ea7\u522b tag: \u5185\u5bb9\u3002\u65f6\u95f4\u662f\u624b\u673a\u672c\u5730\u65f6\u95f4\u3002\n\u6765\u6e90\uff1a\u672c app \u7684 logcat\uff08I \u7ea7\u4ee5\u4e0a\uff1aDart \u7684 print / debugPrint \u662f tag flutter\uff0cKotlin / Java \u7684 Log\uff0clibwebrtc \u7b49 C++ \u7684\u65e5\u5fd7\uff0c\n\u7cfb\u7edf\u6846\u67b6\u548c\u7b2c\u4e09\u65b9 SDK \u5728\u672c\u8fdb\u7a0b\u91cc\u6253\u7684\uff09\u3002\u8fdb\u7a0b\u88ab\u6740\u3001\u5d29\u6e83\u540e\uff0c\u6ca1\u6765\u5f97\u53ca\u843d\u76d8\u7684\u90a3\u622a\u5728\u4e0b\u6b21\u542f\u52a8\u65f6\u4ece logcat \u8865\u56de\u4e0a\u4e00\u6bb5\u7684\u672b\u5c3e\u3002\nexits/\uff1a\u7cfb\u7edf\u8bb0\u4e0b\u7684\u9000\u51fa\u539f\u56e0\u9644\u4ef6\u3002anr.txt \u662f ANR \u65f6\u5404\u7ebf\u7a0b\u7684\u5806\u6808\uff1btombstone.pb \u662f native \u5d29\u6e83\u7684 tombstone\uff08protobuf\uff0c\n\u5f00\u53d1\u673a\u4e0a\u7528 AOSP \u7684 pbtombstone \u89e3\uff0c\u6216 protoc --decode=Tombstone tombstone.proto\uff09\u3002\n\u5df2\u8131\u654f\uff1atoken\u3001\u5bc6\u7801\u3001\u9a8c\u8bc1\u7801\u3001Cookie\u3001\u7b7e\u540d\u4e4b\u7c7b\u7684\u952e\u503c\uff0c\u624b\u673a\u53f7\u3001\u8eab\u4efd\u8bc1\u53f7\u3001\u90ae\u7bb1\uff0cBearer \u548c JWT\u3002\n")
                .toString();
    }

    // Appends the lines that logcat still holds from after the last checkpoint to the previous process's segment.
    public final void backfillFromLogcat(LogSegment source, Function1 backfill) {
        List<LogRecord> entries;
        try {
            // backfill receives the checkpoint in microseconds and returns the records after it; a
            // failure counts as no records.
            entries = (List) backfill.invoke(this.checkpointUs);
        } catch (Throwable th) {
            entries = CollectionsKt.emptyList();
        }
        if (!entries.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // The header line carries the first record's time, uses the segment's own pid as both
            // pid and tid, and states how many lines were recovered.
            appendLine(builder, CollectionsKt.first(entries).timeUs, source.getPid(), source.getPid(), 'I', "AppLog", "---- \u4e0b\u9762 " + entries.size() + " \u884c\u662f\u8fd9\u4e2a\u8fdb\u7a0b\u7ed3\u675f\u540e\u4ece logcat \u8865\u56de\u6765\u7684\uff08\u4e0a\u6b21\u843d\u76d8\u4e4b\u540e\u3001\u9000\u51fa\u4e4b\u524d\uff09----");

            // Refreshed so the recovered lines are formatted in the current zone.
            refreshZone();
            for (LogRecord entry : entries) {
                appendEntry(builder, entry);
            }

            try {
                // Appended directly to the old segment, which is still uncompressed at this point
                // in initialize.
                FileOutputStream stream = new FileOutputStream(source.getFile(), true);
                Throwable failure = null;
                try {
                    byte[] bytes = builder.toString().getBytes(Charsets.UTF_8);
                    stream.write(bytes);
                } catch (Throwable t) {
                    failure = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(stream, failure);
                }
            } catch (IOException e) {
                // On a write failure the checkpoint stays where it was, so the same lines are
                // asked for again on the next start.
                return;
            }

            Iterator<LogRecord> iterator = entries.iterator();
            if (iterator.hasNext()) {
                long max = iterator.next().timeUs;
                while (iterator.hasNext()) {
                    long next = iterator.next().timeUs;
                    if (max < next) {
                        max = next;
                    }
                }
                // Advanced to the newest recovered time and saved, so the next start does not
                // append these lines a second time.
                this.checkpointUs = Math.max(this.checkpointUs, max);
                saveState();
                return;
            }
            throw new NoSuchElementException();
        }
    }

    /**
     * Checks the system zone on each batch. Resetting cachedSecond makes the next timestamp format
     * in the new zone instead of reusing text from the old one.
     */
    public final void refreshZone() {
        ZoneId now = ZoneId.systemDefault();
        if (!Intrinsics.areEqual(now, this.zoneId)) {
            this.zoneId = now;
            this.cachedSecond = Long.MIN_VALUE;
        }
    }

    /**
     * Keeps the current window while less than 60 seconds have passed; for example, a window
     * started at 100,000 still holds at 159,999 and rolls at 160,000. A clock that went backwards
     * also starts a new window with an empty budget.
     */
    public final void rollWindow(long nowMs) {
        long elapsed = nowMs - this.windowStartMs;
        if (0L <= elapsed && elapsed < 60000L) {
            return;
        }

        int dropped = this.windowDropped;
        if (dropped > 0) {
            // Lines refused in the closing window are carried into droppedLines for the next
            // notice.
            this.droppedLines += dropped;
            this.windowDropped = 0;
        }
        this.windowStartMs = nowMs;
        this.windowBytes = 0L;
    }

    /**
     * Closes the full segment, compresses it, prunes while no segment is open, and then opens the
     * next segment as a continuation.
     */
    public final void rotateSegment() {
        File file = closeSegment();
        if (file != null) {
            compressFile(file);
        }
        pruneFiles();
        openSegment(false);
    }

    /**
     * Writer thread loop. Setup errors are ignored and onReady is called once with this logger;
     * then records and tasks are processed until the thread is interrupted.
     */
    public final void runWriter(Function1 backfill, Function1 onReady) {
        try {
            initialize(backfill);
        } catch (Throwable th) {
        }
        try {
            onReady.invoke(this);
        } catch (Throwable th) {
            logLine('W', "\u542f\u52a8\u4efb\u52a1\u51fa\u9519\uff1a" + th);
        }
        ArrayList<LogRecord> batch = new ArrayList<>(1024);
        while (true) {
            try {
                while (true) {
                    // Waits at most a second, so posted tasks and drop reports are handled even
                    // when no records arrive.
                    LogRecord first = this.pending.poll(1L, TimeUnit.SECONDS);
                    if (first != null) {
                        batch.add(first);
                        // Takes everything else already queued without waiting, so one write
                        // covers many records.
                        this.pending.drainTo(batch);
                        writeBatch(batch);
                        batch.clear();
                    }
                    while (true) {
                        Function0 task = this.tasks.poll();
                        if (task == null) {
                            break;
                        }
                        // Records queued before the task are written first, so they are handled
                        // before the task runs.
                        this.pending.drainTo(batch);
                        writeBatch(batch);
                        batch.clear();
                        task.invoke();
                    }
                    // Drops are reported only after an idle second, not after every batch.
                    if (first == null) {
                        reportDrops();
                    }
                }
            } catch (InterruptedException e) {
                // Interruption is the only way the loop ends.
                return;
            } catch (Throwable th) {
                // The records of the failed batch are discarded and the loop resumes; the nested
                // try keeps a failing log line from ending the thread.
                batch.clear();
                try {
                    logLine('W', "\u5199\u5165\u51fa\u9519\uff1a" + th);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Stores an exit record named from a UTC stamp of when plus the given name. It writes a .tmp
     * copy first and then renames it, so listings never see a partial file.
     */
    public final void writeExit(String name, byte[] data, long when) {
        File target = new File(this.exitsDir, FILE_TIME_FORMAT.format(Instant.ofEpochMilli(when)) + "_" + name);

        File tmp = new File(target.getPath() + ".tmp");
        try {
            FileBytes.writeBytes(tmp, data);
            if (tmp.renameTo(target)) {
                // The modification time is set to when, so age pruning and listings use the event
                // time rather than the time of writing.
                target.setLastModified(when);
            } else {
                // A failed rename drops the temporary copy, and the record is not kept.
                tmp.delete();
            }
        } catch (IOException e) {
            tmp.delete();
        }
        // Pruned right away, so the exit limits hold after each addition.
        pruneFiles();
    }

    /**
     * Overwrites the 16-byte state at offset 0 through a handle that is kept open between saves.
     */
    public final void saveState() {
        try {
            RandomAccessFile file = this.stateAccess;
            if (file == null) {
                file = new RandomAccessFile(this.stateFile, "rw");
                this.stateAccess = file;
            }

            file.seek(0L);
            // ByteBuffer is big-endian by default, which matches readLong in loadState.
            file.write(ByteBuffer.allocate(16).putLong(this.checkpointUs).putLong(this.checkpointSeq).array());
        } catch (IOException e) {
            // The handle is closed and dropped so the next save reopens the file.
            CloseableKt.closeFinally(this.stateAccess, e);
            this.stateAccess = null;
        }
    }

    /**
     * Parses every file in the log directory and keeps the segments, ordered by start time and
     * then sequence; an unreadable directory gives an empty list.
     */
    public final List<LogSegment> listSegments() {
        File[] files = this.logDir.listFiles();
        if (files == null) {
            files = new File[0];
        }

        Collection<LogSegment> segments = new ArrayList<>();
        for (File file : files) {
            LogSegment segment = parseSegment(file);
            if (segment != null) {
                segments.add(segment);
            }
        }

        return CollectionsKt.sortedWith(segments, ComparisonsKt.compareBy(
                given -> segmentStartKey((LogSegment) given),
                given -> segmentSeqKey((LogSegment) given)));
    }

    /**
     * Changes the value in memory only; it reaches the state file at the next saveState.
     */
    public final void setCheckpointSeq(long checkpointSeq) {
        this.checkpointSeq = checkpointSeq;
    }

    /**
     * Startup on the writer thread, before any record is written. The order matters: the previous
     * segment must be backfilled before it is compressed, because compressFile deletes the plain
     * file, and pruning runs before the new segment is opened.
     */
    public final void initialize(Function1 backfill) {
        this.logDir.mkdirs();
        this.exitsDir.mkdirs();

        File[] files = this.logDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Removes stray files such as interrupted .gz.tmp outputs, which the pattern
                // rejects; the state file and directories such as exits are kept.
                if (file.isFile() && !Intrinsics.areEqual(file.getName(), "state") && parseSegment(file) == null) {
                    file.delete();
                }
            }
        }

        File[] exitFiles = this.exitsDir.listFiles();
        if (exitFiles != null) {
            for (File file : exitFiles) {
                // Leftovers from exit writes that did not finish in an earlier run.
                if (StringMatching.endsWith(file.getName(), ".tmp", false, 2, null)) {
                    file.delete();
                }
            }
        }

        // Exports from earlier runs are discarded entirely.
        FilesKt.deleteRecursively(this.exportDir);
        loadState();

        // Plain segments are the ones left by earlier processes; the last of them in start order
        // is treated as the previous process's segment.
        List<LogSegment> uncompressed = new ArrayList<>();
        for (LogSegment segment : listSegments()) {
            if (!segment.isCompressed()) {
                uncompressed.add(segment);
            }
        }

        // Backfill needs a saved checkpoint; at 0 there is no point to resume from.
        if (backfill != null && this.checkpointUs > 0L) {
            LogSegment last = CollectionsKt.lastOrNull(uncompressed);
            if (last != null) {
                backfillFromLogcat(last, backfill);
            }
        }

        // Compressed after backfill, so the appended lines end up inside the gzip.
        for (LogSegment segment : uncompressed) {
            compressFile(segment.getFile());
        }

        pruneFiles();
        // Opened last, so the new segment is never among those compressed or pruned above.
        openSegment(true);
    }

    /**
     * Binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728 gives
     * "3.0 MB". Locale.US keeps the dot as the decimal separator.
     */
    public final String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1048576L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }

    /**
     * Local-time stamp used in export file names.
     */
    public final String formatFileStamp(long whenMs) {
        return FILE_STAMP_FORMAT.format(Instant.ofEpochMilli(whenMs).atZone(this.zoneId));
    }

    /**
     * Starts the writer thread named AppLog as a daemon, so it does not keep the JVM alive.
     * backfill may be null to skip backfilling.
     */
    public final void start(Function1 backfill, Function1 onReady) {
        Thread thread = new Thread(() -> runWriterTask(this, backfill, onReady), "AppLog");
        thread.setDaemon(true);
        thread.start();
    }

    // Runs the task on the writer thread after the records queued before it.
    public final void post(Function0 task) {
        this.tasks.add(task);
        // The marker only wakes the writer. If the queue is full the offer fails, but the task
        // still runs, because the writer is then receiving records and checks tasks after each
        // batch.
        this.pending.offer(EMPTY_ENTRY);
    }

    /**
     * Local time for README listings and summaries.
     */
    public final String formatDisplayTime(long ms) {
        return DISPLAY_TIME_FORMAT.format(Instant.ofEpochMilli(ms).atZone(this.zoneId));
    }

    /**
     * Writes text to the open segment and returns whether it was written. With no stream, it
     * reopens only once the retry time has passed; otherwise the text is dropped.
     */
    public final boolean writeToSegment(CharSequence text) {
        if (this.segmentStream == null && ((Number) this.clock.invoke()).longValue() >= this.retryAfterMs) {
            openSegment(false);
        }

        FileOutputStream stream = this.segmentStream;
        if (stream == null) {
            return false;
        }

        byte[] bytes = text.toString().getBytes(Charsets.UTF_8);
        try {
            stream.write(bytes);
            // Counts encoded UTF-8 bytes, which can exceed the character count.
            this.currentFileBytes += bytes.length;
            return true;
        } catch (IOException e) {
            // A failed write closes the segment and waits ten seconds before reopening, and the
            // reopen starts a new file.
            closeSegment();
            this.retryAfterMs = ((Number) this.clock.invoke()).longValue() + 10000L;
            return false;
        }
    }

    /**
     * Turns one drained batch into a single append. The checkpoint moves only when the text
     * reached the file or there was nothing to write.
     */
    public final void writeBatch(List<LogRecord> batch) {
        if (!batch.isEmpty()) {
            rollWindow(((Number) this.clock.invoke()).longValue());
            refreshZone();
            this.lineBuffer.setLength(0);
            // Pending drop notices go first, ahead of the batch's own lines.
            appendDropNotices(this.lineBuffer);
            long candidateUs = this.checkpointUs;
            for (LogRecord record : batch) {
                if (record != EMPTY_ENTRY) {
                    // A record moves the candidate checkpoint even if the rate limit below drops
                    // it.
                    if (record.advancesCheckpoint && record.timeUs > candidateUs) {
                        candidateUs = record.timeUs;
                    }
                    // Each line reserves its character count plus 48. Example: with 1048576 per
                    // minute and 1048500 already used, a 40-character message needs 88 more, which
                    // goes over the budget, so it is counted in windowDropped and skipped.
                    long reserved = record.message.length() + 48L;
                    if (this.windowBytes + reserved > this.limits.getBytesPerMinute()) {
                        this.windowDropped++;
                        continue;
                    }
                    this.windowBytes += reserved;
                    appendEntry(this.lineBuffer, record);
                }
            }

            // If the write fails, the checkpoint is left where it was and the state file is not
            // touched.
            if ((this.lineBuffer.length() == 0 || writeToSegment(this.lineBuffer)) && candidateUs > this.checkpointUs) {
                this.checkpointUs = candidateUs;
                saveState();
            }
            // Rotation is checked after the write, so a segment can grow past segmentBytes by the
            // size of its last write.
            if (this.currentFileBytes >= this.limits.getSegmentBytes()) {
                rotateSegment();
            }
        }
    }

    /**
     * Writes one AppLog system line at once, bypassing the queue, the rate limit and the
     * checkpoint.
     */
    public final void logLine(char level, String message) {
        StringBuilder builder = new StringBuilder();
        appendSystemLine(builder, level, message);
        writeToSegment(builder);
    }

    /**
     * Packs segments, exit records, extra byte arrays and a README into target, and returns the
     * sum of the sizes the zip writer reports, which callers use as the raw size.
     */
    public final long writeZip(File target, List segments, List exits, List extras, long nowMs, String summary) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        ZipBundleWriter zip = new ZipBundleWriter(target);
        long total = 0L;
        Throwable failure = null;
        try {
            for (LogSegment segment : (List<LogSegment>) segments) {
                String name = displayName(segment);
                long lastModified = segment.getFile().lastModified();
                long written = segment.isCompressed() ? zip.addGzipFile(name, segment.getFile(), lastModified) : zip.addFile(name, segment.getFile(), lastModified);
                // A negative result leaves the segment out of the total and out of the README
                // listing.
                if (written >= 0L) {
                    total += written;
                    // Marks the segment that is still being written.
                    String suffix = Intrinsics.areEqual(segment.getFile(), this.currentFile) ? "\uff08\u6b63\u5728\u5199\uff09" : "";
                    lines.add("  " + name + "  " + formatDisplayTime(segment.getStartMs()) + " \uff5e " + formatDisplayTime(lastModified) + "  " + formatSize(written) + suffix);
                }
            }
            for (File file : (List<File>) exits) {
                String name = "exits/" + exitDisplayName(file);
                total += zip.addFile(name, file, file.lastModified());
                lines.add("  " + name + "  " + formatSize(file.length()));
            }
            for (Pair extra : (List<Pair>) extras) {
                String name = (String) extra.component1();
                byte[] data = (byte[]) extra.component2();
                total += zip.addBytes(name, data, nowMs);
                lines.add("  " + name + "  " + formatSize(data.length));
            }
            // The README is added last, so it can list everything added before it.
            zip.addText("README.txt", buildReadme(summary, nowMs, segments.size(), exits.size(), lines), nowMs);
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(zip, failure);
        }
        return total;
    }

    /**
     * Redacts the message before formatting; the other fields are written as given.
     */
    public final void appendEntry(StringBuilder buffer, LogRecord record) {
        appendLine(buffer, record.timeUs, record.pid, record.tid, record.level, record.tag, Redactor.INSTANCE.redact(record.message));
    }

    // Writes one record; every further line of a multi-line message repeats the prefix.
    public final void appendLine(StringBuilder buffer, long timeUs, int pid, int tid, char level, String tag, String message) {
        int start = buffer.length();
        appendTimestamp(buffer, timeUs);
        buffer.append(' ');
        appendPadded(buffer, pid);
        buffer.append(' ');
        appendPadded(buffer, tid);
        buffer.append(' ');
        buffer.append(level);
        buffer.append(' ');
        buffer.append(tag);
        buffer.append(": ");
        // indent marks where the message starts; the prefix for later lines is the text from start
        // up to here.
        int indent = buffer.length();
        String prefix = null;
        boolean wroteAny = false;
        int lineStart = 0;
        // The "<=" lets the text after the last newline be processed. Once the last newline is
        // handled, lineStart is length + 1 and the loop ends.
        while (lineStart <= message.length()) {
            int newline = StringSearch.indexOf(message, '\n', lineStart, false, 4, null);
            if (newline < 0) {
                newline = message.length();
            }

            int end = newline;
            // A trailing \r is stripped, so CRLF messages produce the same lines as LF ones.
            if (end > lineStart && message.charAt(end - 1) == '\r') {
                end--;
            }

            // Empty lines are skipped. Example: "a\r\n\nb\n" yields two lines, "a" and "b", and
            // the second gets a copy of the prefix.
            if (end > lineStart) {
                if (wroteAny) {
                    if (prefix == null) {
                        // Copied from the buffer once, on the first continuation line.
                        prefix = buffer.substring(start, indent);
                    }

                    buffer.append(prefix);
                }
                buffer.append(message, lineStart, end);
                buffer.append('\n');
                wroteAny = true;
            }
            lineStart = newline + 1;
        }
        // An empty or all-newline message still ends its prefix with a newline.
        if (!wroteAny) {
            buffer.append('\n');
        }
    }

    /**
     * Stamps the line with the clock time converted from milliseconds to microseconds, and uses
     * this process's pid as both pid and tid.
     */
    public final void appendSystemLine(StringBuilder buffer, char level, String message) {
        appendLine(buffer, ((Number) this.clock.invoke()).longValue() * 1000L, this.pid, this.pid, level, "AppLog", message);
    }

    /**
     * Adds up to two warnings, one for queue losses and one for lines refused by the per-minute
     * budget, and resets both counts.
     */
    public final void appendDropNotices(StringBuilder buffer) {
        // getAndSet reads and clears in one step, so losses counted concurrently are not lost
        // between the read and the reset.
        int dropped = this.queueDropped.getAndSet(0);
        if (dropped > 0) {
            appendSystemLine(buffer, 'W', "\u65e5\u5fd7\u961f\u5217\u6ee1\uff0c\u4e22\u5f03 " + dropped + " \u884c");
        }

        if (this.droppedLines > 0) {
            appendSystemLine(buffer, 'W', "\u4e00\u5206\u949f\u5185\u5199\u5165\u8d85\u8fc7 " + (this.limits.getBytesPerMinute() / 1024L) + " KB\uff0c\u4e22\u5f03 " + this.droppedLines + " \u884c");
            this.droppedLines = 0;
        }
    }

    /**
     * Right-aligns to five characters without truncating: 42 gives "   42" and 123456 stays
     * "123456".
     */
    public final void appendPadded(StringBuilder buffer, int value) {
        String text = String.valueOf(value);

        for (int length = text.length(); length < 5; length++) {
            buffer.append(' ');
        }
        buffer.append(text);
    }

    // Record times are in microseconds; the formatted seconds part is cached.
    public final void appendTimestamp(StringBuilder buffer, long timeUs) {
        // floorDiv and floorMod keep the millisecond part between 0 and 999 for times before the
        // epoch; for example, -1 µs becomes second -1 and millis 999.
        long second = Math.floorDiv(timeUs, 1000000L);
        if (second != this.cachedSecond) {
            this.cachedSecond = second;
            this.cachedPrefix = LOG_TIME_FORMAT.format(Instant.ofEpochSecond(second).atZone(this.zoneId));
        }

        // Example: 1234567 µs gives second 1 and millis 234.
        int millis = (int) (Math.floorMod(timeUs, 1000000L) / 1000L);
        buffer.append(this.cachedPrefix);
        buffer.append('.');
        // For example, millis 250 appends "250".
        buffer.append((char) ((millis / 100) + '0'));
        buffer.append((char) (((millis / 10) % 10) + '0'));
        buffer.append((char) ((millis % 10) + '0'));
    }

    /**
     * Bundles the segments and exit records modified at or after sinceMs into a zip in the export
     * directory, or returns null when none qualify. A segment started before sinceMs is included
     * if it was written to later.
     */
    public final BundleInfo bundleSince(long sinceMs) throws IOException {
        ArrayList<LogSegment> segments = new ArrayList<>();
        for (LogSegment segment : listSegments()) {
            if (segment.getFile().lastModified() >= sinceMs) {
                segments.add(segment);
            }
        }
        ArrayList<File> exits = new ArrayList<>();
        for (File file : listExits()) {
            if (file.lastModified() >= sinceMs) {
                exits.add(file);
            }
        }
        if (segments.isEmpty() && exits.isEmpty()) {
            return null;
        }
        cleanExportDir();
        long now = ((Number) this.clock.invoke()).longValue();
        // createTempFile adds a unique part between the prefix and the suffix, so two bundles made
        // in the same second do not clash.
        File file = File.createTempFile("applog-" + formatFileStamp(now) + "-", ".zip", this.exportDir);
        writeZip(file, segments, exits, CollectionsKt.emptyList(), now, "\u8bf7\u6c42\u8303\u56f4 " + formatDisplayTime(sinceMs) + " \u8d77");
        Collection<Long> modifiedTimes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(segments, 10));
        for (LogSegment segment : segments) {
            modifiedTimes.add(segment.getFile().lastModified());
        }
        Long fromMs = null;
        // fromMs is the earliest start among the chosen segments.
        Iterator<LogSegment> iterator = segments.iterator();
        if (iterator.hasNext()) {
            fromMs = iterator.next().getStartMs();
            while (iterator.hasNext()) {
                Long next = iterator.next().getStartMs();
                if (fromMs.compareTo(next) > 0) {
                    fromMs = next;
                }
            }
        }
        long from = fromMs != null ? fromMs.longValue() : 0L;
        // toMs is the latest segment modification time; both values stay 0 when only exit records
        // were chosen.
        Long toMs = CollectionsKt.maxOrNull(modifiedTimes);
        long to = toMs != null ? toMs.longValue() : 0L;
        return new BundleInfo(file.getPath(), file.length(), segments.size(), from, to);
    }

    /**
     * Closes the current segment, ignoring close errors, clears all current-segment state and
     * returns the file that was open, or null.
     */
    public final File closeSegment() {
        File previous = this.currentFile;
        try {
            FileOutputStream stream = this.segmentStream;
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }

        this.segmentStream = null;
        this.currentFile = null;
        this.currentFileBytes = 0L;
        return previous;
    }

    /**
     * Runs bundleSince on the writer thread, after the queued records.
     */
    public final void bundle(long sinceMs, Function1 callback) {
        post(() -> bundleTask(this, sinceMs, callback));
    }

    /**
     * Gzips source into source.gz through a .tmp file and renames it, then copies the source's
     * modification time and deletes the source. On any failure it returns false and keeps the
     * source.
     */
    public final boolean compressFile(File source) {
        File compressed = new File(source.getPath() + ".gz");
        // Writing under a temporary name means a partial output is never taken for a finished .gz
        // segment.
        File tmp = new File(compressed.getPath() + ".tmp");
        long modifiedAt;
        try {
            modifiedAt = source.lastModified();
            FileInputStream input = new FileInputStream(source);
            Throwable failure = null;
            try {
                GZIPOutputStream output = new GZIPOutputStream(new FileOutputStream(tmp), 65536);
                Throwable outputFailure = null;
                try {
                    ByteStreamsKt.copyTo(input, output, 65536);
                } catch (Throwable t) {
                    outputFailure = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(output, outputFailure);
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(input, failure);
            }
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(compressed)) {
            tmp.delete();
            return false;
        }
        // Keeps the original modification time, so age pruning and listings use the time of the
        // last write, not the time of compression.
        compressed.setLastModified(modifiedAt);
        source.delete();
        return true;
    }

    /**
     * Text type for .log and .txt, JSON for .json, and a generic binary type for anything else.
     */
    public final String contentTypeFor(String name) {
        if (!StringMatching.endsWith(name, ".log", false, 2, null) && !StringMatching.endsWith(name, ".txt", false, 2, null)) {
            if (StringMatching.endsWith(name, ".json", false, 2, null)) {
                return "application/json";
            }
            return "application/octet-stream";
        }
        return "text/plain; charset=utf-8";
    }

    /**
     * Local-time export name; the sequence number is added only above 1, as in STAMP_p123.log for
     * the first segment and STAMP_p123_3.log for the third.
     */
    public final String displayName(LogSegment segment) {
        return FILE_STAMP_FORMAT.format(Instant.ofEpochMilli(segment.getStartMs()).atZone(this.zoneId)) + "_p" + segment.getPid()
                + (segment.getSeq() > 1 ? "_" + segment.getSeq() : "") + ".log";
    }

    /**
     * Deletes closed segments, oldest first, that are older than maxAgeMs or are reached while the
     * total still exceeds totalBytes. It then applies the count, size and age limits to exit
     * records.
     */
    public final void pruneFiles() {
        long now = ((Number) this.clock.invoke()).longValue();
        File active = this.currentFile;
        List<LogSegment> closed = new ArrayList<>();
        for (LogSegment segment : listSegments()) {
            if (!Intrinsics.areEqual(segment.getFile(), active)) {
                closed.add(segment);
            }
        }

        long total = 0L;
        for (LogSegment segment : closed) {
            total += segment.getFile().length();
        }
        // The active segment counts toward the total but is never deleted here.
        total += active != null ? active.length() : 0L;

        for (LogSegment segment : closed) {
            // Example: with a 48 MiB limit and 50 MiB in total, an oldest 3 MiB segment is deleted
            // and the total drops to 47 MiB; newer segments stay unless they are too old.
            if (now - segment.getFile().lastModified() <= this.limits.getMaxAgeMs() && total <= this.limits.getTotalBytes()) {
                continue;
            }
            total -= segment.getFile().length();
            segment.getFile().delete();
        }

        List<File> files = listExits();
        long exitBytes = 0L;
        for (File file : files) {
            exitBytes += file.length();
        }

        int index = 0;
        for (File file : files) {
            // Exits come in name order, which is time order. With 12 files and a limit of 10,
            // indexes 0 and 1 go; any file also goes while the running size exceeds maxExitBytes
            // or when it is past the age limit.
            if (index < files.size() - this.limits.getMaxExitRecords() || exitBytes > this.limits.getMaxExitBytes() || now - file.lastModified() > this.limits.getMaxAgeMs()) {
                exitBytes -= file.length();
                file.delete();
            }
            index++;
        }
    }

    /**
     * Converts the UTC stamp before the first underscore to local time and keeps the rest of the
     * name; a name that does not parse is returned unchanged.
     */
    public final String exitDisplayName(File file) {
        String stamp = StringSearch.substringBefore(file.getName(), '_', null, 2, null);
        try {
            String formatted = FILE_STAMP_FORMAT.format(Instant.from(FILE_TIME_FORMAT.parse(stamp)).atZone(this.zoneId));
            return formatted + "_" + StringSearch.substringAfter(file.getName(), '_', null, 2, null);
        } catch (Exception e) {
            return file.getName();
        }
    }

    /**
     * Regular files in the exits directory, except unfinished .tmp writes, sorted by name.
     */
    public final List<File> listExits() {
        File[] files = this.exitsDir.listFiles();
        if (files == null) {
            files = new File[0];
        }

        Collection<File> exits = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && !StringMatching.endsWith(file.getName(), ".tmp", false, 2, null)) {
                exits.add(file);
            }
        }

        // Names start with a fixed-width UTC stamp, so name order is chronological.
        return CollectionsKt.sortedWith(exits, new FileNameComparator());
    }

    /**
     * Runs exportFiles on the writer thread, after the queued records.
     */
    public final void export(List names, List extras, Function1 callback) {
        post(() -> exportTask(this, names, extras, callback));
    }

    /**
     * Exports the named files. Segments are named by bare file name and exits with the exits/
     * prefix, as collectLogs lists them, and extras are pairs of a name and bytes. More than one
     * item gives a zip, exactly one gives a gzip, and none gives null.
     */
    public final ExportResult exportFiles(List names, List extras) throws IOException {
        ArrayList<LogSegment> segments = new ArrayList<>();
        for (LogSegment segment : listSegments()) {
            if (names.contains(segment.getFile().getName())) {
                segments.add(segment);
            }
        }
        ArrayList<File> exits = new ArrayList<>();
        for (File file : listExits()) {
            if (names.contains("exits/" + file.getName())) {
                exits.add(file);
            }
        }
        int count = segments.size() + exits.size() + extras.size();
        if (count == 0) {
            return null;
        }
        cleanExportDir();
        long now = ((Number) this.clock.invoke()).longValue();
        if (count > 1) {
            // The reported fileName leaves out the random part that createTempFile puts into the
            // name on disk.
            File file = File.createTempFile("applog-" + formatFileStamp(now) + "-", "-" + count + "files.zip", this.exportDir);
            long rawBytes = writeZip(file, segments, exits, extras, now, "\u9009\u4e2d\u7684 " + count + " \u4e2a\u6587\u4ef6");
            return new ExportResult(file.getPath(), file.length(), rawBytes,
                    "applog-" + formatFileStamp(now) + "-" + count + "files.zip", "application/zip", null, count);
        }
        // A single file is exported gzip-compressed instead of zipped.
        File file = File.createTempFile("export-", ".gz", this.exportDir);
        LogSegment segment = CollectionsKt.firstOrNull(segments);
        File exit = CollectionsKt.firstOrNull(exits);
        Pair entry;
        if (segment != null && segment.isCompressed()) {
            // An already compressed segment is copied as it is, and its raw size is read from the
            // gzip trailer.
            FileTrees.copyTo(segment.getFile(), file, true, 0, 4, null);
            entry = TuplesKt.to(displayName(segment), readGzipSize(segment.getFile()));
        } else if (segment != null) {
            String name = displayName(segment);
            byte[] data = FilesKt.readBytes(segment.getFile());
            entry = TuplesKt.to(name, gzipTo(data, file));
        } else if (exit != null) {
            String name = exitDisplayName(exit);
            byte[] data = FilesKt.readBytes(exit);
            entry = TuplesKt.to(name, gzipTo(data, file));
        } else {
            Object name = ((Pair) extras.get(0)).getFirst();
            byte[] data = (byte[]) ((Pair) extras.get(0)).getSecond();
            entry = TuplesKt.to(name, gzipTo(data, file));
        }
        String fileName = (String) entry.component1();
        long rawBytes = ((Number) entry.component2()).longValue();
        return new ExportResult(file.getPath(), file.length(), rawBytes, fileName, contentTypeFor(fileName), "gzip", 1);
    }

    public final long getCheckpointSeq() {
        return this.checkpointSeq;
    }

    /**
     * The first call runs the device info provider.
     */
    public final String getDeviceInfo() {
        return (String) this.deviceInfo.getValue();
    }

    /**
     * Generic erasure lets a checked exception leave without being declared; the return type lets
     * callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
