/*
 * Decides whether to show the referral invitation for an order, using settings from ReferralConfig
 * and state kept in ReferralPrefs. checkEligibility runs a series of gates in order, and every
 * passing path goes through grantReferral, which stamps the shown time that the later period
 * checks read. Callers record the order with saveCode, so repeat checks for that order return
 * false.
 */
package app.referral;

import app.referral2.ClientDataUtils;
import app.referral2.ReferralConfig;
import app.referral2.ReferralPrefs;

import java.util.Date;

public class ReferralChecker {

    private boolean isPeriodExpired() {
        final long noticeOfDay = ReferralConfig.getNoticeOfDay();
        final long lastShownDate = ReferralPrefs.getLastShownDate();
        // A day interval takes precedence when set: with noticeOfDay 3 the invitation is due once
        // 259,200,000 ms have passed since it was last shown. Otherwise the order count decides:
        // with 3 the counts 1, 4 and 7 pass, with 1 every check passes, and 0 disables it.
        if (noticeOfDay != 0) {
            return new Date(lastShownDate
                    + (noticeOfDay * 24 * 60 * 60 * 1000)).before(new Date());
        } else {
            final long noticeOfOrder = ReferralConfig.getNoticeOfOrder();
            final int ordersCount = ReferralPrefs.getOrdersCounter();
            return noticeOfOrder != 0
                    && (noticeOfOrder == 1 || ordersCount % noticeOfOrder == 1);
        }
    }

    private boolean advanceStage() {
        final long noticeAfterOfDay = ReferralConfig.getNoticeAfterShareOfDay();
        final long clientLastSharedDate = ReferralPrefs.getLastSharedDate();
        if (noticeAfterOfDay == 0) {
            return false;
        }
        // Waits one day longer than configured after the last share: with 2 days, a share at time
        // T qualifies only after T plus 3 days. The reset below then restarts the cycle as if
        // nothing had been shared.
        if (clientLastSharedDate == 0
                || !new Date(clientLastSharedDate
                + ((noticeAfterOfDay + 1) * 24 * 60 * 60 * 1000)).before(new Date())) {
            return false;
        }
        ReferralPrefs.setOrdersCounter(1);
        ReferralPrefs.setLastShownDate(0);
        ReferralPrefs.setLastSharedDate(0);
        return true;
    }

    private boolean grantReferral() {
        ReferralPrefs.setWasShown(true);
        ReferralPrefs.setLastShownDate(new Date().getTime());
        return true;
    }

    public boolean checkEligibility(String orderId) {
        boolean srCheck = ReferralConfig.isReferralSystemEnabled() && ClientDataUtils.hasReferralCode();
        if (!srCheck) {
            return false;
        }
        if (ReferralPrefs.getWasCheckedForOrder().equals(orderId)) {
            return false;
        }
        if (ReferralPrefs.isLastShownByPush()) {
            // Если это последнее показанное
            // приглашение было через пуш.
            ReferralPrefs.setLastShownByPush(false);
            return false;
        }
        if (!ReferralPrefs.getWasShown()) {
            return grantReferral();
        }
        if (advanceStage()) {
            return grantReferral();
        }
        if (isPeriodExpired()) {
            return grantReferral();
        }
        return false;
    }

    public void saveCode(String orderId) {
        ReferralPrefs.setWasCheckedForOrder(orderId);
    }

}
