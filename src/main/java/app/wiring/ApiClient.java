/*
 * Gives each endpoint of the taxi API service a one-line method that hands a lambda to the single
 * private execute loop, which tries the injected services in order and returns the raw Retrofit
 * response. Connection state is kept in two volatile flags shared by all caller threads: execute
 * writes them after each attempt, and the cache getters and isForceReload read what the last call
 * left there. The singleton is built lazily and injects its services in its constructor, so
 * getInstance needs the application's injector to be ready. Access tokens come either from the
 * caller or, for getNews, from AuthManager at the moment of the request.
 */
package app.wiring;

import com.google.gson.JsonObject;

import java.io.IOException;

import auth.AuthManager;
import retrofit2.Call;
import retrofit2.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import rxrepository.RxRepository;

/**
 * Blocking access to the taxi API for code that already runs off the main thread (inside
 * fromCallable). Every call goes to the primary service and, when that one cannot be reached, once
 * more to the fallback; a call that reaches neither gives null. While the server cannot be reached
 * the loaders serve their cached data, and the first answer after that forces them to reload.
 */
public class ApiClient {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ApiClient instance;

    // Set by the app component (ServiceInjector).
    TaxophoneApiService apiService;
    /**
     * May be null or the very same object as apiService; execute skips it in both cases.
     */
    TaxophoneApiService fallbackApiService;

    /**
     * Volatile because calls run on worker threads while the getters may be read from other
     * threads.
     */
    private volatile boolean unreachable;
    /**
     * True only right after a call that succeeded while unreachable had been true.
     */
    private volatile boolean reachedAgain;

    /**
     * Each lambda picks the endpoint and binds its arguments, so execute builds a new Call for
     * each service it tries; a Retrofit Call can be executed only once.
     */
    private interface Request {
        Call<JsonObject> on(TaxophoneApiService service);
    }

