/*
 * Wraps the Retrofit PaymentGateService in a lazily created singleton whose calls all run
 * synchronously. Each method builds a Call from its arguments plus, for most endpoints, either a
 * fixed device value or a value from TaxophoneApiParamsKeeper. It then logs the request under
 * PAYMENT_API, executes it on the calling thread and logs the response. An IOException or
 * RuntimeException is logged and turned into a null return, while an HTTP error status still comes
 * back as a Response, so callers must check for null and then call isSuccessful.
 */
package api.payment;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.payment.PaymentGateService;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

import app.rx.schedulers.DebugLogger;

public class PaymentApi {
    /**
     * Package-private rather than private so that PaymentApiInjector, in the same package, can
     * assign it. Every method dereferences it, so it must be set before any call.
     */
    PaymentGateService service;

    /**
     * Volatile, so double-checked locking here publishes the fully constructed instance to every
     * thread.
     */
    private static volatile PaymentApi instance = null;

    /**
     * Private, so instances come only from getInstance. Injection happens here, before the
     * volatile field publishes the instance.
     */
    private PaymentApi() {
        initService();
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check, made inside
     * the lock, stops two threads that both saw null from each building an instance.
     */
    public static PaymentApi getInstance() {
        if (instance == null) {
            synchronized (PaymentApi.class) {
                if (instance == null) {
                    instance = new PaymentApi();
                }
            }
        }
        return instance;
    }

    /**
     * The first getInstance call goes through here, so the application's injector must already be
     * available by then.
     */
    private void initService() {
        TaxophoneApplication.getApplication().injector.appComponent().inject(this);
    }

    /**
     * orderId comes before the device value in this service call, whereas balanceRefillCheck
     * passes the device value before orderId. Argument order must follow each PaymentGateService
     * signature, not this method's own.
     */
    public Response<JsonObject> balanceRefill(String accessToken, String orderId, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.balanceRefill(accessToken, orderId, xDevice, data);
        // request() reads the HTTP request that Retrofit built without sending it, so the log
        // shows what was attempted even if execution then fails.
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            // execute() blocks the calling thread until a response arrives or the call fails.
            // Android's network-on-main-thread check throws a RuntimeException, which the catch
            // below turns into null.
            response = request.execute();
            // Reached whenever execute returns, including for 4xx and 5xx statuses, because
            // Retrofit returns those as a Response instead of throwing.
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            // null means no response was obtained at all, which callers can tell apart from a
            // Response that is not successful.
            response = null;
        }
        return response;
    }

