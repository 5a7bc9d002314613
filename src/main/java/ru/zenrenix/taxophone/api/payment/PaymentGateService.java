/*
 * Declares the payment gate's HTTP endpoints as Retrofit calls, each returning the raw JSON object
 * for the caller to parse. All paths but cards and authorizations/{id} sit under owners/{owner},
 * so the owner id is needed before any other call. Card authorization is a pair:
 * startAuthorizeCard posts to cards, then finishAuthorizeCard patches authorizations/{id}.
 * Payment, refill and tips calls carry the DEVICE header, while card listing and authorization
 * carry the CLIENT header instead.
 */
package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The payment gate: JSON:API resources ({"data": {"id", "type", "attributes"}, "meta": {...}}) of
 * one owner, the payer id the app sends first. HTTP status, not a body code, tells success.
 */
public interface PaymentGateService {

    /**
     * Header name for the device; deleteCard, devices, updateCardForFamily and the three CLIENT
     * calls do not send it.
     */
    String DEVICE = "X-Device";
    /**
     * Header name sent only by getCards, startAuthorizeCard and finishAuthorizeCard, and never
     * together with DEVICE.
     */
    String CLIENT = "X-Client-Vpaas";

    /**
     * Refills the balance from a saved card; Retrofit binds path values by name, so the card-first
     * argument order still fills each segment.
     */
    @POST("owners/{owner}/cards/{card}/balance_payments")
    Call<JsonObject> balanceRefill(@Path("card") String cardId, @Path("owner") String ownerId,
                                   @Header(DEVICE) String device, @Body JsonObject data);

    /**
     * Reads back one balance payment by its id, under the same owner.
     */
    @GET("owners/{owner}/balance_payments/{id}")
    Call<JsonObject> balanceRefillCheck(@Path("owner") String ownerId, @Header(DEVICE) String device, @Path("id") String paymentId);

    /**
     * Refill through the gpay route: the path has no card segment, so everything else travels in
     * the body.
     */
    @POST("owners/{owner}/gpay_balance_payments")
    Call<JsonObject> balanceRefillGpay(@Path("owner") String ownerId, @Header(DEVICE) String device, @Body JsonObject data);

    /**
     * Reads one tips resource of the owner by its id.
     */
    @GET("owners/{owner}/tips/{id}")
    Call<JsonObject> checkTipsTransaction(@Path("owner") String ownerId, @Header(DEVICE) String device, @Path("id") String tipsId);

    /**
     * Confirms an existing payment; the id selects it and the body holds the confirmation data.
     */
    @POST("owners/{owner}/payments/{id}/confirm")
    Call<JsonObject> confirmPayment(@Path("owner") String ownerId, @Header(DEVICE) String device,
                                    @Path("id") String paymentId, @Body JsonObject data);

    /**
     * Creates tips on the gpay route; unlike createTipsTransaction it names no card in the path.
     */
    @POST("owners/{owner}/gpay_tips")
    Call<JsonObject> createGpayTipsTransaction(@Path("owner") String ownerId, @Header(DEVICE) String device, @Body JsonObject data);

    @POST("owners/{owner}/gpay_payments")
    Call<JsonObject> createGpayTransaction(@Path("owner") String ownerId, @Header(DEVICE) String device, @Body JsonObject data);

    @POST("owners/{owner}/cards/{card}/tips")
    Call<JsonObject> createTipsTransaction(@Path("owner") String ownerId, @Header(DEVICE) String device,
                                           @Path("card") String cardId, @Body JsonObject data);

    /**
     * Sends neither header; the owner and card ids alone select the card.
     */
    @DELETE("owners/{owner}/cards/{card}")
    Call<JsonObject> deleteCard(@Path("owner") String ownerId, @Path("card") String cardId);

    @DELETE("owners/{owner}/gpay_payments/{id}")
    Call<JsonObject> deleteGpayTransaction(@Path("owner") String ownerId, @Header(DEVICE) String device, @Path("id") String transactionId);

    /**
     * Registers a device under the owner with no headers; its data goes in the body.
     */
    @POST("owners/{owner}/devices")
    Call<JsonObject> devices(@Path("owner") String ownerId, @Body JsonObject data);

    /**
     * Finishes a card authorization begun with startAuthorizeCard, patching the authorization
     * resource by its id.
     */
    @PATCH("authorizations/{id}")
    Call<JsonObject> finishAuthorizeCard(@Header(CLIENT) String client, @Path("id") String authorizationId, @Body JsonObject data);

    /**
     * taxiId is a query value, dropped from the URL when null.
     */
    @GET("owners/{owner}/agreement")
    Call<JsonObject> getAgreement(@Path("owner") String ownerId, @Header(DEVICE) String device, @Query("taxi_id") String taxiId);

    /**
     * ignoreAware is a primitive boolean and so is always sent, while the nullable Boolean and
     * String filters are left out when null.
     */
    @GET("owners/{owner}/cards")
    Call<JsonObject> getCards(@Header(CLIENT) String client, @Path("owner") String ownerId, @Query("taxi_id") String taxiId,
                              @Query("phone") String phone, @Query("include_deleted") Boolean includeDeleted,
                              @Query("payment_capable") Boolean paymentCapable, @Query("ignore_aware") boolean ignoreAware);

    @GET("owners/{owner}/payments/{id}")
    Call<JsonObject> getPayment(@Path("owner") String ownerId, @Header(DEVICE) String device, @Path("id") String paymentId);

    /**
     * Finds the payment of an order by order id when no payment id is at hand.
     */
    @GET("owners/{owner}/orders/{order}/payment")
    Call<JsonObject> getPaymentByOrder(@Path("owner") String ownerId, @Header(DEVICE) String device, @Path("order") String orderId);

    // A hold on the card for an order about to be made.
    @POST("owners/{owner}/cards/{card}/order_verifications")
    Call<JsonObject> orderCreationVerification(@Path("card") String cardId, @Path("owner") String ownerId,
                                               @Header(DEVICE) String device, @Body JsonObject data);

    /**
     * Pays for an order with a saved card; as in balanceRefill, argument order differs from path
     * order, but names bind the segments.
     */
    @POST("owners/{owner}/cards/{card}/order_payments")
    Call<JsonObject> payForOrder(@Path("card") String cardId, @Path("owner") String ownerId,
                                 @Header(DEVICE) String device, @Body JsonObject data);

    // The card's owner travels in the body (data.attributes.owner_id).
    @POST("cards")
    Call<JsonObject> startAuthorizeCard(@Header(CLIENT) String client, @Body JsonObject data);

    /**
     * Changes a card with PATCH and no headers.
     */
    @PATCH("owners/{owner}/cards/{card}")
    Call<JsonObject> updateCardForFamily(@Path("card") String cardId, @Path("owner") String ownerId, @Body JsonObject data);

    /**
     * Partially updates a gpay payment, the same resource that createGpayTransaction and
     * deleteGpayTransaction address.
     */
    @PATCH("owners/{owner}/gpay_payments/{id}")
    Call<JsonObject> updateGpayTransaction(@Path("owner") String ownerId, @Header(DEVICE) String device,
                                           @Path("id") String transactionId, @Body JsonObject data);
}
