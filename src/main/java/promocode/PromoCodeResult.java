package promocode;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to an applied promo or referral code; the url leads to the code's page.
 */
public class PromoCodeResult {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
