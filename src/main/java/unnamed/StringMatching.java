/*
 * Lets Java call Kotlin's endsWith with the default-argument mask; for example, mask 2 with
 * ignoreCase true still compares case-sensitively.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class StringMatching {
    // Mask bit 2 makes ignoreCase false.
    public static boolean endsWith(String text, String suffix, boolean ignoreCase, int mask, DefaultConstructorMarker marker) {
        return StringsKt.endsWith(text, suffix, (mask & 2) != 0 ? false : ignoreCase);
    }
}
