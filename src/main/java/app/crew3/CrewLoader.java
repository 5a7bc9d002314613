/*
 * Loads taxi crews from the server through ApiClient and turns them into lists of AssignedCrew for
 * RxJava subscribers, either once (Single) or repeatedly on a timer (Flowable). Every request
 * sends the current access token, and every response follows one envelope: an integer "code",
 * where 0 means success and the payload sits under "data". Results pass through filterAvailable or
 * filterByCrewType, which drop crews of partner groups, and filterAvailable also drops crews on
 * break. The track loader reads a sync token from OrderListManager and writes a new one after each
 * success, so each poll asks only for changes since the previous one. The photo loaders write
 * their result into the crew object they are given and return that same object.
 */
package app.crew3;

import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;

import app.wiring.ApiClient;

import errors.ApiErrorCodes;

import auth.AuthManager;

import clientinfo.ClientInfoRepository;

import app.crew5.AssignedCrew;
import app.crew5.CrewTrack;
import app.crew5.KeyPoint;

import crew.ClientCrewTypes;

import app.crew.CrewManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.rx.schedulers.DebugLogger;

import app.orders.OrderListManager;

import app.order3.Order;
import app.order3.OrderDraft;

import order.OrderManager;

import app.requirements.RequirementsManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthExceptions;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.AvailableCrewInfoRequest;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRemoteApi;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import routes.RouteManager;

import io.reactivex.Flowable;
import io.reactivex.Single;

import app.util.DateUtils2;
import app.util.GeoUtils;

import app.events.VirtualServiceManager;

import org.reactivestreams.Publisher;

/**
 * Has only static members; all shared state lives in singletons such as OrderListManager,
 * CrewManager and OrderManager, so results depend on what those hold at the moment of each call.
 */
public class CrewLoader {

    /**
     * Name of the integer status field in every response envelope; 0 is success.
     */
    private static final String CODE = "code";
    private static final String CREWS_INFO = "crews_info";
    private static final String CREWS_TRACK = "crews_tracks";
    /**
     * Period of the fast polls, 30 000 ms.
     */
    private static final long DELAY = 30 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Period of the slow poll in pollCrewsEveryMinute, 60 000 ms.
     */
    private static final long POLLING_TIME = DateUtils.MINUTE_IN_MILLIS;
    /**
     * The envelope key holding the payload, read only when the code is 0.
     */
    private static final String SUCCESS = "data";

    /**
     * Runs one loadCrews(true) call on subscription; an IOException, ApiErrorCodes or
     * NoPermissionsException from it reaches the subscriber as onError.
     */
    public static Single<List<AssignedCrew>> observeAvailableCrews() {
        return Single.fromCallable(CrewLoader::loadFilteredCrews).map(CrewLoader::filterAvailable);
    }

    /**
     * Returns the same crew it was given, with carPhoto set to the photo string, to "No photo"
     * when the server answers code 107, or to null for any other outcome, including an HTTP
     * failure, a null body and a parse error.
     */
    public static AssignedCrew loadCarPhotoForCrew(
            final AssignedCrew assignedCrew,
            final int baseWidth,
            final int baseHeight) {
        // A null crew or a car id of 0 is returned untouched, without a request and without
        // changing carPhoto.
        if (assignedCrew == null || assignedCrew.getCarId() == 0) {
            return assignedCrew;
        }
        String token = AuthManager.getInstance().getAccessToken();
        // The id put in the request is taken from getCrewId, while the guard above checks
        // getCarId.
        String carId = String.valueOf(assignedCrew.getCrewId());
        Response<JsonObject> response;
        response = ApiClient.getInstance().getCarPhoto(token, carId, baseWidth, baseHeight);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    assignedCrew.setCarPhoto(null);
                    return assignedCrew;
                }
                // A missing "code" field makes get return null and getAsInt throw a
                // NullPointerException, which the catch below does not handle.
                int code = jsonObject.get(CODE).getAsInt();
                if (code == 0) {
                    JsonObject jsonData = jsonObject.get(SUCCESS).getAsJsonObject();
                    String carPhoto = jsonData.get("car_photo").getAsString();
                    // An empty photo string at code 0 is not stored; control falls through to the
                    // null assignment at the end.
                    if (!TextUtils.isEmpty(carPhoto)) {
                        assignedCrew.setCarPhoto(carPhoto);
                        return assignedCrew;
                    }
                } else if (code == 107) {
                    assignedCrew.setCarPhoto("No photo");
                    return assignedCrew;
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        assignedCrew.setCarPhoto(null);
        return assignedCrew;
    }

