/*
 * Declares the taxi API as Retrofit calls, each returning the raw JSON envelope for callers to
 * check and unpack. After sign-in the caller passes the token to the TOKEN header of most later
 * calls. Configuration, crew groups, requirements, cancellation lookups, address searches and
 * sign-in itself send no token. Query values bind by name: primitive ones are always sent, and
 * boxed or String ones that are null are left out by Retrofit. Many order calls take the order as
 * a JSON body and differ only in path.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The taxi API under "https://host:port/taxi_caller_api/version/". Every answer is the envelope
 * {"code": int, "descr": ..., "data": {...}}; only code 0 is a success. The access token travels in
 * the TOKEN header; paths are named after the methods.
 */
public interface TaxophoneApiService {

    /**
     * Retrofit sends the passed token as the whole header value, adding no prefix.
     */
    String TOKEN = "Authorization";

    /**
     * Last path segments of the two address searches, which RoutingServerAddressInterceptor sends to
     * the server from the connection settings.
     */
    String ADDRESSES_LIKE = "search_addresses";
    /**
     * ADDRESSES_IN_RADIUS is used by a POST with a JSON body, while ADDRESSES_LIKE is a GET with
     * query parameters.
     */
    String ADDRESSES_IN_RADIUS = "search_nearby_addresses";

    /**
     * Sends no token or parameters; a success envelope only shows that the server answers.
     */
    @GET("ping")
    Call<JsonObject> ping();

    // The only call that goes out before a company is chosen (ApiHeadersInterceptor).
    @GET("get_group")
    Call<JsonObject> getGroupResponse();

    // The company's customization: {"timestamp": ..., "data": {...}} (about_app, chats_links, ...).
    @GET("get_customization")
    Call<JsonObject> getCustomization();

    /**
     * Reads one configuration entry chosen by configKey, without a token.
     */
    @GET("get_config")
    Call<JsonObject> getConfig(@Query("config_key") String configKey);

    /**
     * Asks for the server clock with no token, so it can run before sign-in.
     */
    @GET("get_server_time")
    Call<JsonObject> getServerTime();

    /**
     * Sends client options without a token; clientId goes in the query and the options in the
     * body.
     */
    @POST("send_client_options")
    Call<JsonObject> sendClientOptions(@Query("client_id") String clientId, @Body JsonObject payload);

    // Sign-in: register asks for an SMS code, sign_in exchanges it for data.token.
    @POST("register")
    Call<JsonObject> register(@Query("phone") String phone, @Query("password") String password,
                              @Query("name") String name, @Query("email") String email,
                              @Query("remember") boolean remember);

    /**
     * Takes the phone and a platform id as query parameters, without a token.
     */
    @POST("request_session")
    Call<JsonObject> requestSession(@Query("phone") String phone, @Query("platform_id") String platformId);

    /**
     * secure is a primitive and always sent; password, name and email are left out when null.
     */
    @POST("sign_in")
    Call<JsonObject> signIn(@Query("phone") String phone, @Query("password") String password,
                            @Query("name") String name, @Query("email") String email,
                            @Query("secure") boolean secure);

    /**
     * Sends the token in the header and pairs it with the phone in the query.
     */
    @POST("check_token")
    Call<JsonObject> checkToken(@Header(TOKEN) String token, @Query("phone") String phone);

    /**
     * Sends only the token header, with no body or query.
     */
    @POST("logout")
    Call<JsonObject> logout(@Header(TOKEN) String token);

    // Client accounts: data.clients is a list of ClientInfo.
    @GET("get_client_infos")
    Call<JsonObject> getClientInfos(@Header(TOKEN) String token);

    /**
     * A token-only GET like getClientInfos, on its own path.
     */
    @GET("get_clients")
    Call<JsonObject> getClients(@Header(TOKEN) String token);

    /**
     * vtmKey travels as a query parameter next to the profile body.
     */
    @POST("update_client_profile")
    Call<JsonObject> updateClientProfile(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey, @Body JsonObject profile);

    /**
     * Takes the change request as a JSON body under the token.
     */
    @POST("change_employee")
    Call<JsonObject> changeEmployee(@Header(TOKEN) String token, @Body JsonObject request);

    /**
     * Same shape as changeEmployee: token header plus request body.
     */
    @POST("change_family_account")
    Call<JsonObject> changeFamilyAccount(@Header(TOKEN) String token, @Body JsonObject request);

    /**
     * offset and limit are primitives, so both always reach the server; offset 20 with limit 10
     * asks for the third page of ten.
     */
    @GET("get_account_history")
    Call<JsonObject> getAccountHistory(@Header(TOKEN) String token, @Query("kind") String kind,
                                       @Query("offset") int offset, @Query("limit") int limit,
                                       @Query("filter") int filter);

