/*
 * Drives AppLogger end to end from the command line: it starts the logger, blocks until the start
 * callback fires, turns each standard-input line into a record, optionally stores one exit file,
 * then lists, bundles and exports. The logger answers through callbacks, so await turns each
 * callback into a blocking call, and the three queries run one after another once every record has
 * been enqueued. Each result is printed in its map form.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

// The calling app's part: logs standard input, keeps an optional exit record, then lists, bundles and exports.
// Usage: Example <logDir> [exitFile] < lines
public final class Example {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        File logDir = new File(args[0]);
        int pid = (int) ProcessHandle.current().pid();
        // Mask 0x30: the default Limits and SystemClock.
        AppLogger logger = new AppLogger(logDir, new File(logDir, "exports"), pid,
                () -> System.getProperty("os.name") + " " + System.getProperty("os.arch"), null, null, 0x30, null);
        // The start callback runs on another thread, and the latch keeps main from enqueueing
        // before the logger has reported that it is ready.
        CountDownLatch ready = new CountDownLatch(1);
        logger.start(null, started -> {
            System.out.println("ready: " + logDir);
            ready.countDown();
            return Unit.INSTANCE;
        });
        ready.await();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, Charsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // timeUs is wall-clock milliseconds times 1000, so it is in microseconds, and every
            // line is allowed to advance the checkpoint.
            logger.enqueue(new LogRecord(System.currentTimeMillis() * 1000L, pid, (int) Thread.currentThread().getId(), 'I', "Example", line, true));
        }
        if (args.length > 1) {
            File exit = new File(args[1]);
            // The exit is stored under the file's bare name and stamped with the current time.
            logger.writeExit(exit.getName(), Files.readAllBytes(exit.toPath()), System.currentTimeMillis());
        }

        List<AppLogger.LogEntry> logs = (List<AppLogger.LogEntry>) await(callback -> logger.listLogs(callback));
        List<String> names = new ArrayList<>();
        for (AppLogger.LogEntry entry : logs) {
            System.out.println("log: " + entry.toMap());
            names.add(entry.name);
        }
        // A start of 0 takes every segment and exit.
        AppLogger.BundleInfo bundle = (AppLogger.BundleInfo) await(callback -> logger.bundle(0L, callback));
        System.out.println("bundle: " + (bundle == null ? null : bundle.toMap()));
        // Mask 2 leaves the extras argument at its default, so the export holds only the listed
        // names.
        AppLogger.ExportResult export = (AppLogger.ExportResult) await(callback -> AppLogger.export$default(logger, names, null, callback, 2, null));
        System.out.println("export: " + (export == null ? null : export.toMap()));
    }

    // Waits for the writer thread to hand a result to the callback.
    public static Object await(Consumer<Function1> call) throws Exception {
        // There is no timeout, so main blocks until the callback delivers a value, which may be
        // null.
        CompletableFuture<Object> result = new CompletableFuture<>();
        call.accept(result::complete);
        return result.get();
    }
}
