package ru.zenrenix.taxophone.api.zenrenix.helpers;

import java.util.Locale;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;

/**
 * Names of the headers that the interceptors add to API requests, and the few fixed values and
 * request names that go with them. The names say what each header carries; values that come from
 * the caller are sent as they are.
 */
public final class TaxophoneApiParamsKeeper {
    private TaxophoneApiParamsKeeper() {
    }

    public static String keyHeader() {
        return "X-Company-Key";
    }

    public static String groupKeyHeader() {
        return "X-Group-Key";
    }

    public static String applicationIdHeader() {
        return "X-Application-Id";
    }

    public static String platformIdHeader() {
        return "X-Platform";
    }

    public static String platformIdHeaderValue() {
        return "android";
    }

    public static String platformSessionIdHeader() {
        return "X-Session-Id";
    }

    public static String platformRequestNumber() {
        return "X-Request-Number";
    }

    public static String requestIdHeader() {
        return "X-Request-Id";
    }

    public static String requestKeyHeader() {
        return "X-Request-Key";
    }

    // Requests are not signed: the algorithm header says so.
    public static String requestAlgHeader() {
        return "X-Request-Alg";
    }

    public static String requestAlgHeaderValue() {
        return "none";
    }

    public static String signatureHeader() {
        return "X-Client-Info";
    }

    // The client's version and device, as they are.
    public static String signatureValue(String appVersion, String brand, String model, String osVersion, float density) {
        return String.format(Locale.US, "%s;%s;%s;%s;%s", appVersion, brand, model, osVersion, density);
    }

    public static String clientTypeIdHeader() {
        return "X-Client-Type";
    }

    public static String clientTypeTaxophoneValue() {
        return "client";
    }

    public static String getAddressesInRadiusRequest() {
        return TaxophoneApiService.ADDRESSES_IN_RADIUS;
    }

    public static String getAddressesLikeRequest() {
        return TaxophoneApiService.ADDRESSES_LIKE;
    }

    public static String getOptionsRequest() {
        return "options";
    }

    public static String geocoderSearchMethod() {
        return "search";
    }

    // The payment gate's device header names the request it goes with.
    public static String getAuthorizationRequest() {
        return "authorize_card";
    }

    public static String getFinishAuthorizeCardRequest() {
        return "finish_authorize_card";
    }

    public static String getCardsRequest() {
        return "get_cards";
    }
}
