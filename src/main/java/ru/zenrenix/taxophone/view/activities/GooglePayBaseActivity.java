/*
 * Base activity holding the Google Pay steps that subclasses share. On creation, when
 * isSberBankEnabled returns true, it asks the PaymentsClient whether the device can pay, stores
 * the answer through setTestMode and then calls the subclass hook onReadyToPayChanged.
 * requestPayment works out the amount, builds a payment request from JSON supplied by
 * GooglePayRequests and lets AutoResolveHelper show the payment sheet. The returned PaymentData is
 * then read by parseCardInfo and extractToken, which walk its JSON. disposables2 is open to
 * subclasses and is disposed when the activity is destroyed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;

import app.crew.CrewManager;
import disposables.CompositeDisposable;
import app.payment.GooglePayRequests;
import app.rx.schedulers.DebugLogger;
import order.OrderManager;
import app.order.payment.PaymentManager;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;

public abstract class GooglePayBaseActivity extends OrdersCounterActivity {
    /**
     * Available to subclasses for their subscriptions; it is disposed in onDestroy before the base
     * teardown.
     */
    protected CompositeDisposable disposables2 = new CompositeDisposable();

    private OnCompleteListener<Boolean> createReadyToPayListener() {
        return this::onReadyToPayResult;
    }

    /**
     * Only a successful task is handled; a failed task changes nothing and does not call the hook.
     * When the result cannot be read, test mode is set to false and onReadyToPayChanged is not
     * called.
     */
    private void onReadyToPayResult(Task<Boolean> result) {
        if (result.isSuccessful()) {
            try {
                Boolean readyToPay = result.getResult(ApiException.class);
                PaymentManager.getInstance().setTestMode(readyToPay);
                onReadyToPayChanged();
            } catch (com.google.android.gms.common.api.ApiException | NullPointerException error) {
                PaymentManager.getInstance().setTestMode(false);
                DebugLogger.getInstance().logException(error);
            }
        }
    }

    /**
     * Nothing is sent when the client, the ready-to-pay JSON or the PaymentsClient is missing. The
     * answer arrives asynchronously in onReadyToPayResult.
     */
    protected void checkReadyToPay() {
        GooglePayRequests client = PaymentManager.getInstance().getClient();
        PaymentsClient pClient = PaymentManager.getInstance().getPaymentsClient();

        if (client != null && PaymentManager.getInstance().isSberBankEnabled()) {
            JsonElement isReadyToPayJson = client.getIsReadyToPayRequest();
            if (isReadyToPayJson != null && pClient != null) {
                IsReadyToPayRequest readyToPayRequest = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
                Task<Boolean> result = pClient.isReadyToPay(readyToPayRequest);
                result.addOnCompleteListener(createReadyToPayListener());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PaymentManager.getInstance().isSberBankEnabled()) {
            checkReadyToPay();
        }
    }

    /**
     * Reads paymentMethodData.info from the PaymentData JSON and maps it onto GpayCardInfo. It
     * returns null when the data, the JSON text or either object is absent, or when the JSON
     * cannot be parsed.
     */
    protected PaymentOptions.GpayCardInfo parseCardInfo(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }

        String paymentInfo = paymentData.toJson();

        if (TextUtils.isEmpty(paymentInfo)) {
            return null;
        }

        try {
            JsonObject paymentMethodData;
            JsonObject paymentData2 = JsonParser.parseString(paymentInfo).getAsJsonObject();

            if (paymentData2 == null) {
                return null;
            }

            paymentMethodData = paymentData2.getAsJsonObject("paymentMethodData");

            if (paymentMethodData == null) {
                return null;
            }

            JsonObject cardInfoFromJson = paymentMethodData.getAsJsonObject("info");
            if (cardInfoFromJson != null) {
                // Fields declared final, transient or static on GpayCardInfo are skipped when the
                // object is filled from JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create();

                PaymentOptions.GpayCardInfo temp = null;
                temp = gson.fromJson(cardInfoFromJson, new TypeToken<PaymentOptions.GpayCardInfo>() {
                }.getType());
                return temp;
            }
        } catch (JsonSyntaxException | NullPointerException error) {
            DebugLogger.getInstance().logException(error);
        }

        return null;
    }

    // Returns the token element as JSON text
    protected String extractToken(PaymentData paymentData) {
        if (paymentData == null) {
            return null;
        }
        String paymentInfo = paymentData.toJson();

        if (TextUtils.isEmpty(paymentInfo)) {
            return null;
        }
        JsonObject paymentMethodData;
        JsonObject tokenizationData;
        JsonObject paymentData2 = JsonParser.parseString(paymentInfo).getAsJsonObject();

        if (paymentData2 == null) {
            return null;
        }
        JsonElement temp = paymentData2.get("paymentMethodData");
        if (temp == null) {
            return null;
        }

        paymentMethodData = temp.getAsJsonObject();

        if (paymentMethodData == null) {
            return null;
        }
        temp = paymentMethodData.get("tokenizationData");

        if (temp == null) {
            return null;
        }

        tokenizationData = temp.getAsJsonObject();

        if (tokenizationData == null) {
            return null;
        }
        temp = tokenizationData.get("token");

        String token = temp.toString();
        if (!TextUtils.isEmpty(token)) {
            return token;
        }

        return null;
    }

    protected abstract void onReadyToPayChanged();

    /**
     * Does nothing when GooglePayRequests is missing or when it returns no request JSON.
     */
    protected void requestPayment() {

        GooglePayRequests client = PaymentManager.getInstance().getClient();
        PaymentsClient pClient = PaymentManager.getInstance().getPaymentsClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (client != null) {
            // The amount stays 0 when there is neither a current order nor a current crew type
            // with preliminary info. With an order, bonuses are subtracted only when isUseBonus is
            // set: a total of 500 with an effective bonus of 120 gives 380, and gives 500
            // otherwise.
            double totalSum = 0;
            if (OrderManager.getInstance().getCurrentOrder() != null) {
                totalSum = paymentOptions.isUseBonus() ? paymentOptions.getTotalSum() - paymentOptions.getEffectiveBonusSum() : paymentOptions.getTotalSum();
            } else {
                // Without an order, the preliminary cost for the selected crew type is used.
                CrewType currentCrew = CrewManager.getInstance().getCurrentCrewType();
                if (currentCrew != null) {
                    OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfoValue();
                    if (info != null) {
                        totalSum = info.findCost(currentCrew).getCost();
                    }
                }
            }

            JsonElement paymentJson = client.getPaymentDataRequest(totalSum);

            if (paymentJson == null) {
                return;
            }

            PaymentDataRequest request = PaymentDataRequest.fromJson(paymentJson.toString());
            if (request != null) {
                // Shows the payment sheet; the outcome is delivered to this activity's
                // onActivityResult with request code 42.
                AutoResolveHelper.resolveTask(pClient.loadPaymentData(request), this, 42);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (!disposables2.isDisposed()) {
            disposables2.dispose();
        }
        super.onDestroy();
    }
}
