package unnamed;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;

public final class FileBytes {
    public static byte[] readBytes(File file) throws IOException {
        return FilesKt.readBytes(file);
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        FilesKt.writeBytes(file, bytes);
    }
}
