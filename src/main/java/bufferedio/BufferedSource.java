/*
 * Declares the reading counterpart of BufferedSink: a buffered source that is also a
 * ReadableByteChannel. Its methods read bytes, numbers, UTF-8 text and ByteStrings, select a match
 * from okio Options and provide an InputStream view.
 */
package bufferedio;

import okio.Buffer;
import okio.ByteString;
import okio.Options;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSource extends Source2, ReadableByteChannel {
    int select(Options options) throws IOException;

    String readUtf8Line() throws IOException;

    byte[] readByteArray() throws IOException;

    boolean exhausted() throws IOException;

    byte[] readByteArrayCount(long byteCount) throws IOException;

    String readUtf8Bytes(long byteCount) throws IOException;

    long readAllTo(Sink sink) throws IOException;

    Buffer getBuffer();

    /**
     * request returns a boolean while require returns nothing, so require can signal a shortfall
     * only through the declared IOException.
     */
    boolean request(long byteCount) throws IOException;

    String readString(Charset charset) throws IOException;

    void require(long byteCount) throws IOException;

    long readDecimalLong() throws IOException;

    ByteString readByteStringCount(long byteCount) throws IOException;

    InputStream inputStream();

    byte readByte() throws IOException;

    int readInt() throws IOException;

    short readShort() throws IOException;

    void skip(long byteCount) throws IOException;

    ByteString readByteString() throws IOException;
}
