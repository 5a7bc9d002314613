/*
 * OkHttp interceptor that adds the client's identifying headers to each outgoing request before
 * passing it down the chain. It reads the selected service key and refuses to send any request
 * other than the group lookup without one. It then fills in key, platform, algorithm, group key,
 * application id, session id, request number and signature headers, each only if the caller has
 * not set it already. Header names and fixed values live in static fields resolved once at class
 * load, which needs the application instance and SessionManager ready by then.
 */
package net.quameren;

import android.os.Build;

import app.events.VirtualServiceManager;
import app.session.SessionManager;

import java.io.IOException;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ApiHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // A null selected name is turned into "", so the later isEmpty checks need no null test.
        VirtualServiceManager vtmKeyManager = VirtualServiceManager.getInstance();
        String currentKey = vtmKeyManager.getSelectedServiceName();

        if (currentKey == null) {
            currentKey = "";
        }

        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        // only the group request may go without a TM key
        if (!request.url().toString().endsWith("get_group") && currentKey.isEmpty()) {
            // Throwing IOException fails the call instead of sending it. The exemption matches
            // only URLs whose full text ends with get_group, query string included.
            throw new IOException("TM key is empty error");
        }

        // A header the caller already set is kept. An empty key adds no header at all, and only
        // the group request can get this far with one.
        if (request.header(keyHeader) == null) {
            if (!currentKey.isEmpty()) {
                builder.addHeader(keyHeader, currentKey);
            }
        }

        if (request.header(platformIdHeader) == null) {
            builder.addHeader(platformIdHeader, platformIdHeaderValue);
        }

        if (request.header(requestAlgHeader) == null) {
            builder.addHeader(requestAlgHeader, requestAlgHeaderValue);
        }

        if (request.header(groupKeyHeader) == null) {
            builder.addHeader(groupKeyHeader, virtualServicesListKey);
        }

        if (request.header(applicationIdHeader) == null) {
            builder.addHeader(applicationIdHeader, applicationId);
        }

        if (request.header(platformSessionIdHeader) == null) {
            // Both the session id and the request number are asked from SessionManager on each
            // request that lacks them.
            builder.addHeader(platformSessionIdHeader, SessionManager.getInstance().getDeviceUuid());
        }

        if (request.header(platformRequestNumber) == null) {
            builder.addHeader(platformRequestNumber, SessionManager.getInstance().nextRequestId());
        }

        if (request.header(signatureHeader) == null) {
           // The signature is computed from a fixed string and from the device brand, model, OS
           // release and screen density captured at class load.
           builder.addHeader(signatureHeader, TaxophoneApiParamsKeeper.signatureValue("16.1.0-202407101158", deviceBrand, deviceModel, osVersion, screenDensity));
        }

        return chain.proceed(builder.build());
    }


    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String platformIdHeader = TaxophoneApiParamsKeeper.platformIdHeader();
    private static final String platformIdHeaderValue = TaxophoneApiParamsKeeper.platformIdHeaderValue();
    private static final String signatureHeader = TaxophoneApiParamsKeeper.signatureHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    /**
     * Read from a string resource once at class load; RequestIdInterceptor reads the same
     * resource.
     */
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
    private static final String applicationIdHeader = TaxophoneApiParamsKeeper.applicationIdHeader();
    /**
     * Read from SessionManager once at class load, so a client id that changes later is not picked
     * up.
     */
    private static final String applicationId = SessionManager.getInstance().getClientId();

    private static final String deviceBrand = Build.BRAND;
    private static final String deviceModel = Build.MODEL;
    private static final String osVersion = Build.VERSION.RELEASE;
    private static final float screenDensity = TaxophoneApplication.instance().getResources().getDisplayMetrics().density;

    private static final String platformSessionIdHeader = TaxophoneApiParamsKeeper.platformSessionIdHeader();
    private static final String platformRequestNumber = TaxophoneApiParamsKeeper.platformRequestNumber();
}
