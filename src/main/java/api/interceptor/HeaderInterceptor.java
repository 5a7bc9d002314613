/*
 * Adds the app's standard headers to every outgoing OkHttp request, leaving any header the caller
 * already set untouched. The header names and two fixed values are read once, at class load, from
 * TaxophoneApiParamsKeeper and an app string resource. The per-request values come from the
 * selected virtual service and from SessionManager at intercept time.
 */
package api.interceptor;

import app.events.VirtualServiceManager;
import app.session.SessionManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

public class HeaderInterceptor implements Interceptor {
    /**
     * These static fields are initialised when the class loads, so TaxophoneApplication.instance()
     * must already exist when the interceptor is first used.
     */
    private final static String keyHeader = TaxophoneApiParamsKeeper.keyHeader();
    private final static String platformSessionIdHeader = TaxophoneApiParamsKeeper.platformSessionIdHeader();
    private final static String platformRequestNumber = TaxophoneApiParamsKeeper.platformRequestNumber();
    private final static String requestAlgHeader = TaxophoneApiParamsKeeper.requestAlgHeader();
    private final static String requestAlgHeaderValue = TaxophoneApiParamsKeeper.requestAlgHeaderValue();
    private final static String groupKeyHeader = TaxophoneApiParamsKeeper.groupKeyHeader();
    private final static String virtualServicesListKey = TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
    private final static String applicationIdHeader = TaxophoneApiParamsKeeper.applicationIdHeader();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder newRequest = original.newBuilder();
        String vtmKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        // A missing selection becomes an empty string so the isEmpty check below never meets null;
        // with no selected service the key header is left out.
        if (vtmKey == null)
            vtmKey = "";

        String applicationId = SessionManager.getInstance().getClientId();

        if (original.header(keyHeader) == null && !vtmKey.isEmpty()){
            newRequest.addHeader(keyHeader, vtmKey);
        }
        if (original.header(platformSessionIdHeader) == null){
            newRequest.addHeader(platformSessionIdHeader, SessionManager.getInstance().getDeviceUuid());
        }
        // nextRequestId is called only when the request lacks this header, so a request that
        // already carries a number does not consume one.
        if (original.header(platformRequestNumber) == null){
            newRequest.addHeader(platformRequestNumber, SessionManager.getInstance().nextRequestId());
        }
        if (original.header(requestAlgHeader) == null){
            newRequest.addHeader(requestAlgHeader, requestAlgHeaderValue);
        }
        if (original.header(groupKeyHeader) == null){
            newRequest.addHeader(groupKeyHeader, virtualServicesListKey);
        }
        if (original.header(applicationIdHeader) == null){
            newRequest.addHeader(applicationIdHeader, applicationId);
        }

        // The rebuilt request continues down the chain, and its response is returned unchanged.
        return chain.proceed(newRequest.build());
    }
}
