/*
 * Splits one HTTP exchange over an okhttp Connection into request steps and response steps. The
 * request steps are headers, a body sink for a given length, flush and finish. The response steps
 * are headers with an optional expect-continue, a body source and its reported length.
 * Cancellation is offered as well.
 */
package codec;

import okhttp3.Connection;

import bufferedio.Sink;
import bufferedio.Source2;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/** Encodes HTTP requests and decodes HTTP responses. */
public interface Codec {
    Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    Source2 openResponseBody(Response response) throws IOException;

    Sink createRequestBody(Request request, long contentLength) throws IOException;

    void finishRequest() throws IOException;

    void writeRequestHeaders(Request request) throws IOException;

    void cancel();

    Connection connection();

    void flushRequest() throws IOException;

    long reportedContentLength(Response response) throws IOException;
}