    /**
     * Same result rules as loadCarPhotoForCrew, except that this version requests by getCarId,
     * calls getCarPhotoById and returns nothing, so callers read the photo from the crew
     * afterwards.
     */
    public static void loadCarPhotoById(
            final AssignedCrew assignedCrew,
            final int width,
            final int height) {
        if (assignedCrew == null || assignedCrew.getCarId() == 0) {
            return;
        }
        String token = AuthManager.getInstance().getAccessToken();
        String carId = String.valueOf(assignedCrew.getCarId());
        Response<JsonObject> response;
        response = ApiClient.getInstance().getCarPhotoById(token, carId, width, height);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    assignedCrew.setCarPhoto(null);
                    return;
                }
                int code = jsonObject.get(CODE).getAsInt();
                if (code == 0) {
                    JsonObject jsonData = jsonObject.get(SUCCESS).getAsJsonObject();
                    String carPhoto = jsonData.get("car_photo").getAsString();
                    if (!TextUtils.isEmpty(carPhoto)) {
                        assignedCrew.setCarPhoto(carPhoto);
                        return;
                    }
                } else if (code == 107) {
                    assignedCrew.setCarPhoto("No photo");
                    return;
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        // Reached on an HTTP failure, a parse error, an empty photo, or any code other than 0 and
        // 107.
        assignedCrew.setCarPhoto(null);
    }

