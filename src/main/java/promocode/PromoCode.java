package promocode;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Comparator;
import java.util.Locale;

/**
 * A promo or referral code kept on the device (as JSON in the preferences) with its place in the
 * list of the client's codes.
 */
public class PromoCode {
    private String code;
    private String kind;
    private String name;
    private double amount;
    private double bonus;
    private String amountText;
    private int tripsLeft;
    private String validUntil;
    private int position;

    public PromoCode(PromoStatus status, int position) {
        this.code = status.getCode();
        this.kind = status.getKind();
        this.name = status.getName();
        this.amount = status.getAmount();
        this.bonus = status.getBonus();
        this.tripsLeft = status.getTripsLeft();
        this.validUntil = status.getValidUntil();
        this.position = position;
    }

    /**
     * Null for an empty string or one that is not a stored code.
     */
    public static PromoCode fromJson(String json, Gson gson) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, PromoCode.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static PromoCode parse2(String json, Gson gson) {
        return fromJson(json, gson);
    }

    public static Comparator<PromoCode> byPosition() {
        return (first, second) -> Integer.compare(first.position, second.position);
    }

    public String toJsonString(Gson gson) {
        return gson.toJson(this);
    }

    public boolean isEmpty() {
        return code == null || code.isEmpty();
    }

    public String getCode() {
        return code;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public double getBonus() {
        return bonus;
    }

    /**
     * The text set for the code, else its amount without a fractional part, e.g. 100.0 gives "100".
     */
    public String getAmountText() {
        if (amountText != null) {
            return amountText;
        }
        return String.valueOf((long) amount);
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public int getTripsLeft() {
        return tripsLeft;
    }

    public String getTripsLeftText() {
        return String.valueOf(tripsLeft);
    }

    public String getValidUntilText() {
        return validUntil;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Two entries are the same code when code (ignoring case) and kind match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PromoCode)) return false;
        PromoCode other = (PromoCode) obj;
        boolean sameCode = code == null ? other.code == null : other.code != null && code.equalsIgnoreCase(other.code);
        boolean sameKind = kind == null ? other.kind == null : kind.equals(other.kind);
        return sameCode && sameKind;
    }

    @Override
    public int hashCode() {
        int result = code != null ? code.toLowerCase(Locale.ROOT).hashCode() : 0;
        return 31 * result + (kind != null ? kind.hashCode() : 0);
    }
}
