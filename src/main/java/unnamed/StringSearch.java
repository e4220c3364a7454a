/*
 * Lets Java call Kotlin's indexOf, substringBefore and substringAfter, where a set mask bit
 * replaces a passed argument with its default.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class StringSearch {
    // Mask bits 2 and 4 make start 0 and ignoreCase false.
    public static int indexOf(CharSequence text, char c, int start, boolean ignoreCase, int mask, DefaultConstructorMarker marker) {
        // Example: mask 6 searches from index 0 with case, whatever start and ignoreCase say.
        return StringsKt.indexOf(text, c, (mask & 2) != 0 ? 0 : start, (mask & 4) != 0 ? false : ignoreCase);
    }

    // Mask bit 2 gives the text itself when the delimiter is missing.
    public static String substringBefore(String text, char delimiter, String missing, int mask, DefaultConstructorMarker marker) {
        return StringsKt.substringBefore(text, delimiter, (mask & 2) != 0 ? text : missing);
    }

    /**
     * Mask bit 2 works as in substringBefore: a missing delimiter gives back the whole text.
     */
    public static String substringAfter(String text, char delimiter, String missing, int mask, DefaultConstructorMarker marker) {
        return StringsKt.substringAfter(text, delimiter, (mask & 2) != 0 ? text : missing);
    }
}