    /**
     * News is selected by vtmKey, which drops out of the URL when null.
     */
    @GET("get_news")
    Call<JsonObject> getNews(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey);

    /**
     * Crew groups need no token, so they can load before sign-in.
     */
    @GET("get_crew_groups")
    Call<JsonObject> getCrewGroups();

    /**
     * Token-free and without parameters.
     */
    @GET("fetch_requirements")
    Call<JsonObject> fetchRequirements();

    /**
     * Lists crews for the token holder, with no filters.
     */
    @GET("get_crews_list")
    Call<JsonObject> getCrewsList(@Header(TOKEN) String token);

    /**
     * Crew info selected by the request in the body rather than by query.
     */
    @POST("get_crews_info")
    Call<JsonObject> getCrewsInfo(@Header(TOKEN) String token, @Body JsonObject request);

    /**
     * Every filter but the two flags is nullable, so Retrofit drops whichever is null, while
     * crewSelection and sendRequirements always go out. Argument and query names differ:
     * serviceName fills vtm_key and crewTypeId fills crew_group_id.
     */
    @GET("get_crew_tracks")
    Call<JsonObject> getCrewTracks(@Query("vtm_key") String serviceName, @Header(TOKEN) String token,
                                   @Query("last_sync") String lastSync, @Query("max_distance") Double maxDistance,
                                   @Query("lon") Double lon, @Query("lat") Double lat,
                                   @Query("tariff_id") String tariffId, @Query("crew_group_id") String crewTypeId,
                                   @Query("crew_selection") boolean crewSelection,
                                   @Query("send_requirements") boolean sendRequirements,
                                   @Query("chunk_size") Integer chunkSize);

    /**
     * width and height are primitives and always sent; the crew id selects the car.
     */
    @GET("get_car_photo")
    Call<JsonObject> getCarPhoto(@Header(TOKEN) String token, @Query("crew_id") String crewId,
                                 @Query("width") int width, @Query("height") int height);

    /**
     * Same as getCarPhoto but keyed by car_id instead of crew_id.
     */
    @GET("get_car_photo_by_id")
    Call<JsonObject> getCarPhotoById(@Header(TOKEN) String token, @Query("car_id") String carId,
                                     @Query("width") int width, @Query("height") int height);

    /**
     * Takes one size value instead of a width and height pair.
     */
    @GET("get_driver_photo")
    Call<JsonObject> getDriverPhoto(@Header(TOKEN) String token, @Query("driver_id") String driverId,
                                    @Query("size") int size);

    /**
     * Sends the text search as a GET with fourteen query parameters and no token; the boolean
     * flags are always sent, while lat, lon, radius and the String values are dropped when null.
     */
    @GET(ADDRESSES_LIKE)
    Call<JsonObject> searchAddresses(@Query("get_streets") boolean getStreets, @Query("get_points") boolean getPoints,
                                     @Query("use_position") boolean usePosition, @Query("text") String text,
                                     @Query("location") String location, @Query("lang") String lang,
                                     @Query("user_id") String userId, @Query("search_in_google") boolean searchInGoogle,
                                     @Query("search_in_tm") boolean searchInTm, @Query("search_in_2gis") boolean searchIn2Gis,
                                     @Query("lat") Double lat, @Query("lon") Double lon,
                                     @Query("radius") Double radius, @Query("region") String region);

    /**
     * Takes the whole nearby query as a JSON body, with no token.
     */
    @POST(ADDRESSES_IN_RADIUS)
    Call<JsonObject> searchNearbyAddresses(@Body JsonObject request);

    /**
     * Sends the order as body with the token to get a cost before any order is created.
     */
    @POST("calculate_preliminary_cost")
    Call<JsonObject> calculatePreliminaryCost(@Header(TOKEN) String token, @Body JsonObject order);

    // The uuid makes a repeated create of one draft return the order made the first time.
    @POST("create_order")
    Call<JsonObject> createOrder(@Header(TOKEN) String token, @Query("order_uuid") String orderUuid, @Body JsonObject order);

    /**
     * Changes an existing order; unlike createOrder it sends no uuid.
     */
    @POST("update_order")
    Call<JsonObject> updateOrder(@Header(TOKEN) String token, @Body JsonObject order);

    /**
     * Changes only an order's payment, sent as its own body.
     */
    @POST("update_order_payment")
    Call<JsonObject> updateOrderPayment(@Header(TOKEN) String token, @Body JsonObject payment);

    /**
     * Assigns a crew through the request body.
     */
    @POST("set_crew")
    Call<JsonObject> setCrew(@Header(TOKEN) String token, @Body JsonObject request);

    /**
     * Deletes an order; drafts use the separate deleteOrderDraft path.
     */
    @POST("delete_order")
    Call<JsonObject> deleteOrder(@Header(TOKEN) String token, @Body JsonObject order);

