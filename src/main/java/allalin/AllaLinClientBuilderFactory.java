/*
 * Supplies the OkHttp builder used for 2GIS requests. It sets a connect timeout from app
 * resources, retries on connection failure, and adds a request id interceptor to each call.
 */
package allalin;

import app.timeouts.BaseApiConfig;

import net.quameren.RequestIdInterceptor;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import okhttp3.OkHttpClient;

/**
 * Класс для создания builder'а для построения HttpClient
 */

public class AllaLinClientBuilderFactory extends BaseApiConfig {

    @Override
    protected int getConnectionTimeout() {
        // createClientBuilder reads this resource integer as milliseconds, so 5000 means a five
        // second connect limit.
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.double_gis_connection_timeout);
    }

    public OkHttpClient.Builder createClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new RequestIdInterceptor());
    }

}
