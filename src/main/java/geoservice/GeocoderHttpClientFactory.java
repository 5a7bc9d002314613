/*
 * Builds the OkHttp client configuration for the geocoder API: one timeout from BaseApiConfig
 * applied in milliseconds to connect, write and read, retry on connection failure, and hostname
 * checks handed to the platform's default HTTPS verifier. Three application interceptors run in
 * the order they are added: one stamps the service key, client type and JSON content type headers,
 * the next adds a request id, and the last logs under "geocoder_api", so the log sees the headers
 * added before it.
 */
package geoservice;

import app.timeouts.BaseApiConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.events.VirtualServiceManager;

import app.logging.LoggingInterceptor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

public class GeocoderHttpClientFactory extends BaseApiConfig {
    /**
     * Header names and the client type value are read once, when the class loads.
     */
    private static final String keyHeaderName = TaxophoneApiParamsKeeper.keyHeader();
    private static final String clientTypeIdHeaderName = TaxophoneApiParamsKeeper.clientTypeIdHeader();
    private static final String clientTypeValue = TaxophoneApiParamsKeeper.clientTypeTaxophoneValue();

    private static boolean verifyHostname(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    private static Response interceptRequest(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();
        VirtualServiceManager vsm = VirtualServiceManager.getInstance();
        String vsName = vsm.getServiceKey();
        // A null service key is sent as an empty header value. addHeader appends, so any header of
        // the same name already on the request is kept alongside.
        Request request = builder.addHeader(keyHeaderName, vsName == null ? "" : vsName)
                .addHeader(clientTypeIdHeaderName, clientTypeValue)
                .addHeader("Content-Type", "application/json").build();
        return chain.proceed(request);
    }

    public OkHttpClient.Builder createHttpClientBuilder() {
        long timeout = getConnectionTimeout();
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor("geocoder_api");
        net.quameren.RequestIdInterceptor requestIdInterceptor = new net.quameren.RequestIdInterceptor();
        HostnameVerifier hostnameVerifier = (hostname, session) -> verifyHostname(hostname, session);
        OkHttpClient.Builder httpClientBuilder;
        httpClientBuilder = new OkHttpClient.Builder().hostnameVerifier(hostnameVerifier);
        
        TimeUnit ms = TimeUnit.MILLISECONDS;
        httpClientBuilder.connectTimeout(timeout, ms).writeTimeout(timeout, ms).readTimeout(timeout, ms).retryOnConnectionFailure(true)
                .addInterceptor(chain -> interceptRequest(chain))
                .addInterceptor(requestIdInterceptor).addInterceptor(loggingInterceptor);

        return httpClientBuilder;
    }
}
