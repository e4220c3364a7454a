/*
 * An immutable record of one log line: its time, process, thread, level letter, tag, message, and
 * whether it may move the saved checkpoint.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LogRecord {
    /**
     * In microseconds; callers multiply epoch milliseconds by 1000.
     */
    public final long timeUs;
    public final int pid;
    public final int tid;
    public final char level;
    public final String tag;
    public final String message;
    /**
     * The tests show that only flagged records move the stored checkpoint.
     */
    public final boolean advancesCheckpoint;

    public LogRecord(long timeUs, int pid, int tid, char level, String tag, String message, boolean advancesCheckpoint) {
        this.timeUs = timeUs;
        this.pid = pid;
        this.tid = tid;
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.advancesCheckpoint = advancesCheckpoint;
    }

    public LogRecord(long timeUs, int pid, int tid, char level, String tag, String message, boolean advancesCheckpoint, int mask, DefaultConstructorMarker marker) {
        // Only bit 64 has a default, which is true; the other mask bits are ignored.
        this(timeUs, pid, tid, level, tag, message, (mask & 64) != 0 ? true : advancesCheckpoint);
    }
}
