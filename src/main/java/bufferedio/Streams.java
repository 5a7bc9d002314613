/*
 * Static wrappers that forward each call to okio.Okio to buffer sinks and sources and to open them
 * on files, streams and sockets.
 */
package bufferedio;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class Streams {
    /**
     * Because of the imports, these are okio's BufferedSink, BufferedSource, Sink and Source
     * types, not the same-named interfaces or Source2 in this package.
     */
    public static final BufferedSink buffer(Sink sink) {
        return Okio.buffer(sink);
    }

    public static final BufferedSource bufferedSource(Source source) {
        return Okio.buffer(source);
    }

    public static final boolean isSocketAssertionError(AssertionError error) {
        return Okio.isAndroidGetsocknameError(error);
    }

    public static final Sink sinkFromSocket(Socket socket) throws IOException {
        return Okio.sink(socket);
    }

    public static final Source sourceFromFile(File file) throws FileNotFoundException {
        return Okio.source(file);
    }

    public static final Source sourceFromStream(InputStream stream) {
        return Okio.source(stream);
    }

    public static final Source sourceFromSocket(Socket socket) throws IOException {
        return Okio.source(socket);
    }
}
