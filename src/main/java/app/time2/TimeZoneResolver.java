/*
 * Finds the DriverTrack zone for a draft, order, bundle, state response or freight order from the
 * coordinates of its first address. It does this with a geocoder timezone lookup, whose JSON
 * "timezone" and "utc_offset" fields parseZone reads. When there is no source, no address or no
 * coordinates, the methods fall back to TimeManager.createZone() or DriverTrack.TimeZoneInfo;
 * reverseGeocode turns failed lookups into null so that parseZone can substitute createZone. The
 * Async methods wrap the blocking lookups in Single.fromCallable, so the network work runs on
 * subscription, on the scheduler the caller chooses. fetchServerTime separately reads the server
 * clock through ApiClient.
 */
package app.time2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import freight.FreightOrder;

import order.OrderManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.time.TimeManager;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;

import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderDraft;

import app.wiring.ApiClient;

import geocoder.Geocoder;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import order.OrderManager;

import io.reactivex.Single;

import app.rx.schedulers.DebugLogger;

import app.timezone.DriverTrack;

public class TimeZoneResolver {

    /**
     * Delegates to ServerTimeConfig, which reads the value from AddressCache.
     */
    public static int getServerZoneOffset() {
        return ServerTimeConfig.getServerTimeZoneOffset();
    }

    // Определяем зону по первой точке черновика заказа
    private static DriverTrack resolveCurrentZone() {
        DriverTrack currentZone;
        // findLastKnownLocation returns only a draft first point that has coordinates, otherwise
        // null, in which case createZone is used.
        AddressBeforeCreating firstOrderPoint = findLastKnownLocation();
        if (firstOrderPoint == null) {
            currentZone = TimeManager.getInstance().createZone();
        } else if (firstOrderPoint.hasLocation()) {
            JsonObject response = reverseGeocode(firstOrderPoint.getLatitude(), firstOrderPoint.getLongitude());
            currentZone = parseZone(response);
            // parseZone returns null only when reading the JSON throws, since a failed lookup
            // already comes back as the createZone result.
            if (currentZone == null)
                currentZone = TimeManager.getInstance().createZone();
        } else {
            currentZone = DriverTrack.TimeZoneInfo;
        }

        return currentZone;
    }

    // Получить местную зону из бандла заказа
    public static DriverTrack resolveBundleZone(OrderBundle orderBundle) {
        DriverTrack bundleZone;

        if (orderBundle == null){
            bundleZone = TimeManager.getInstance().createZone();
        } else {
            // Only the first address of the bundle decides the zone; a null or empty address list
            // returns createZone directly.
            List<AddressItem> addresses = orderBundle.getAddresses();
            if (addresses == null || addresses.isEmpty())
                return TimeManager.getInstance().createZone();

            AddressItem firstAddress = addresses.get(0);
            if (firstAddress == null){
                bundleZone = TimeManager.getInstance().createZone();
            } else if (firstAddress.hasLocation()) {
                JsonObject response = reverseGeocode(firstAddress.getLatitude(), firstAddress.getLongitude());
                bundleZone = parseZone(response);
                if (bundleZone == null)
                    bundleZone = TimeManager.getInstance().createZone();
            } else {
                // An address without coordinates uses the shared DriverTrack.TimeZoneInfo instead
                // of createZone.
                bundleZone = DriverTrack.TimeZoneInfo;
            }
        }
        return bundleZone;
    }


    /**
     * Applies the same fallbacks as resolveBundleZone, based on the order's first route point.
     */
    public static DriverTrack resolveOrderZone(Order order) {
        DriverTrack orderZone;
        if (order == null){
            orderZone = TimeManager.getInstance().createZone();
        } else {
            AddressItem firstAddress = order.getFirstRoutePoint();
            if (firstAddress == null){
                orderZone = TimeManager.getInstance().createZone();
            } else if (firstAddress.hasLocation()) {
                JsonObject response = reverseGeocode(firstAddress.getLatitude(), firstAddress.getLongitude());
                orderZone = parseZone(response);
                if (orderZone == null)
                    orderZone = TimeManager.getInstance().createZone();
            } else {
                orderZone = DriverTrack.TimeZoneInfo;
            }
        }
        return orderZone;
    }

