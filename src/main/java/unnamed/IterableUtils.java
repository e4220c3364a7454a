/*
 * Lets Java call Kotlin's joinToString with the default-argument mask, where each set bit swaps
 * one passed argument for its default.
 */
package unnamed;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IterableUtils {
    // Each mask bit picks a default: ", ", "", "", no limit, "..." and no transform.
    public static String joinToString(Iterable iterable, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, DefaultConstructorMarker marker) {
        // Example: mask 63 turns [a, b] into "a, b" whatever is passed, while mask 62 keeps the
        // caller's separator.
        return CollectionsKt.joinToString(iterable, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix,
                (mask & 8) != 0 ? -1 : limit, (mask & 16) != 0 ? "..." : truncated, (mask & 32) != 0 ? null : transform);
    }
}
