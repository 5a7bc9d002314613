package promocode;

import com.google.gson.annotations.SerializedName;

/**
 * A promo or referral code as the server describes it (check_promo_code, get_promo_codes).
 */
public class PromoStatus {
    public static final String KIND_UNKNOWN = "unknown";

    @SerializedName("code")
    private String code;
    @SerializedName("kind")
    private String kind;
    @SerializedName("name")
    private String name;
    @SerializedName("bonus")
    private double bonus;
    @SerializedName("amount")
    private double amount;
    @SerializedName("is_activated")
    private boolean activated;
    @SerializedName("trips_left")
    private int tripsLeft;
    @SerializedName("valid_until")
    private String validUntil;

    /**
     * The code as the client knows it: the one typed or the one the list keys it by.
     */
    private String key;

    /**
     * The answer for a code the server does not describe.
     */
    public static PromoStatus createUnknown() {
        PromoStatus status = new PromoStatus();
        status.kind = KIND_UNKNOWN;
        return status;
    }

    public String getCode() {
        return code != null && !code.isEmpty() ? code : key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * The code's type as the screens test it: "referral", "promo" or "unknown".
     */
    public String getType() {
        return kind != null ? kind : KIND_UNKNOWN;
    }

    public String getName() {
        return name;
    }

    public double getBonus() {
        return bonus;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * True when this client had already activated the code before.
     */
    public boolean isActivated() {
        return activated;
    }

    /**
     * The client already has the code, so entering it again applies nothing new.
     */
    public boolean isPresent() {
        return activated;
    }

    public int getTripsLeft() {
        return tripsLeft;
    }

    public String getValidUntil() {
        return validUntil;
    }
}
