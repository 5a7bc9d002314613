package bufferedio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Static entry points that hand all work to RealStreams or Platform, so callers depend on neither
 * directly.
 */
public final class Streams {
    public static final BufferedSink buffer(Sink sink) {
        return RealStreams.buffer(sink);
    }

    public static final BufferedSource bufferedSource(Source2 source) {
        return RealStreams.bufferedSource(source);
    }

    /**
     * Lets callers tell a socket-related AssertionError apart from other assertion failures.
     */
    public static final boolean isSocketAssertionError(AssertionError error) {
        return Platform.isSocketAssertionError(error);
    }

    /**
     * Opening a socket stream can fail, hence the IOException here and in sourceFromSocket.
     */
    public static final Sink sinkFromSocket(Socket socket) throws IOException {
        return Platform.sinkFromSocket(socket);
    }

    /**
     * Throws FileNotFoundException when the file cannot be opened.
     */
    public static final Source2 sourceFromFile(File file) throws FileNotFoundException {
        return Platform.sourceFromFile(file);
    }

    public static final Source2 sourceFromStream(InputStream stream) {
        return Platform.sourceFromStream(stream);
    }

    public static final Source2 sourceFromSocket(Socket socket) throws IOException {
        return Platform.sourceFromSocket(socket);
    }
}