    /**
     * Drafts have their own path, with the same kind of body as deleteOrder.
     */
    @POST("delete_order_draft")
    Call<JsonObject> deleteOrderDraft(@Header(TOKEN) String token, @Body JsonObject order);

    /**
     * Plain cancel; cancellation with a penalty has its own route.
     */
    @POST("cancel_order")
    Call<JsonObject> cancelOrder(@Header(TOKEN) String token, @Body JsonObject order);

    /**
     * The penalty sum can be read beforehand through getCancelOrderPenaltySum.
     */
    @POST("cancel_order_with_penalty")
    Call<JsonObject> cancelOrderWithPenalty(@Header(TOKEN) String token, @Body JsonObject order);

    /**
     * No token: the order id, service key and city all travel as query parameters, each dropped
     * when null.
     */
    @GET("get_cancel_order_penalty_sum")
    Call<JsonObject> getCancelOrderPenaltySum(@Query("order_id") String orderId, @Query("vtm_key") String vtmKey,
                                              @Query("city") String city);

    /**
     * Lists cancel reasons for a city, without a token.
     */
    @GET("get_order_cancel_reasons")
    Call<JsonObject> getOrderCancelReasons(@Query("city") String city);

    /**
     * Takes the order body with the token.
     */
    @POST("notify_driver")
    Call<JsonObject> notifyDriver(@Header(TOKEN) String token, @Body JsonObject order);

    /**
     * Same shape as notifyDriver: token header plus order body.
     */
    @POST("connect_to_driver")
    Call<JsonObject> connectToDriver(@Header(TOKEN) String token, @Body JsonObject order);

    // key is the order id, or the phone when byPhone is set.
    @GET("get_order_state")
    Call<JsonObject> getOrderState(@Header(TOKEN) String token, @Query("key") String key,
                                   @Query("by_phone") boolean byPhone, @Query("order_time") String orderTime,
                                   @Query("address_check_required") boolean addressCheckRequired,
                                   @Query("can_update") boolean canUpdate, @Query("retry_chain") boolean retryChain,
                                   @Query("need_payment_state") boolean needPaymentState,
                                   @Query("joined_orders") String joinedOrders, @Query("vtm_key") String service);

    /**
     * paymentNotOk is primitive and always sent; the two keys drop out when null.
     */
    @GET("get_orders_state")
    Call<JsonObject> getOrdersState(@Header(TOKEN) String token, @Query("payment_not_ok") boolean paymentNotOk,
                                    @Query("vtm_key") String vtmKey, @Query("selected_vtm_key") String selectedService);

    /**
     * orderId is a primitive long here, while getOrderFrameUrl takes it as a String.
     */
    @GET("get_order_route")
    Call<JsonObject> getOrderRoute(@Query("order_id") long orderId, @Header(TOKEN) String token, @Query("vtm_key") String vtmKey);

    /**
     * Asks for a frame URL of an order; orderId and groupKey are Strings dropped when null.
     */
    @GET("get_order_frame_url")
    Call<JsonObject> getOrderFrameUrl(@Query("order_id") String orderId, @Header(TOKEN) String token,
                                      @Query("group_key") String groupKey);

    /**
     * Agreement for an order, keyed by a primitive long order id.
     */
    @GET("get_client_agreement")
    Call<JsonObject> getClientAgreement(@Header(TOKEN) String token, @Query("order_id") long orderId);

    /**
     * limit, newestId and oldestId are boxed, so a null one is left out of the URL; with limit 20
     * and only oldestId 120 set, the query carries vtm_key, order_id, limit=20, oldest_id=120 and
     * mark_delivered, but no newest_id.
     */
    @GET("get_chat_messages")
    Call<JsonObject> getChatMessages(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey,
                                     @Query("order_id") long orderId, @Query("limit") Integer limit,
                                     @Query("newest_id") Long newestId, @Query("oldest_id") Long oldestId,
                                     @Query("mark_delivered") boolean markDelivered);

    /**
     * Message content goes in the body and vtmKey in the query.
     */
    @POST("send_chat_message")
    Call<JsonObject> sendChatMessage(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey, @Body JsonObject message);

    /**
     * The ids to mark as read travel in the body.
     */
    @POST("mark_chat_message_read")
    Call<JsonObject> markChatMessageRead(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey, @Body JsonObject ids);

    /**
     * Feedback for an order, sent as the body.
     */
    @POST("send_order_feedback")
    Call<JsonObject> sendOrderFeedback(@Header(TOKEN) String token, @Body JsonObject feedback);

    /**
     * The photo goes in a JSON body rather than a multipart upload.
     */
    @POST("send_order_photo")
    Call<JsonObject> sendOrderPhoto(@Header(TOKEN) String token, @Body JsonObject photo);

