/*
 * Builds the OkHttp client builder used for push API calls, with the connect timeout from
 * BaseApiConfig read in milliseconds. The static header and key strings are read from
 * TaxophoneApiParamsKeeper and app resources when the class loads, so the application instance
 * must already exist by then.
 */
package push3;

import java.util.concurrent.TimeUnit;

import net.quameren.RequestIdInterceptor;

import app.logging.LoggingInterceptor;

import api.interceptor.HeaderInterceptor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import okhttp3.OkHttpClient;

import app.timeouts.BaseApiConfig;

/**
 * Client settings for the push API: the timeout, retry on connection failure, and interceptors for headers, a
 * request id and logging tagged "PUSH_API".
 */
public class PushApiConfig extends BaseApiConfig implements ClientCreator {

    private static final String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private static final String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private static final String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private static final String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private static final String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);

    @Override
    public OkHttpClient.Builder createOkHttpClientBuilder() {
        // Application interceptors run in the order added, so the logging interceptor sees the
        // request after the header and request id interceptors have changed it.
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new RequestIdInterceptor())
                .addInterceptor(new LoggingInterceptor("PUSH_API"));
    }
}
