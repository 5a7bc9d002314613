/*
 * Builds the JSON bodies for Google Pay API version 2.0: an is-ready-to-pay request and a
 * payment-data request. Both share one card method built from 3DS-cryptogram authentication, two
 * card networks and gateway tokenization. The gateway name and merchant id come from
 * gatewayConfig, so setGatewayConfig must be called before either request is built. The
 * transaction part reads currency, country and a price label from PaymentManager. Every call
 * builds new JSON objects, and a production, light-themed PaymentsClient is created on request.
 */
package app.payment;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.util.MathUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;

import app.order.payment.PaymentManager;

public class GooglePayRequests {

    /**
     * Null until setGatewayConfig is called; buildGatewayParameters dereferences it without a
     * check.
     */
    private GatewayConfig gatewayConfig;

    private JsonArray buildAllowedAuthMethods() {
        JsonArray authMethods = new JsonArray();
        // Only the device-token method is listed; PAN_ONLY cards are not offered.
        authMethods.add("CRYPTOGRAM_3DS");
        return authMethods;
    }

    private JsonArray buildAllowedCardNetworks() {
        JsonArray permittedCardNetworks = new JsonArray();
        permittedCardNetworks.add("VISA");
        permittedCardNetworks.add("MASTERCARD");
        return permittedCardNetworks;
    }

    private JsonObject buildBaseRequest() {
        JsonObject request = new JsonObject();
        // Version 2.0, the format the rest of this request follows.
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        return request;
    }

    private JsonObject buildCardPaymentMethod() {
        JsonObject method = new JsonObject();
        method.addProperty("type", "CARD");
        JsonObject params = new JsonObject();
        params.add("allowedAuthMethods", buildAllowedAuthMethods());
        params.add("allowedCardNetworks", buildAllowedCardNetworks());
        // The payment sheet does not ask for a billing address.
        params.addProperty("billingAddressRequired", false);
        method.add("parameters", params);
        method.add("tokenizationSpecification", buildTokenizationSpec());
        return method;
    }

    private JsonObject buildTokenizationSpec() {
        JsonObject spec = new JsonObject();
        // Asks for a token encrypted for the gateway named in gatewayConfig.
        spec.addProperty("type", "PAYMENT_GATEWAY");
        spec.add("parameters", buildGatewayParameters());
        return spec;
    }

    private JsonObject buildMerchantInfo() {
        JsonObject merchant = new JsonObject();
        merchant.addProperty("merchantName", "Sample Merchant");
        return merchant;
    }

    private JsonObject buildGatewayParameters() {
        JsonObject params = new JsonObject();
        params.addProperty("gateway", gatewayConfig.getGateway());
        params.addProperty("gatewayMerchantId", gatewayConfig.getMerchantId());
        return params;
    }

    private String getTotalPriceStatus() {
        // ESTIMATED marks the total as one that may still change.
        return "ESTIMATED";
    }

    private JsonObject buildTransactionInfo(double amount) {
        String currency = PaymentManager.getInstance()
                .getCurrencyCode()
                .toUpperCase();
        String country = PaymentManager.getInstance()
                .getCountryCode()
                .toUpperCase();
        String formatted = PaymentManager.getInstance()
                .formatPriceText(amount);
        JsonObject info = new JsonObject();
        // Java's text form of a double, so 150.5 gives "150.5" and 150 gives "150.0".
        info.addProperty("totalPrice", String.valueOf(amount));
        info.addProperty("totalPriceStatus", getTotalPriceStatus());
        info.addProperty("currencyCode", currency);
        info.addProperty("totalPriceLabel", formatted);
        // An empty country code leaves countryCode out of the request.
        if (!TextUtils.isEmpty(country)) {
            info.addProperty("countryCode", country);
        }
        return info;
    }

    public JsonObject getIsReadyToPayRequest() {
        JsonObject request = buildBaseRequest();
        JsonArray methods = new JsonArray();
        // The same card method is used as in the payment request, so the readiness check and the
        // payment ask for the same networks and gateway.
        JsonObject card = buildCardPaymentMethod();
        methods.add(card);
        request.add("allowedPaymentMethods", methods);
        return request;
    }

    public JsonObject getPaymentDataRequest(double amount) {
        JsonObject base = buildBaseRequest();
        JsonArray methods = new JsonArray();
        JsonObject card = buildCardPaymentMethod();
        methods.add(card);
        base.add("allowedPaymentMethods", methods);
        // The amount passes through MathUtils.round with 2 digits before both the price text and
        // the label are built from it.
        base.add("transactionInfo", buildTransactionInfo(MathUtils.round(amount, 2)));
        base.add("merchantInfo", buildMerchantInfo());
        // The payment sheet does not ask for an email address.
        base.addProperty("emailRequired", false);
        return base;
    }

    public PaymentsClient createPaymentsClient() {
        Wallet.WalletOptions options = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setTheme(WalletConstants.THEME_LIGHT)
                .build();
        return Wallet.getPaymentsClient(TaxophoneApplication.instance(), options);
    }

    public void setGatewayConfig(GatewayConfig config) {
        gatewayConfig = config;
    }
}
