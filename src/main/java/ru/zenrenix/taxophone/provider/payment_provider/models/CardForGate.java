/*
 * Bundles one bank card's details with client data read from singleton managers when the object is
 * built, with Gson annotations mapping most fields to snake_case JSON keys. The authorization
 * fields stay null until their setters run. The predicates then read authorizationType and
 * authorizationPath to pick a web form flow or an app flow.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import auth.AuthManager;
import clientinfo.ClientInfoRepository;
import app.events.VirtualServiceManager;
import app.session.SessionManager;

@Keep
public class CardForGate implements BankCardInfo {
    /**
     * This is the only authorizationType value the predicates compare against, so any other value,
     * null included, counts as app authorization.
     */
    public static final String AUTH_TYPE_WEB_FORM = "web_form";

    @SerializedName("owner_id")
    private String ownerId;
    @SerializedName("owner_type")
    private String ownerType;
    @SerializedName("taxi_id")
    private String taxiId;
    @SerializedName("card_number")
    private String number;
    @SerializedName("card_holder")
    private String holder;
    @SerializedName("card_expiry")
    private String expiry;
    @SerializedName("card_cvv")
    private String cvv;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    /**
     * Stays null until setAuthorizationType runs, which makes requiresAppAuthorization return true
     * by default.
     */
    private String authorizationType;
    private String authorizationPath;
    private String authorizationId;

    public CardForGate(String cardNumber, String holder, String expiry, String cvv) {
        ownerId = SessionManager.getInstance().getClientId();
        ownerType = "client";
        taxiId = VirtualServiceManager.getInstance().getSelectedServiceName();
        // cardNumber must be non-null, and dashes are stripped, so "1234-5678-9012-3456" becomes
        // "1234567890123456".
        number = cardNumber.replaceAll("-", "");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
        email = ClientInfoRepository.getInstance().getCurrentClientName();
        // Keep digits only
        phone = AuthManager.getInstance().getPhoneNumber().replaceAll("[^0-9]", "");
    }

    /**
     * Gives a placeholder with blank card fields, though the client id, service name, email and
     * phone are still read from the managers.
     */
    public static CardForGate getEmpty() {
        return new CardForGate("", "", "", "");
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        return number;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public boolean needToOpenSBOL() {
        return authorizationType != null && authorizationType.equals("app2app") && authorizationPath != null && authorizationPath.startsWith("sberpay");
    }

    /**
     * Exact complement of requiresWebAuthorization: with authorizationType null this returns true
     * and the web check returns false.
     */
    public boolean requiresAppAuthorization() {
        return !AUTH_TYPE_WEB_FORM.equals(this.authorizationType);
    }

    public boolean requiresWebAuthorization() {
        return AUTH_TYPE_WEB_FORM.equals(this.authorizationType);
    }
}
