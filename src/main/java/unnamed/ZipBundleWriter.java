/*
 * Wraps one ZipOutputStream opened on the target file; every add ends in addBytes, which writes a
 * complete entry stamped with the given time, so entries appear in the order the adds are called.
 * The caller adds its entries and then closes the writer, which finishes the archive. The returned
 * lengths are uncompressed sizes that callers can sum.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.text.Charsets;

// Writes the zip of a bundle or an export; each add returns the uncompressed bytes it wrote.
public final class ZipBundleWriter implements Closeable {
    public final ZipOutputStream zip;

    public ZipBundleWriter(File target) throws IOException {
        this.zip = new ZipOutputStream(new FileOutputStream(target));
    }

    public final long addFile(String name, File file, long timeMs) throws IOException {
        return addSource(name, file, false, timeMs);
    }

    // The entry holds the unpacked text.
    public final long addGzipFile(String name, File gzFile, long timeMs) throws IOException {
        return addSource(name, gzFile, true, timeMs);
    }

    // A source that cannot be opened or read gets no entry and -1.
    public final long addSource(String name, File file, boolean gzipped, long timeMs) throws IOException {
        byte[] data;
        // The whole source is read into memory before any entry is opened, so a failed read, gzip
        // errors included, leaves no partial entry in the zip.
        try (InputStream raw = new FileInputStream(file); InputStream input = gzipped ? new GZIPInputStream(raw) : raw) {
            data = input.readAllBytes();
        } catch (IOException e) {
            return -1L;
        }
        return addBytes(name, data, timeMs);
    }

    public final long addBytes(String name, byte[] data, long timeMs) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(timeMs);
        this.zip.putNextEntry(entry);
        this.zip.write(data);
        this.zip.closeEntry();
        // The count is uncompressed bytes, not the compressed size stored in the archive.
        return data.length;
    }

    public final long addText(String name, String text, long timeMs) throws IOException {
        return addBytes(name, text.getBytes(Charsets.UTF_8), timeMs);
    }

    @Override
    public final void close() throws IOException {
        this.zip.close();
    }
}
