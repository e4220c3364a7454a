/*
 * A Java wrapper that forwards to Kotlin's writeBytes, which replaces the file's contents with the
 * given bytes.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;

public final class FileBytes {
    // Declares the IOException that Kotlin's writeBytes throws undeclared, so a Java caller can catch it.
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        FilesKt.writeBytes(file, bytes);
    }
}
