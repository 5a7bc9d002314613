/*
 * Holds one saved bank card as Gson reads it from JSON, and derives display text and brand flags
 * from it. getTitle prefers getMaskedNumber, which keeps only a trailing group of four digits, and
 * falls back to getDisplayNumber. isMastercard and isVisa both return false whenever isSberPay is
 * true, so such a card counts as neither brand.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.rx.schedulers.DebugLogger;

public class BankCard implements BankCardInfo {
    /**
     * Each string field starts as an empty string, and Gson keeps that value when the JSON has no
     * such key, because the class has an implicit no-argument constructor.
     */
    @SerializedName(value = "id")
    private String id = "";
    @SerializedName(value = "number")
    private String number = "";
    @SerializedName(value = "brand")
    private String brand = "";
    @SerializedName(value = "authorized")
    private boolean authorized;
    @SerializedName(value = "payment_system")
    private String paymentSystem = "";
    @SerializedName(value = "family_available")
    private boolean familyAvailable;

    /**
     * Unlike the other strings this one has no default, so it is null when the key is absent;
     * isSberPay checks for null before comparing.
     */
    @SerializedName(value = "aggregator_type")
    private String aggregatorType;

    private String comment = "";

    public String getId() {
        return id;
    }

    public String getDisplayNumber() {
        // Swaps every ASCII asterisk for the asterisk operator character U+2217 and leaves digits
        // and spaces as they are.
        return number.replaceAll("\\*", "\u2217");
    }

    /**
     * The masked last digits where the number allows them, else the whole display number.
     */
    public String getTitle() {
        String masked = getMaskedNumber();
        return masked != null ? masked : getDisplayNumber();
    }

    public String getMaskedNumber() {
        if(TextUtils.isEmpty(number)) {
            return null;
        }

        try {
            int lastNumbersForCard = 4;
            // Takes the last four characters and trims them. A number shorter than four characters
            // throws here, and the catch below turns that into null. Example: "**** 5678" gives
            // "5678" and the result is four U+2217 characters followed by 5678, while "**** 567"
            // trims to "567" and fails the match.
            String lastNumbers = number.substring(number.length() - lastNumbersForCard).trim();

            // check if last numbers are digits
            Pattern pattern = Pattern.compile("^\\d{" + lastNumbersForCard + "}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(lastNumbers);
            if (!matcher.matches()) {
                return null;
            }
            return "\u2217\u2217\u2217\u2217" + lastNumbers;
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    public boolean isMastercard() {
        // Brand matching is exact and case-sensitive, and either of the two spellings is accepted.
        return (brand.equals("mastercard") || brand.equals("master_card")) && !isSberPay();
    }

    public boolean isVisa() {
        return brand.equals("visa") && !isSberPay();
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public boolean isSberPay() {
        return aggregatorType != null && aggregatorType.equals("sberPay");
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
