/*
 * OkHttp interceptor that tags each request with a fresh random UUID and a second header derived
 * by Util.doWork from that UUID and a key from the app resources. It leaves either header alone if
 * the caller already set it.
 */
package net.quameren;

import java.io.IOException;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.utils.Util;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestIdInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // A UUID is generated for every request, even when the id header is already present. The
        // key header is then derived from this new UUID, not from any id the caller supplied.
        String requestId = UUID.randomUUID().toString();

        if (request.header(requestIdHeader) == null) {
            builder.addHeader(requestIdHeader, requestId);
        }

        if (request.header(requestKeyHeader) == null) {
            builder.addHeader(requestKeyHeader, Util.doWork(virtualServicesListKey, requestId));
        }

        return chain.proceed(builder.build());
    }

    private static final String requestKeyHeader = TaxophoneApiParamsKeeper.requestKeyHeader();
    private static final String requestIdHeader = TaxophoneApiParamsKeeper.requestIdHeader();

    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
}