    public static DriverTrack resolveStateZone(OrderForStateResponse stateOrder) {
        DriverTrack orderZone;
        if (stateOrder == null){
            orderZone = TimeManager.getInstance().createZone();
        } else {
            AddressItem firstAddress = stateOrder.getFirstAddress();
            if (firstAddress == null){
                orderZone = TimeManager.getInstance().createZone();
            } else if (firstAddress.hasLocation()) {
                JsonObject response = reverseGeocode(firstAddress.getLatitude(), firstAddress.getLongitude());
                // Unlike the other resolvers, a null from parseZone is returned to the caller as
                // is.
                orderZone = parseZone(response);
            } else {
                orderZone = DriverTrack.TimeZoneInfo;
            }
        }
        return orderZone;
    }

    // Получить местную зону из заявки на доставку
    private static DriverTrack resolveRequestZone(FreightOrder freightOrder) {
        DriverTrack requestZone;
        if (freightOrder == null){
            requestZone = TimeManager.getInstance().createZone();
        } else {
            AddressItem firstAddress = freightOrder.getFirstAddress();
            if (firstAddress == null){
                requestZone = TimeManager.getInstance().createZone();
            } else if (firstAddress.hasLocation()) {
                JsonObject response = reverseGeocode(firstAddress.getLatitude(), firstAddress.getLongitude());
                requestZone = parseZone(response);
                if (requestZone == null)
                    requestZone = TimeManager.getInstance().createZone();
            } else {
                requestZone = DriverTrack.TimeZoneInfo;
            }
        }
        return requestZone;
    }

    // Получить зону заказа такси
    public static DriverTrack resolveTaxiZone(Order2 order) {
        DriverTrack orderZone;
        // Falls back to DriverTrack.TimeZoneInfo, not createZone, for a null order, a missing
        // first address or an address without coordinates.
        if (order == null) {
            orderZone = DriverTrack.TimeZoneInfo;
            return orderZone;
        }
        AddressBeforeCreating firstAddress = order.getFirstAddressCopy();
        if (firstAddress == null) {
            orderZone = DriverTrack.TimeZoneInfo;
            return orderZone;
        }

        if (firstAddress.hasLocation()) {
            JsonObject response = reverseGeocode(firstAddress.getLatitude(), firstAddress.getLongitude());
            orderZone = parseZone(response);
            // A failed geocoder call still returns the createZone result here, because parseZone
            // maps null JSON to it. The TimeZoneInfo fallback below is reached after a lookup only
            // when parseZone returns null.
            if (orderZone != null)
                return orderZone;
        }

        return DriverTrack.TimeZoneInfo;
    }

    // Синхронная обертка получения зоны
    private static DriverTrack resolveRequestZoneSync(FreightOrder freightOrder) throws Exception {
        // The Sync wrappers declare throws Exception to fit the Callable form, but the resolvers
        // they call declare no checked exceptions.
        return resolveRequestZone(freightOrder);
    }

    private static DriverTrack resolveBundleZoneSync(OrderBundle orderBundle) throws Exception {
        return resolveBundleZone(orderBundle);
    }

    private static DriverTrack resolveOrderZoneSync(Order order) throws Exception {
        return resolveOrderZone(order);
    }

    /**
     * The freight order is captured by the lambda, and the lookup runs again for each
     * subscription.
     */
    public static Single<DriverTrack> resolveRequestZoneAsync(FreightOrder order) {     //Для доставки грузов
        return Single.fromCallable(() ->
                resolveRequestZoneSync(order));
    }

    public static Single<DriverTrack> resolveCurrentZoneAsync() {
        // A null zone from the callable is delivered as an error, because RxJava 2 does not emit
        // null values.
        return Single.fromCallable(TimeZoneResolver::resolveCurrentZone);
    }

