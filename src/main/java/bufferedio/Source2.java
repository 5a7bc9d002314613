/*
 * Declares a closeable byte source that reads into an okio Buffer and exposes a Timeout.
 */
package bufferedio;

import okio.Buffer;
import okio.Timeout;

import java.io.Closeable;
import java.io.IOException;

public interface Source2 extends Closeable {
    @Override
    void close() throws IOException;

    long read(Buffer sink, long byteCount) throws IOException;

    Timeout timeout();
}
