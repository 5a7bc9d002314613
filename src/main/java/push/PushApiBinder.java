/*
 * Assigns a PushApiService straight to a PushApiClient's pushApi field from outside the client.
 */
package push;

import pushapi.PushApiClient;
import ru.zenrenix.taxophone.api.push.PushApiService;

public final class PushApiBinder {
    public static void setPushApi(PushApiClient delegate, PushApiService pushApi) {
        delegate.pushApi = pushApi;
    }
}
