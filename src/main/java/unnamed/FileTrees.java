/*
 * Lets Java call Kotlin's copyTo with the default-argument mask convention, where a set bit
 * replaces the passed value with its default.
 */
package unnamed;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FileTrees {
    // Mask bits 2 and 4 make overwrite false and the buffer 8 KiB.
    public static File copyTo(File source, File target, boolean overwrite, int bufferSize, int mask, DefaultConstructorMarker marker) {
        // Example: mask 6 copies without overwriting, through an 8192-byte buffer, and ignores
        // both passed values.
        return FilesKt.copyTo(source, target, (mask & 2) != 0 ? false : overwrite, (mask & 4) != 0 ? 8192 : bufferSize);
    }
}