    /**
     * number selects which photo of the order to fetch.
     */
    @GET("get_order_photo")
    Call<JsonObject> getOrderPhoto(@Header(TOKEN) String token, @Query("order_id") long orderId, @Query("number") int number);

    /**
     * count is a primitive int, so 0 is sent as count=0 rather than left out.
     */
    @GET("get_orders_history")
    Call<JsonObject> getOrdersHistory(@Header(TOKEN) String token, @Query("active_orders") boolean activeOrders,
                                      @Query("vtm_key") String vtmKey, @Query("count") int count);

    /**
     * Removes one history entry given as the body.
     */
    @POST("delete_history_order")
    Call<JsonObject> deleteHistoryOrder(@Header(TOKEN) String token, @Body JsonObject order);

    /**
     * clientToken fills app_id, and clientId is a primitive int that is always sent.
     */
    @GET("check_promo_code")
    Call<JsonObject> checkPromoCode(@Header(TOKEN) String token, @Query("app_id") String clientToken,
                                    @Query("promo_code") String promoCode, @Query("client_id") int clientId);

    /**
     * The client id is a primitive and always sent.
     */
    @GET("get_promo_codes")
    Call<JsonObject> getPromoCodes(@Header(TOKEN) String token, @Query("client_id") int clientId);

    /**
     * Invoice details go in the body.
     */
    @POST("send_invoice")
    Call<JsonObject> sendInvoice(@Header(TOKEN) String token, @Body JsonObject invoice);

    /**
     * Route stops, route set, routes version and work calendar share one shape: token, vtmKey and
     * group.
     */
    @GET("get_route_stops")
    Call<JsonObject> getRouteStops(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey, @Query("group") String group);

    /**
     * Same parameters as getRouteStops.
     */
    @GET("get_route_set")
    Call<JsonObject> getRouteSet(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey, @Query("group") String group);

    /**
     * Same parameters as getRouteStops and getRouteSet.
     */
    @GET("get_routes_version")
    Call<JsonObject> getRoutesVersion(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey, @Query("group") String group);

    /**
     * Same token, vtmKey and group shape as the route calls.
     */
    @GET("get_work_calendar")
    Call<JsonObject> getWorkCalendar(@Header(TOKEN) String token, @Query("vtm_key") String vtmKey, @Query("group") String group);

    /**
     * Each road event call carries an endpoint query next to the token.
     */
    @GET("get_road_event_types")
    Call<JsonObject> getRoadEventTypes(@Header(TOKEN) String token, @Query("endpoint") String endpoint);

    /**
     * The event goes in the body, with endpoint in the query.
     */
    @POST("send_road_event")
    Call<JsonObject> sendRoadEvent(@Header(TOKEN) String token, @Query("endpoint") String endpoint, @Body JsonObject event);

    /**
     * Reads road events through the get_road_events path.
     */
    @GET("get_road_events")
    Call<JsonObject> getVelvaDex(@Header(TOKEN) String token, @Query("endpoint") String endpoint);

    /**
     * Bundle calls send an app_token query beside the token, dropped when null.
     */
    @GET("fetch_order_bundle_types")
    Call<JsonObject> fetchOrderBundleTypes(@Header(TOKEN) String token, @Query("app_token") String appToken);

    /**
     * Takes the request as body along with app_token.
     */
    @POST("fetch_order")
    Call<JsonObject> fetchOrder(@Header(TOKEN) String token, @Query("app_token") String appToken, @Body JsonObject request);

    /**
     * Token and app_token only.
     */
    @GET("fetch_order_bundles")
    Call<JsonObject> fetchOrderBundles(@Header(TOKEN) String token, @Query("app_token") String appToken);

    /**
     * crewTypeId fills crew_group_id and, as a primitive int, is always sent.
     */
    @GET("fetch_bundle_sources")
    Call<JsonObject> fetchBundleSources(@Query("crew_group_id") int crewTypeId, @Header(TOKEN) String token, @Query("app_token") String appToken);

    /**
     * id is a primitive long that fills order_bundle_id.
     */
    @GET("fetch_bundle_orders")
    Call<JsonObject> fetchBundleOrders(@Query("order_bundle_id") long id, @Header(TOKEN) String token, @Query("app_token") String appToken);

    /**
     * Like createOrder, carries order_uuid, and it sends no app_token.
     */
    @POST("create_order_bundle")
    Call<JsonObject> createOrderBundle(@Header(TOKEN) String token, @Query("order_uuid") String orderUuid, @Body JsonObject bundle);

    /**
     * Removes the bundle given in the body, with app_token.
     */
    @POST("remove_order_bundle")
    Call<JsonObject> removeOrderBundle(@Header(TOKEN) String token, @Query("app_token") String appToken, @Body JsonObject bundle);
}
