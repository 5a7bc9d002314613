/*
 * Sits in an OkHttp chain: it sends each request to DebugLogger and, when the logging boolean
 * resource is on and storage permission is held, writes a text dump of the exchange to public
 * Downloads storage. intercept proceeds first and writes the file afterwards from the finished
 * response. An IOException from the chain instead produces a failure dump and is rethrown
 * unchanged. The file holds the method, URL, headers, POST body, status, duration and response
 * body, stored as Downloads/Taxophone/<last path segment>/<timestamp>.txt.
 */
package app.logging;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import app.rx.schedulers.DebugLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONObject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class LoggingInterceptor implements Interceptor {

    /**
     * Passed only to DebugLogger.logRequest to label each request.
     */
    private final String logTag;

    public LoggingInterceptor(String logTag) {
        this.logTag = logTag;
    }

    private String exceptionMessage(Throwable cause) {
        return (cause != null) ? cause.getMessage() : "";
    }

    /**
     * Names files by local time to the millisecond. Two exchanges on the same endpoint within one
     * millisecond get the same name, and writeToFile replaces the earlier file.
     */
    private String createFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US);
        String dateStr = df.format(new Date());
        return String.format("%s.txt", dateStr);
    }

    private String formatHeaders(Request request) {
        // Headers iterate as name and value pairs; each becomes one name: value line, and a
        // repeated name gives repeated lines.
        Iterable<Pair<? extends String, ? extends String>> headers = request.headers();
        StringBuilder headersBuilder = new StringBuilder();

        String lineSeparator = System.getProperty("line.separator");

        for (Pair<? extends String, ? extends String> entry : headers) {
            if (entry != null) {
                String name = entry.getFirst();
                String value = entry.getSecond();
                headersBuilder
                        .append(name)
                        .append(": ")
                        .append(value)
                        .append(lineSeparator);
            }
        }

        return headersBuilder.toString();
    }

    private String readRequestBody(Request request) {
        String requestBody = "";

        try {
            Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            if (copy.body() != null) {
                // The body is serialized into an in-memory buffer. A JSON object is reprinted with
                // two-space indent; other text makes the parser throw, and the raw text, already
                // assigned, is returned.
                copy.body().writeTo(buffer);
                requestBody = buffer.readUtf8();

                if (!requestBody.isEmpty()) {
                    JSONObject body = new JSONObject(requestBody);
                    requestBody = body.toString(2);
                }
            }
        } catch (Throwable ex) {
            DebugLogger.getInstance().logException(ex);

            return requestBody;
        }

        return requestBody;
    }

    private String lastPathSegment(Request request) {
        List<String> pathSegments = request.url().pathSegments();
        if (pathSegments.size() > 0) {
            return pathSegments.get(pathSegments.size() - 1);
        } else {
            return null;
        }
    }

    private String readResponseBody(Response response) {
        String responseBody = "";

        try {
            ResponseBody body = response.body();
            BufferedSource bodySource = (body != null) ? body.source() : null;
            if (bodySource != null) {
                // Loads the whole body into the source's buffer. Reading from a clone below leaves
                // that buffer intact, so the caller of intercept can still read the body, and
                // non-JSON bodies come back raw as in readRequestBody.
                bodySource.request(Long.MAX_VALUE); // Buffer the entire body.
                Buffer responseBodyBuffer = bodySource.getBuffer();

                Buffer clonedResponseBodyBuffer = responseBodyBuffer.clone();
                responseBody = clonedResponseBodyBuffer.readString(StandardCharsets.UTF_8);

                if (!responseBody.isEmpty()) {
                    JSONObject json = new JSONObject(responseBody);
                    responseBody = json.toString(2);
                }
            }
        } catch (Throwable ex) {
            DebugLogger.getInstance().logException(ex);

            return responseBody;
        }

        return responseBody;
    }

    private String describeResponse(Response response) {
        return (response != null) ? (response.code() + " " + response.message()) : "";
    }

    private boolean hasStoragePermission() {
        boolean granted = true;

        // Before API 23 these permissions are granted at install time, so the check counts as
        // passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context app = TaxophoneApplication.instance();

            boolean hasWritePermission = ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasReadPermission = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            granted = hasWritePermission && hasReadPermission;
        }

        return granted;
    }

    private boolean isPostWithBody(String httpMethod, String requestBody) {
        return (httpMethod != null) && httpMethod.equalsIgnoreCase("POST") && (requestBody != null) && (!requestBody.isEmpty());
    }

    private void logFailure(Request request, Throwable cause) {
        if (!isLoggingEnabled() || !hasStoragePermission()) {
            return;
        }

        writeLogFile(request, null, cause);
    }

    private void writeLogFile(Request request, Response response, Throwable cause) {
        if (request == null) {
            return;
        }

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File rootDir = new File(downloadsDir, "Taxophone");

        // A failure to create the Taxophone folder or the per-endpoint folder ends the write
        // silently, and a URL with no path segments is skipped.
        if (!rootDir.exists() && !rootDir.mkdir()) {
            return;
        }

        String lastPathSegment = lastPathSegment(request);
        if (lastPathSegment == null) {
            return;
        }

        File dir = new File(rootDir, lastPathSegment);
        if (!dir.exists() && !dir.mkdir()) {
            return;
        }

        try {
            String lineSeparator = System.getProperty("line.separator");
            String httpMethod = request.method();
            String url = request.url().toString();
            String headers = formatHeaders(request);
            String requestBody = readRequestBody(request);
            String responseDescription = describeResponse(response);
            String secondLineSeparator = lineSeparator + lineSeparator;

            long requestDuration = 0;
            if (response != null) {
                // Duration runs from when the request was sent until this line, before the
                // response body is read below.
                requestDuration = System.currentTimeMillis() - response.sentRequestAtMillis();
            }

            // The body section shows the response body, or the exception message on failure, or
            // the text no response; an empty result drops the section.
            String responseBody = "";
            if (response != null) {
                responseBody = readResponseBody(response);
            } else if (cause != null) {
                responseBody = exceptionMessage(cause);
            } else {
                responseBody = "no response";
            }

           // The request body section appears only for a POST with a non-empty body. For a GET,
           // the file holds the method and URL, the header lines, the status such as 200 OK, a
           // line such as request duration 153ms, and then the response body.
           String  message = httpMethod + " " + url + secondLineSeparator +
                    headers +
                    (isPostWithBody(httpMethod, requestBody) ? (secondLineSeparator + "request body" + secondLineSeparator + requestBody) : "") + secondLineSeparator +
                    responseDescription + secondLineSeparator +
                    String.format(Locale.US, "request duration %dms", requestDuration) + secondLineSeparator +
                    (!responseBody.isEmpty() ? ("response body" + secondLineSeparator + responseBody) : "");

            File logFile = new File(dir, createFileName());
            writeToFile(logFile, message);
        } catch (Throwable ex) {
            DebugLogger.getInstance().logException(ex);
        }
    }

    private boolean isLoggingEnabled() {
        return TaxophoneApplication.instance().getResources().getBoolean(R.bool.logging);
    }

    private void writeToFile(File file, String text) throws IOException {
        // An old file of the same name is deleted first; if deletion or creation fails, the text
        // is dropped without error.
        if ((file.exists() && !file.delete()) || !file.createNewFile()) {
            return;
        }

        FileWriter output = new FileWriter(file, false);
        try {
            output.append(text);
            output.flush();
        } finally {
            output.close();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        try {
            DebugLogger.getInstance().logRequest(chain.request(), logTag);

            Response response = chain.proceed(request);

            // The response is returned unchanged in every case; the file is only a side effect.
            if (!isLoggingEnabled() || !hasStoragePermission()) {
                return response;
            }

            writeLogFile(request, response, null);

          return response;
        } catch (IOException ex) {
            // Only an IOException produces a failure dump; other exceptions pass through with no
            // file written.
            logFailure(request, ex);

            throw ex;
        }
    }

}
