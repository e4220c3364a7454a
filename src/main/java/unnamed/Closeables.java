package unnamed;

import java.io.Closeable;
import java.io.IOException;

import kotlin.io.CloseableKt;

public final class Closeables {
    // Closes; a failure to close is added to cause as suppressed, or thrown when there is no cause.
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        CloseableKt.closeFinally(closeable, cause);
    }
}