    private ApiClient() {
        // Fills apiService and fallbackApiService; until this returns both are null.
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    /**
     * Synchronized so that two threads racing on the first call do not each build and inject an
     * instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public static ApiClient getApi() {
        return getInstance();
    }

    private Response<JsonObject> execute(Request request) {
        TaxophoneApiService[] services = {apiService, fallbackApiService};
        // Read before the loop, so a primary failure earlier in the same call does not count as a
        // recovery when the fallback then answers.
        boolean wasUnreachable = unreachable;
        for (int i = 0; i < services.length; i++) {
            // The fallback is skipped when it is unset or is the primary itself, so that one
            // server is never asked twice. With both services null the loop does nothing and the
            // call returns null, leaving both flags unchanged.
            if (services[i] == null || (i > 0 && services[i] == services[0])) {
                continue;
            }
            try {
                // Any answer, whatever its HTTP status, counts as reaching the server; only an
                // IOException moves on to the next service.
                Response<JsonObject> response = request.on(services[i]).execute();
                // Example: the previous call failed on both services, so unreachable is true; this
                // call's primary answers, so reachedAgain becomes true and unreachable false. The
                // call after that sees wasUnreachable false and resets reachedAgain.
                reachedAgain = wasUnreachable;
                unreachable = false;
                // Each answered call notifies RxRepository, the counterpart of reportError below.
                RxRepository.getInstance().notifySuccess();
                return response;
            } catch (IOException e) {
                // A call cut short by its disposed subscriber (its thread interrupted) says nothing of the connection.
                if (Thread.currentThread().isInterrupted()) {
                    // Returns at once without trying the fallback and without touching either
                    // flag.
                    return null;
                }
                // Each failed attempt is reported, so a call that fails on both services reports
                // twice.
                unreachable = true;
                RxRepository.getInstance().reportError(e);
            }
        }
        // Reached when every candidate service failed or none was set.
        return null;
    }

    private static String token() {
        // Read when the lambda runs, so each attempt, on either service, uses the token current at
        // that moment.
        return AuthManager.getInstance().getAccessToken();
    }

    // The server could not be reached on the last call: cached data stands in for it.
    public boolean isCacheAvailable() {
        // Also stays false before the first call.
        return unreachable;
    }

    /**
     * Same flag as isCacheAvailable, as is shouldUseCachedCrewTypes below.
     */
    public boolean isCacheEnabled() {
        return unreachable;
    }

    public boolean shouldUseCachedCrewTypes() {
        return unreachable;
    }

    // The last call was the first to get through after the server could not be reached.
    public boolean isForceReload() {
        // Reflects only the latest call; any later answered call clears it.
        return reachedAgain;
    }

    public Response<JsonObject> ping() {
        // Like every endpoint here it returns null when neither server could be reached, so
        // callers must check for null before reading the response.
        return execute(s -> s.ping());
    }

    public Response<JsonObject> getGroupResponse() {
        return execute(s -> s.getGroupResponse());
    }

    public Response<JsonObject> getCustomization() {
        return execute(s -> s.getCustomization());
    }

    public Response<JsonObject> getNews(String vtmKey) {
        // Unlike most endpoints, the token is not a parameter but comes from AuthManager.
        return execute(s -> s.getNews(token(), vtmKey));
    }

    public Response<JsonObject> getConfig(String configKey) {
        return execute(s -> s.getConfig(configKey));
    }

    public Response<JsonObject> getServerTime() {
        return execute(s -> s.getServerTime());
    }

    public Response<JsonObject> sendClientOptions(String clientId, JsonObject payload) {
        return execute(s -> s.sendClientOptions(clientId, payload));
    }

    public Response<JsonObject> register(String phone, String password, String name, String email, boolean remember) {
        return execute(s -> s.register(phone, password, name, email, remember));
    }

    public Response<JsonObject> requestSession(String phone, String platformId) {
        return execute(s -> s.requestSession(phone, platformId));
    }

    public Response<JsonObject> signIn(String phone, String password, String name, String email, boolean secure) {
        return execute(s -> s.signIn(phone, password, name, email, secure));
    }

    public Response<JsonObject> checkToken(String token, String phone) {
        return execute(s -> s.checkToken(token, phone));
    }

    public Response<JsonObject> logout(String token) {
        return execute(s -> s.logout(token));
    }

    public Response<JsonObject> getClientInfos(String token) {
        return execute(s -> s.getClientInfos(token));
    }

    public Response<JsonObject> getClients(String token) {
        return execute(s -> s.getClients(token));
    }

    public Response<JsonObject> updateClientProfile(String token, String vtmKey, JsonObject profile) {
        return execute(s -> s.updateClientProfile(token, vtmKey, profile));
    }

    public Response<JsonObject> changeEmployee(String token, JsonObject request) {
        return execute(s -> s.changeEmployee(token, request));
    }

    public Response<JsonObject> changeFamilyAccount(String token, JsonObject request) {
        return execute(s -> s.changeFamilyAccount(token, request));
    }

    public Response<JsonObject> getAccountHistory(String token, String kind, int offset, int limit, int filter) {
        return execute(s -> s.getAccountHistory(token, kind, offset, limit, filter));
    }

    public Response<JsonObject> getCrewGroups() {
        return execute(s -> s.getCrewGroups());
    }

    public Response<JsonObject> fetchRequirements() {
        return execute(s -> s.fetchRequirements());
    }

    public Response<JsonObject> getCrewsList(String token) {
        return execute(s -> s.getCrewsList(token));
    }

    public Response<JsonObject> getCrewsInfo(String token, JsonObject request) {
        return execute(s -> s.getCrewsInfo(token, request));
    }

    public Response<JsonObject> getCrewTracks(String serviceName, String token, String lastSync, Double maxDistance, Double lon, Double lat, String tariffId, String crewTypeId, boolean crewSelection, boolean sendRequirements, Integer chunkSize) {
        return execute(s -> s.getCrewTracks(serviceName, token, lastSync, maxDistance, lon, lat, tariffId, crewTypeId, crewSelection, sendRequirements, chunkSize));
    }

    public Response<JsonObject> getCarPhoto(String token, String crewId, int width, int height) {
        return execute(s -> s.getCarPhoto(token, crewId, width, height));
    }

    public Response<JsonObject> getCarPhotoById(String token, String carId, int width, int height) {
        return execute(s -> s.getCarPhotoById(token, carId, width, height));
    }

    public Response<JsonObject> getDriverPhoto(String token, String driverId, int size) {
        return execute(s -> s.getDriverPhoto(token, driverId, size));
    }

    public Response<JsonObject> searchAddresses(boolean getStreets, boolean getPoints, boolean usePosition, String text, String location, String lang, String userId, boolean searchInGoogle, boolean searchInTm, boolean searchIn2Gis, Double lat, Double lon, Double radius, String region) {
        return execute(s -> s.searchAddresses(getStreets, getPoints, usePosition, text, location, lang, userId, searchInGoogle, searchInTm, searchIn2Gis, lat, lon, radius, region));
    }

    public Response<JsonObject> searchNearbyAddresses(JsonObject request) {
        return execute(s -> s.searchNearbyAddresses(request));
    }

    public Response<JsonObject> calculatePreliminaryCost(String token, JsonObject order) {
        return execute(s -> s.calculatePreliminaryCost(token, order));
    }

    public Response<JsonObject> createOrder(String token, String orderUuid, JsonObject order) {
        // The same orderUuid goes with the fallback attempt as with the primary one.
        return execute(s -> s.createOrder(token, orderUuid, order));
    }

    public Response<JsonObject> updateOrder(String token, JsonObject order) {
        return execute(s -> s.updateOrder(token, order));
    }

    public Response<JsonObject> updateOrderPayment(String token, JsonObject payment) {
        return execute(s -> s.updateOrderPayment(token, payment));
    }

    public Response<JsonObject> setCrew(String token, JsonObject request) {
        return execute(s -> s.setCrew(token, request));
    }

    public Response<JsonObject> deleteOrder(String token, JsonObject order) {
        return execute(s -> s.deleteOrder(token, order));
    }

    public Response<JsonObject> deleteOrderDraft(String token, JsonObject order) {
        return execute(s -> s.deleteOrderDraft(token, order));
    }

    public Response<JsonObject> cancelOrder(String token, JsonObject order) {
        return execute(s -> s.cancelOrder(token, order));
    }

    public Response<JsonObject> cancelOrderWithPenalty(String token, JsonObject order) {
        return execute(s -> s.cancelOrderWithPenalty(token, order));
    }

    public Response<JsonObject> getCancelOrderPenaltySum(String orderId, String vtmKey, String city) {
        return execute(s -> s.getCancelOrderPenaltySum(orderId, vtmKey, city));
    }

    public Response<JsonObject> getOrderCancelReasons(String city) {
        return execute(s -> s.getOrderCancelReasons(city));
    }

    public Response<JsonObject> notifyDriver(String token, JsonObject order) {
        return execute(s -> s.notifyDriver(token, order));
    }

    public Response<JsonObject> connectToDriver(String token, JsonObject order) {
        return execute(s -> s.connectToDriver(token, order));
    }

    public Response<JsonObject> getOrderState(String token, String key, boolean byPhone, String orderTime, boolean addressCheckRequired, boolean canUpdate, boolean retryChain, boolean needPaymentState, String joinedOrders, String service) {
        return execute(s -> s.getOrderState(token, key, byPhone, orderTime, addressCheckRequired, canUpdate, retryChain, needPaymentState, joinedOrders, service));
    }

    public Response<JsonObject> getOrdersState(String token, boolean paymentNotOk, String vtmKey, String selectedService) {
        return execute(s -> s.getOrdersState(token, paymentNotOk, vtmKey, selectedService));
    }

    public Response<JsonObject> getOrderRoute(long orderId, String token, String vtmKey) {
        return execute(s -> s.getOrderRoute(orderId, token, vtmKey));
    }

    public Response<JsonObject> getOrderFrameUrl(String orderId, String token, String groupKey) {
        return execute(s -> s.getOrderFrameUrl(orderId, token, groupKey));
    }

    public Response<JsonObject> getClientAgreement(String token, long orderId) {
        return execute(s -> s.getClientAgreement(token, orderId));
    }

    public Response<JsonObject> getChatMessages(String token, String vtmKey, long orderId, Integer limit, Long newestId, Long oldestId, boolean markDelivered) {
        return execute(s -> s.getChatMessages(token, vtmKey, orderId, limit, newestId, oldestId, markDelivered));
    }

    public Response<JsonObject> sendChatMessage(String token, String vtmKey, JsonObject message) {
        return execute(s -> s.sendChatMessage(token, vtmKey, message));
    }

    public Response<JsonObject> markChatMessageRead(String token, String vtmKey, JsonObject ids) {
        return execute(s -> s.markChatMessageRead(token, vtmKey, ids));
    }

    public Response<JsonObject> sendOrderFeedback(String token, JsonObject feedback) {
        return execute(s -> s.sendOrderFeedback(token, feedback));
    }

    public Response<JsonObject> sendOrderPhoto(String token, JsonObject photo) {
        return execute(s -> s.sendOrderPhoto(token, photo));
    }

    public Response<JsonObject> getOrderPhoto(String token, long orderId, int number) {
        return execute(s -> s.getOrderPhoto(token, orderId, number));
    }

    // OrderHistoryManager hands the access token first and the selected company's key third.
    public Response<JsonObject> getOrdersHistory(String token, boolean activeOrders, String vtmKey, int count) {
        // Arguments are passed through in this order, so swapping token and vtmKey at the call
        // site would reach the server unnoticed.
        return execute(s -> s.getOrdersHistory(token, activeOrders, vtmKey, count));
    }

    public Response<JsonObject> deleteHistoryOrder(String token, JsonObject order) {
        return execute(s -> s.deleteHistoryOrder(token, order));
    }

    public Response<JsonObject> checkPromoCode(String token, String clientToken, String promoCode, int clientId) {
        return execute(s -> s.checkPromoCode(token, clientToken, promoCode, clientId));
    }

    public Response<JsonObject> getPromoCodes(String token, int clientId) {
        return execute(s -> s.getPromoCodes(token, clientId));
    }

    public Response<JsonObject> sendInvoice(String token, JsonObject invoice) {
        return execute(s -> s.sendInvoice(token, invoice));
    }

    public Response<JsonObject> getRouteStops(String token, String vtmKey, String group) {
        return execute(s -> s.getRouteStops(token, vtmKey, group));
    }

    public Response<JsonObject> getRouteSet(String token, String vtmKey, String group) {
        return execute(s -> s.getRouteSet(token, vtmKey, group));
    }

    public Response<JsonObject> getRoutesVersion(String token, String vtmKey, String group) {
        return execute(s -> s.getRoutesVersion(token, vtmKey, group));
    }

    public Response<JsonObject> getWorkCalendar(String token, String vtmKey, String group) {
        return execute(s -> s.getWorkCalendar(token, vtmKey, group));
    }

    public Response<JsonObject> getRoadEventTypes(String token, String endpoint) {
        return execute(s -> s.getRoadEventTypes(token, endpoint));
    }

    public Response<JsonObject> sendRoadEvent(String token, String endpoint, JsonObject event) {
        return execute(s -> s.sendRoadEvent(token, endpoint, event));
    }

    public Response<JsonObject> getVelvaDex(String token, String endpoint) {
        return execute(s -> s.getVelvaDex(token, endpoint));
    }

    public Response<JsonObject> fetchOrderBundleTypes(String token, String appToken) {
        // These order-bundle endpoints take both the user token and a separate appToken, passed
        // through in the order given.
        return execute(s -> s.fetchOrderBundleTypes(token, appToken));
    }

    public Response<JsonObject> fetchOrder(String token, String appToken, JsonObject request) {
        return execute(s -> s.fetchOrder(token, appToken, request));
    }

    public Response<JsonObject> fetchOrderBundles(String token, String appToken) {
        return execute(s -> s.fetchOrderBundles(token, appToken));
    }

    public Response<JsonObject> fetchBundleSources(int crewTypeId, String token, String appToken) {
        return execute(s -> s.fetchBundleSources(crewTypeId, token, appToken));
    }

    public Response<JsonObject> fetchBundleOrders(long id, String token, String appToken) {
        return execute(s -> s.fetchBundleOrders(id, token, appToken));
    }

    public Response<JsonObject> createOrderBundle(String token, String orderUuid, JsonObject bundle) {
        // As with createOrder, the orderUuid is the same for both attempts.
        return execute(s -> s.createOrderBundle(token, orderUuid, bundle));
    }

    public Response<JsonObject> removeOrderBundle(String token, String appToken, JsonObject bundle) {
        return execute(s -> s.removeOrderBundle(token, appToken, bundle));
    }
}