    public static Single<DriverTrack> resolveBundleZoneAsync() {      //Для спецтранспорта
        // The bundle is read from OrderManager when this method is called, not at subscription, so
        // an already created Single does not see a later change of bundle.
        final OrderBundle bundle = OrderManager.getInstance().getBundle();
        return Single.fromCallable(() ->
                resolveBundleZoneSync(bundle));
    }

    public static Single<DriverTrack> resolveOrderZoneAsync() {    //Для такси
        // As with the bundle, the current order is captured now and the geocoder lookup happens on
        // subscription.
        Order order = OrderManager.getInstance().getCurrentOrder();
        return Single.fromCallable(() ->
                resolveOrderZoneSync(order));
    }

    /**
     * Returns the server's current time, parsed from data.server_time. Only a non-null successful
     * response whose body has code 0 gives a date. A non-zero code, an unsuccessful or null
     * response, and a ParseException, JsonParseException or IllegalStateException (logged first)
     * all end in TimeException.
     */
    public static Date fetchServerTime() throws TimeManager.TimeException {
        final Response<JsonObject> response = ApiClient.getInstance().getServerTime();
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject bodo = response.body();
                if (bodo == null)
                    throw new TimeManager.TimeException();
                JsonElement json_code = bodo.get("code");
                int code = json_code.getAsInt();
                if (code == 0) {
                    JsonObject data = bodo.get("data").getAsJsonObject();
                    String time = data.get("server_time").getAsString();
                    // The yyyyMMddHHmmss string is parsed in the JVM default time zone, because
                    // SimpleDateFormat uses it unless told otherwise.
                    Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time);
                    if (date != null)
                        return date;
                    else
                        return new Date();

                }
            } catch (JsonParseException | IllegalStateException | ParseException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        throw new TimeManager.TimeException();
    }

    /**
     * Returns the draft's first point only when it has coordinates; a missing draft, a missing
     * point or missing coordinates all give null.
     */
    private static AddressBeforeCreating findLastKnownLocation() {
        AddressBeforeCreating firstOrderPoint;
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null)
            return null;

        firstOrderPoint = orderDraft.getFirstPoint();
        if (firstOrderPoint != null && firstOrderPoint.hasLocation()) {
            return firstOrderPoint;
        }

        return null;
    }

    /**
     * Calls the geocoder timezone lookup synchronously. A null response or null body, which
     * Retrofit also gives for unsuccessful responses, is logged and returned as null, and
     * parseZone then maps it to createZone.
     */
    private static JsonObject reverseGeocode(double latitude, double longitude) {
        Response<JsonObject> response = Geocoder.getInstance().getTimezoneByCoords(latitude, longitude);
        if (response == null || response.body() == null) {
            DebugLogger.getInstance().debugWithTag(TimeZoneResolver.class, "geocoder_api", "response или response.body = null");
            return null;
        }
        return response.body();
    }

    /**
     * Missing "timezone" or "utc_offset" fields default to "" and 0, so a body with only
     * utc_offset 180 gives a zone with an empty id and 180 minutes. Any exception while reading,
     * such as a value of the wrong JSON type, is logged and yields null. Callers replace that null
     * with createZone or TimeZoneInfo, except resolveStateZone.
     */
    private static DriverTrack parseZone(JsonObject timeZoneJson) {
        DriverTrack result;

        try {
            if (timeZoneJson == null) {
                result = TimeManager.getInstance().createZone();
            } else {
                String id = timeZoneJson.get("timezone") != null ? timeZoneJson.get("timezone").getAsString() : "";
                int minutes = timeZoneJson.get("utc_offset") != null ? timeZoneJson.get("utc_offset").getAsInt() : 0;
                result = new DriverTrack(id, minutes);
            }
        } catch (Exception ex) {
            DebugLogger.getInstance().logException(ex);
            result = null;
        }

        return result;
    }
}
