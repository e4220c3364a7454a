/*
 * Orders AppLogger.LogEntry objects by start time for sorting, and any other argument fails the
 * cast with a ClassCastException.
 */
package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Newest entries first.
public final class LogEntryStartComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Compares startMs, with the arguments swapped to get descending order.
        return ComparisonsKt.compareValues(((AppLogger.LogEntry) b).getStartMs(), ((AppLogger.LogEntry) a).getStartMs());
    }
}
