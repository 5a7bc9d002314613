/*
 * Declares a buffered byte writer that is both this package's Sink and an NIO WritableByteChannel,
 * built on okio's Buffer and ByteString types. Most write methods return the sink itself so calls
 * can be chained. writeAllFrom returns a long, and getBuffer exposes the underlying okio Buffer.
 */
package bufferedio;

import okio.Buffer;
import okio.ByteString;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {
    BufferedSink writeByte(int value) throws IOException;

    BufferedSink writeShort(int value) throws IOException;

    BufferedSink writeAll(byte[] source) throws IOException;

    long writeAllFrom(Source2 source) throws IOException;

    BufferedSink writeUtf8(String string) throws IOException;

    Buffer getBuffer();

    @Override
    void flush() throws IOException;

    BufferedSink writeRange(byte[] source, int offset, int byteCount) throws IOException;

    BufferedSink writeDecimalLong(long value) throws IOException;

    BufferedSink writeByteString(ByteString byteString) throws IOException;

    BufferedSink writeHexadecimalLong(long value) throws IOException;

    BufferedSink writeInt(int value) throws IOException;
}
