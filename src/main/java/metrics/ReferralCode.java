package metrics;

import android.text.TextUtils;

/**
 * An invite (referral) code that came with a link, and whether it still waits to be used.
 */
public class ReferralCode {
    private final String code;
    private final boolean pending;

    public ReferralCode(String code, boolean pending) {
        this.code = code;
        this.pending = pending;
    }

    public String getCode() {
        return code;
    }

    public boolean hasCode() {
        return !TextUtils.isEmpty(code);
    }

    public boolean isPending() {
        return pending && hasCode();
    }

    // Letters and digits only.
    public boolean isValid() {
        return hasCode() && code.matches("[A-Za-z0-9]+");
    }
}
