package codec;

import connection.Connection;

import bufferedio.Sink;
import bufferedio.Source2;

import java.io.IOException;

import http.Request;
import http.Response2;

/** Encodes HTTP requests and decodes HTTP responses. */
public interface Codec {
    /**
     * Only cancel() and connection() declare no IOException. Every other step may fail with one.
     */
    Response2.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    Source2 openResponseBody(Response2 response) throws IOException;

    Sink createRequestBody(Request request, long contentLength) throws IOException;

    void finishRequest() throws IOException;

    void writeRequestHeaders(Request request) throws IOException;

    void cancel();

    Connection connection();

    void flushRequest() throws IOException;

    long reportedContentLength(Response2 response) throws IOException;
}