    /**
     * Sends no body, only the token, device value and orderId.
     */
    public Response<JsonObject> balanceRefillCheck(String accessToken, String orderId) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.balanceRefillCheck(accessToken, xDevice, orderId);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Has no order id; the JSON body alone describes the refill.
     */
    public Response<JsonObject> balanceRefillGpay(String accessToken, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.balanceRefillGpay(accessToken, xDevice, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Takes orderId first but passes accessToken first to the service, so callers must use this
     * method's order, (orderId, accessToken).
     */
    public Response<JsonObject> checkTipsTransaction(String orderId, String accessToken) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.checkTipsTransaction(accessToken, xDevice, orderId);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * channel is passed through unchanged to the service call, alongside the fixed device value.
     */
    public Response<JsonObject> confirmPayment(String accessToken, String channel, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.confirmPayment(accessToken, xDevice, channel, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    public Response<JsonObject> createGpayTipsTransaction(String accessToken, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.createGpayTipsTransaction(accessToken, xDevice, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    public Response<JsonObject> createGpayTransaction(String accessToken, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.createGpayTransaction(accessToken, xDevice, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Like checkTipsTransaction, it takes orderId before accessToken while the service call puts
     * the token first.
     */
    public Response<JsonObject> createTipsTransaction(String orderId, String accessToken, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.createTipsTransaction(accessToken, xDevice, orderId, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Sends no device value, unlike most methods here. The second argument is passed to
     * service.deleteCard as given.
     */
    public Response<JsonObject> deleteCard(String accessToken, String orderId) {
        Call<JsonObject> request = service.deleteCard(accessToken, orderId);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    public Response<JsonObject> deleteGpayTransaction(String accessToken, String orderId) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.deleteGpayTransaction(accessToken, xDevice, orderId);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Calls service.devices with the token and body only, with no device value.
     */
    public Response<JsonObject> getDevices(String accessToken, JsonObject data) {
        Call<JsonObject> request = service.devices(accessToken, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Uses the value from TaxophoneApiParamsKeeper instead of a device string, read fresh on every
     * call, and passes it before the token.
     */
    public Response<JsonObject> finishAuthorizeCard(String accessToken, JsonObject data) {
        String xClientVpaas = TaxophoneApiParamsKeeper.getFinishAuthorizeCardRequest();
        Call<JsonObject> request = service.finishAuthorizeCard(xClientVpaas, accessToken, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Sends "client" as the device value, not the "TaxoPhone" that the other methods use.
     */
    public Response<JsonObject> getAgreement(String accessToken, String channel) {
        String xDevice = "client";
        Call<JsonObject> request = service.getAgreement(accessToken, xDevice, channel);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * includeDeleted and isBalanceRefill are boxed Booleans and are passed through as given, null
     * included, while clientReq is a primitive and always has a value.
     */
    public Response<JsonObject> getCards(String accessToken, String orderId, String key, Boolean includeDeleted, Boolean isBalanceRefill, boolean clientReq) {
        String xClientVpaas = TaxophoneApiParamsKeeper.getCardsRequest();
        Call<JsonObject> request = service.getCards(xClientVpaas, accessToken, orderId, key, includeDeleted, isBalanceRefill, clientReq);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Looks a payment up by accountId, whereas getPaymentByOrder uses an order id; both send the
     * same device value.
     */
    public Response<JsonObject> getPayment(String accessToken, String accountId) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.getPayment(accessToken, xDevice, accountId);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    public Response<JsonObject> getPaymentByOrder(String accessToken, String orderId) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.getPaymentByOrder(accessToken, xDevice, orderId);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Same argument order as payForOrder: token, orderId, device value, then body.
     */
    public Response<JsonObject> orderCreationVerification(String accessToken, String orderId, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.orderCreationVerification(accessToken, orderId, xDevice, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    public Response<JsonObject> payForOrder(String accessToken, String orderId, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.payForOrder(accessToken, orderId, xDevice, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * The only method here with no access token; it sends just the TaxophoneApiParamsKeeper value
     * and the body.
     */
    public Response<JsonObject> startAuthorizeCard(JsonObject data) {
        String xClientVpaas = TaxophoneApiParamsKeeper.getAuthorizationRequest();
        Call<JsonObject> request = service.startAuthorizeCard(xClientVpaas, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Sends no device value, only the token, orderId and body.
     */
    public Response<JsonObject> updateCardForFamily(String accessToken, String orderId, JsonObject data) {
        Call<JsonObject> request = service.updateCardForFamily(accessToken, orderId, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }

    /**
     * Unlike balanceRefill and payForOrder, it passes the device value before orderId, matching
     * its own service signature.
     */
    public Response<JsonObject> updateGpayTransaction(String accessToken, String orderId, JsonObject data) {
        String xDevice = "TaxoPhone";
        Call<JsonObject> request = service.updateGpayTransaction(accessToken, xDevice, orderId, data);
        DebugLogger.getInstance().logRequest(request.request(), "PAYMENT_API");
        Response<JsonObject> response = null;
        try {
            response = request.execute();
            DebugLogger.getInstance().logResponse(response, "PAYMENT_API");
        } catch (IOException | RuntimeException e) {
            DebugLogger.getInstance().logException(e);
            response = null;
        }
        return response;
    }
}