    /**
     * Reads the plain crews list, with no request body; code 0 yields the parsed list, 109 a
     * NoPermissionsException, a code that ApiErrorCodes recognises an ApiErrorCodes exception, and
     * anything else an IOException.
     */
    private static List<AssignedCrew> loadCrewsList() throws IOException {
        String token = AuthManager.getInstance().getAccessToken();
        Response<JsonObject> response = ApiClient.getInstance().getCrewsList(token);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    throw new IOException();
                }
                int code = jsonObject.get(CODE).getAsInt();
                if (code == 0) {
                    JsonObject jsonData = jsonObject.get(SUCCESS).getAsJsonObject();
                    JsonArray jsonCrewsInfo = jsonData.get(CREWS_INFO).getAsJsonArray();

                    // Fields that are transient, static or final in AssignedCrew are left out of
                    // deserialization; Gson's default would skip only transient and static.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC,
                                                        Modifier.FINAL)
                            .create();
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds AssignedCrew objects instead of maps.
                    Type type = new TypeToken<ArrayList<AssignedCrew>>() {
                    }.getType();
                    return gson.fromJson(jsonCrewsInfo, type);
                } else if (code == 109) {
                    throw new AuthExceptions.NoPermissionsException();
                } else {
                    if (ApiErrorCodes.isErrorCode(code)) {
                        throw new ApiErrorCodes();
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {
                // A malformed payload is only logged here; execution then reaches the IOException
                // below, so callers see a plain I/O failure.
                DebugLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Same pattern as the car photo loaders but for the driver: code 119 gives "No photo", other
     * failures give null. There is no null check on crew, so a null argument throws before any
     * request is sent.
     */
    public static AssignedCrew loadDriverPhoto(AssignedCrew crew, int dimension) {
        String token = AuthManager.getInstance().getAccessToken();
        String driverId = String.valueOf(crew.getDriverId());
        Response<JsonObject> response;
        response = ApiClient.getInstance().getDriverPhoto(token, driverId, dimension);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    crew.setDriverPhoto(null);
                    return crew;
                }
                int code = jsonObject.get(CODE).getAsInt();
                if (code == 0) {
                    JsonObject jsonData = jsonObject.get(SUCCESS).getAsJsonObject();
                    String driverPhoto =
                            jsonData.get("driver_photo").getAsString();
                    if (!TextUtils.isEmpty(driverPhoto)) {
                        crew.setDriverPhoto(driverPhoto);
                        return crew;
                    }
                } else if (code == 119) {
                    crew.setDriverPhoto("No photo");
                    return crew;
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        crew.setDriverPhoto(null);
        return crew;
    }

    /**
     * Returns true when there is no stored state, when the type list is null, empty or has one
     * entry, and when the first entry is null or not hidden. It returns false only when there are
     * two or more types and the first one is hidden.
     */
    private static boolean shouldSkipCrewTypeCheck() {
        ClientCrewTypes clientCrewTypes = CrewManager.getInstance().getStoredState();
        if (clientCrewTypes == null) {
            return true;
        }
        List<CrewType> crewTypeList = clientCrewTypes.getCrewTypes();
        if (crewTypeList != null && crewTypeList.isEmpty() ||
            crewTypeList != null && crewTypeList.size() == 1) {
            return true;
        }
        if (crewTypeList != null) {
            CrewType defaultCrewType = crewTypeList.get(0);
            if (defaultCrewType != null && defaultCrewType.isHide()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mode 1 of OrderListManager turns crew selection off; every other mode value turns it on.
     */
    private static boolean isCrewSelectionEnabled() {
        return OrderListManager.getInstance().getMode() != 1;
    }

    /**
     * Flowable.defer builds a new 30-second interval for each subscriber, so each one gets its own
     * timer and its first load runs at once. An exception thrown by a load ends the stream with
     * onError.
     */
    public static Flowable<List<AssignedCrew>> observeCrews() {
        return Flowable.defer(CrewLoader::pollFilteredCrews).map(CrewLoader::filterAvailable);
    }

    public static Flowable<List<AssignedCrew>> observeOrderCrews() {
        return Flowable.defer(CrewLoader::pollOrderCrews).map(CrewLoader::filterAvailable);
    }

    public static Flowable<List<AssignedCrew>> observePolledCrews() {
        return Flowable.defer(CrewLoader::pollCrewsEveryMinute).map(CrewLoader::filterAvailable);
    }

    /**
     * The period is read from OrderListManager.getTimestamp() once, when this method runs;
     * changing that value later does not change the period of a Flowable already built. Each tick
     * runs loadCrewTracks, which blocks until the server answers.
     */
    public static Flowable<List<AssignedCrew>> observeCrewTracksPolled() {
        return Flowable.interval(0, OrderListManager.getInstance().getTimestamp(),
                     TimeUnit.MILLISECONDS)
                  .map(CrewLoader::fetchCrewTracksPolled)
                  .map(CrewLoader::filterAvailable);
    }

    /**
     * Asks for the crews of the current order with a body like {"order_id": 42}. No request is
     * made when there is no current order, its id is 0 or less, or the token is null; those cases
     * end in IOException.
     */
    private static List<AssignedCrew> loadOrderCrews() throws IOException {
        String token = AuthManager.getInstance().getAccessToken();
        JsonObject json = null;
        Order order = OrderManager.getInstance().getCurrentOrder();
        long orderId = 0;
        if (order != null) {
            orderId = order.getId();
        }
        if (orderId > 0) {
            json = buildOrderRequest(orderId);
        }
        Response<JsonObject> response = null;
        if (token != null && json != null) {
            response = ApiClient.getInstance().getCrewsInfo(token, json);
        }
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    throw new IOException();
                }
                int code = jsonObject.get(CODE).getAsInt();
                // Unlike loadCrews, this method gives no special meaning to error codes or to 109;
                // every non-zero code ends in the IOException below.
                if (code == 0) {
                    JsonObject jsonData = jsonObject.get(SUCCESS).getAsJsonObject();
                    JsonArray jsonCrewsInfo = jsonData.get(CREWS_INFO).getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC,
                                                        Modifier.FINAL)
                            .create();
                    Type type = new TypeToken<ArrayList<AssignedCrew>>() {
                    }.getType();
                    return gson.fromJson(jsonCrewsInfo, type);
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * When isAvailable is true the request may be narrowed to the current crew type (see
     * buildCrewRequest). Results are the unfiltered parsed list.
     */
    private static List<AssignedCrew> loadCrews(boolean isAvailable) throws IOException {
        String token = AuthManager.getInstance().getAccessToken();
        JsonObject json = buildCrewRequest(isAvailable);
        Response<JsonObject> response = ApiClient.getInstance().getCrewsInfo(token, json);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) {
                    throw new IOException();
                }
                int code = jsonObject.get(CODE).getAsInt();
                if (code == 0) {
                    JsonObject jsonData = jsonObject.get(SUCCESS).getAsJsonObject();
                    JsonArray jsonCrewsInfo = jsonData.get(CREWS_INFO).getAsJsonArray();

                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC,
                                                        Modifier.FINAL)
                            .create();
                    Type type = new TypeToken<ArrayList<AssignedCrew>>() {
                    }.getType();
                    return gson.fromJson(jsonCrewsInfo, type);
                } else if (ApiErrorCodes.isErrorCode(code)) {
                    throw new ApiErrorCodes();
                } else if (code == 109) {
                    throw new AuthExceptions.NoPermissionsException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }
        throw new IOException();
    }

    /**
     * Single load of crew tracks. Like the polled variant, it moves the sync token forward on
     * success.
     */
    public static Single<List<AssignedCrew>> observeCrewTracks() {
        return Single.fromCallable(CrewLoader::loadCrewTracks).map(CrewLoader::filterAvailable);
    }

    // Stores the earliest of the crews' last track times; stops at the first null crew or point.
    private static void updateLastSyncTime(List<AssignedCrew> crews) {
        if (crews == null) {
            return;
        }
        // Ends as the earliest time among the crews' final key points; the crew loop skips crews
        // with empty tracks or tracks that are not LinkedList instances.
        Date lastSyncDate = null;
        for (AssignedCrew crew : crews) {
            if (crew == null) {
                break;
            }
            Queue<KeyPoint> track = crew.getRouteQueue();
            try {
                // The cast throws ClassCastException for any other Queue type, and the catch below
                // just moves on to the next crew.
                LinkedList<KeyPoint> keyPoints = (LinkedList<KeyPoint>) track;
                if (keyPoints.size() <= 0) {
                    continue;
                }
                KeyPoint lastKeyPoint = keyPoints.getLast();
                if (lastKeyPoint == null) {
                    break;
                }
                Date date = lastKeyPoint.getTime();
                if (lastSyncDate == null) {
                    lastSyncDate = date;
                } else if (lastSyncDate.compareTo(date) > 0) {
                    lastSyncDate = date;
                }
            } catch (ClassCastException e) {
                continue;
            }
        }
        // When no crew gave a date, the previous sync token is kept unchanged.
        if (lastSyncDate != null) {
            OrderListManager.getInstance().setToken(DateUtils2.formatDate(lastSyncDate));
        }
    }

    /**
     * Always returns a new list and never null; a null input gives an empty list. Crews whose
     * group id is in the partner list, and crews whose state is "on_break", are left out.
     */
    private static List<AssignedCrew> filterAvailable(List<AssignedCrew> crews) {
        List<Integer> partnerTypeIds = CrewManager.getInstance().getPartnerTypeIds();
        List<AssignedCrew> filteredCrews = new ArrayList<>();
        if (crews == null) {
            return filteredCrews;
        }
        for (AssignedCrew crew : crews) {
            if (crew == null) {
                continue;
            }
            if (partnerTypeIds.contains(crew.getCrewGroupId())) {
                continue;
            }
            String status = crew.getState();
            if (!status.equals("on_break")) {
                filteredCrews.add(crew);
            }
        }
        return filteredCrews;
    }

    /**
     * Same as filterAvailable without the on-break rule, so crews on break are kept.
     */
    private static List<AssignedCrew> filterByCrewType(List<AssignedCrew> crews) {
        List<Integer> partnerTypeIds = CrewManager.getInstance().getPartnerTypeIds();
        List<AssignedCrew> filteredCrews = new ArrayList<>();
        if (crews == null) {
            return filteredCrews;
        }
        for (AssignedCrew crew : crews) {
            if (crew == null) {
                continue;
            }
            if (partnerTypeIds.contains(crew.getCrewGroupId())) {
                continue;
            }
            filteredCrews.add(crew);
        }
        return filteredCrews;
    }

    // Without any route points a single empty address is sent.
    private static List<AddressItem> buildAddressList() {
        // The result holds the order's route points in order, with null points dropped.
        List<AddressItem> addressList = new ArrayList<>();
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            List<AddressItem> addresses = order.getRoutePoints();
            if (addresses == null) {
                // The replacement list is never filled; the empty address was already put into
                // addressList, so the loop below adds nothing.
                addresses = new ArrayList<>(1);
                AddressItem addressItem = new AddressItem();
                addressList.add(addressItem);
            } else if (addresses.isEmpty()) {
                AddressItem addressItem = new AddressItem();
                addressList.add(addressItem);
            }
            for (AddressItem routePoint : addresses) {
                if (routePoint == null) {
                    continue;
                }
                addressList.add(routePoint);
            }
        } else {
            // Without a current order the draft points are used, and each one is converted with
            // AddressItem(point, true). This path assumes a non-null draft.
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            List<AddressBeforeCreating> addresses = draft.getPoints();
            if (addresses == null) {
                addresses = new ArrayList<>(1);
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
                addresses.add(addressBeforeCreating);
            } else if (addresses.isEmpty()) {
                AddressBeforeCreating addressBeforeCreating = new AddressBeforeCreating();
                addresses.add(addressBeforeCreating);
            }
            for (AddressBeforeCreating point : addresses) {
                if (point == null) {
                    continue;
                }
                AddressItem addressItem = new AddressItem(point, true);
                addressList.add(addressItem);
            }
        }
        return addressList;
    }

    /**
     * Chooses one of three request shapes. With an active route it sends only the sync token and
     * two true flags. For a non-bus crew type it sends distance, location, tariff or crew type,
     * the selection flag and a page size. For a bus crew type it sends only the bus type id and
     * two true flags. Crews are deduplicated, and the sync token is moved forward on success.
     */
    private static List<AssignedCrew> loadCrewTracks() throws IOException {
        String token = AuthManager.getInstance().getAccessToken();
        String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        Double maxDistance = null;
        // Scale values of 0 or below leave maxDistance null, so no distance limit is sent.
        double scale = OrderListManager.getInstance().getDistanceScale();
        if (scale > 0) {
            maxDistance = OrderListManager.getInstance().getDistanceScale();
        }
        String lastSync = OrderListManager.getInstance().getToken();
        Location location = GeoUtils.getCurrentLocation(false, false);
        // Without a known location the coordinates are sent as null, so the server gets no
        // starting point.
        boolean canIncludeDistanceFactor = (location != null);
        long start = System.currentTimeMillis();
        String tariffId = OrderListUtils.getCurrentTariffId();
        String crewTypeId = null;
        // A crew type key is sent only when no tariff is selected; for a bus crew type it is
        // replaced by the bus type id below.
        if (tariffId == null) {
            crewTypeId = OrderListUtils.getCrewTypeKey();
        }
        boolean isCrewSelectionEnabled = isCrewSelectionEnabled();
        int chunkSize = OrderListManager.getInstance().getCount();

        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        boolean isBusesCrewType = crewType != null && crewType.isBuses();

        if (isBusesCrewType) {
            crewTypeId = String.valueOf(crewType.getTypeId());
        }
        Response<JsonObject> response;
        boolean sendRequirements = true;
        Double startLongitude;
        Double startLatitude;

        if (RouteManager.getInstance().isRouteActive()) {
            response = ApiClient.getInstance().getCrewTracks(serviceName, token, lastSync, null, null, null, null, null, true, true, null);
        } else if (!isBusesCrewType) {
            if (canIncludeDistanceFactor) {
                startLongitude = location.getLongitude();
                startLatitude = location.getLatitude();
            } else {
                startLongitude = null;
                startLatitude = null;
            }

            response = ApiClient.getInstance().getCrewTracks(serviceName, token, lastSync, maxDistance, startLongitude, startLatitude, tariffId, crewTypeId, isCrewSelectionEnabled, false, chunkSize);
        } else {
            response = ApiClient.getInstance().getCrewTracks(serviceName, token, lastSync, null, null, null, null, crewTypeId, true, sendRequirements, null);
        }
        // The request time in milliseconds is stored in OrderListManager even when the response is
        // a failure.
        long end = System.currentTimeMillis();
        OrderListManager.getInstance().setTimeout(end - start);
        if (response == null || !response.isSuccessful()) {
            throw new IOException("response или response.body null");
        }
        JsonObject body = response.body();
        if (body == null) {
            throw new IOException("response или response.body null");
        }
        try {
            int code = body.get(CODE).getAsInt();
            if (code == 0) {
                JsonObject jsonData = body.get(SUCCESS).getAsJsonObject();
                JsonArray jsonCrewsTracks = jsonData.get(CREWS_TRACK).getAsJsonArray();

                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC,
                                                    Modifier.FINAL)
                        .create();
                Type type = new TypeToken<ArrayList<CrewTrack>>() {
                }.getType();
                List<CrewTrack> deserializedCrewTrack =  gson.fromJson(jsonCrewsTracks, type);
                List<AssignedCrew> crews = new ArrayList<>();
                // contains relies on AssignedCrew.equals, so with N tracks this check costs O(N²)
                // comparisons; for duplicates, only the first occurrence of each crew is kept.
                for (CrewTrack track : deserializedCrewTrack) {
                    AssignedCrew crew = new AssignedCrew(track);
                    if (!crews.contains(crew)) {
                        crews.add(crew);
                    }
                }
                // The sync token is updated before returning, so the next call asks only for
                // tracks after the earliest last point seen here.
                updateLastSyncTime(Collections.unmodifiableList(crews));
                return crews;
            } else if (ApiErrorCodes.isErrorCode(code)) {
                throw new ApiErrorCodes();
            }
        } catch (JsonParseException | IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }
        // Reached for a parse error or for a non-zero code that isErrorCode does not recognise;
        // both end in the same IOException message as the HTTP failures above.
        throw new IOException("response или response.body null");
    }

    /**
     * Builds the body for getCrewsInfo. Client id, addresses, time and comment are filled in only
     * when there is an order draft; crew group and requirements are added only for a real crew
     * type, not a placeholder.
     */
    private static JsonObject buildCrewRequest(boolean isAvailable) {
        RequirementsManager requirementsManager = RequirementsManager.getInstance();
        AvailableCrewInfoRequest crewInfoRequest = new AvailableCrewInfoRequest();
        OrderDraft currentDraft = OrderManager.getInstance().getOrderDraft();
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        // Pattern yyyyMMddHHmmss gives 14 digits with no separators, from year down to second;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

        if (currentDraft != null) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo != null) {
                crewInfoRequest.clientId = clientInfo.getClientId();
            }
            crewInfoRequest.addresses = buildAddressList();
            Date scheduledDate = currentDraft.getScheduledDate();
            crewInfoRequest.sourceTime = format.format(scheduledDate);
            crewInfoRequest.sourceTimeIsNow = currentDraft.isActive();
            crewInfoRequest.comment = currentDraft.getComment();
        }

        if (crewType != null && !(crewType instanceof PlaceholderCrewType)) {
            // The group id narrows the search only for the available-crews request, and only when
            // shouldSkipCrewTypeCheck allows it.
            if (isAvailable && shouldSkipCrewTypeCheck()) {
                crewInfoRequest.crewGroupId = crewType.getTypeId();
            }
        }

        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL)
                .create();
        // Serialization and then re-parsing turns the request object into a mutable JsonObject, so
        // the requirements can be attached under "attribute_values".
        JsonObject jsonObject = JsonParser.parseString(gson.toJson(crewInfoRequest)).getAsJsonObject();
        if (crewType != null && !(crewType instanceof PlaceholderCrewType)) {
            List<Requirement> requirements =
                    requirementsManager.getFilteredRequirements(crewType, false, false);
            // When filtering leaves no requirements, the crew type's full sorted list is sent
            // instead.
            if (requirements == null || requirements.isEmpty()) {
                requirements = requirementsManager.getSortedCopies(crewType);
            }
            jsonObject = OrderRemoteApi.addRequirementsToJson(
                    jsonObject, requirements, "attribute_values", null, false, false);
        }
        return jsonObject;
    }

    /**
     * Building the object does no parsing, so in practice the catch branch returning null is not
     * reached.
     */
    private static JsonObject buildOrderRequest(long orderId) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("order_id", orderId);
            return json;
        } catch (JsonSyntaxException e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Polls the plain crews list every 30 seconds; it filters only by partner group, so crews on
     * break stay in the result.
     */
    public static Flowable<List<AssignedCrew>> observeFilteredCrews() {
        return Flowable.defer(CrewLoader::pollCrewList).map(CrewLoader::filterByCrewType);
    }

    /**
     * Declared as throwing Exception only to fit the Callable that Flowable.defer expects; the
     * interval itself is built without I/O.
     */
    private static Publisher<List<AssignedCrew>> pollCrewList() throws Exception {
        return Flowable.interval(0, DELAY, TimeUnit.MILLISECONDS).map(tick -> loadCrewsList());
    }

    private static List<AssignedCrew> loadFilteredCrews() throws Exception {
        return loadCrews(true);
    }

    private static Publisher<List<AssignedCrew>> pollCrewsEveryMinute() throws Exception {
        return Flowable.interval(0, POLLING_TIME, TimeUnit.MILLISECONDS).map(tick -> loadCrews(false));
    }

    private static Publisher<List<AssignedCrew>> pollFilteredCrews() throws Exception {
        return Flowable.interval(0, DELAY, TimeUnit.MILLISECONDS)
                  .map(tick -> loadCrews(true));
    }

    private static Publisher<List<AssignedCrew>> pollOrderCrews() throws Exception {
        return Flowable.interval(0, DELAY, TimeUnit.MILLISECONDS).map(tick -> loadOrderCrews());
    }

    /**
     * The tick value is ignored; it exists only so the method fits the Function that map expects.
     */
    private static List<AssignedCrew> fetchCrewTracksPolled(Long tick) throws Exception {
        return loadCrewTracks();
    }
}
