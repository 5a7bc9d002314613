package push;

import ru.zenrenix.taxophone.api.push.PushApiService;

/**
 * Lets code outside the package set the package-visible pushApi field.
 */
public final class PushApiBinder {
    public static void setPushApi(PushRegistrar delegate, PushApiService pushApi) {
        delegate.pushApi = pushApi;
    }
}
