package util.io;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

public final class Closeables {
    // Closes the resource; if a throwable is already pending, a failure while closing is attached to it
    public static final void closeWithSuppressed(
        Closeable closeable,
        Throwable throwable
    ) throws IOException {

        // A null resource is skipped, so callers can pass a reference that was never opened.
        if (closeable != null) {
            // With nothing pending, a close failure propagates as the primary exception.
            if (throwable == null) {
                closeable.close();
            } else {
                try {
                    closeable.close();
                } catch (Throwable suppressed) {
                    // The close failure is kept on the pending throwable instead of replacing it;
                    // the caller still rethrows the original.
                    ExceptionsKt.addSuppressed(throwable, suppressed);
                }
            }
        }
    }
}
