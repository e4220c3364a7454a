package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class Comparisons {
    // Nulls first.
    public static int compareValues(Comparable first, Comparable second) {
        return ComparisonsKt.compareValues(first, second);
    }

    // By the first selector's value, ties by the next.
    public static Comparator compareBy(OneArgFunction... selectors) {
        return ComparisonsKt.compareBy(selectors);
    }
}
