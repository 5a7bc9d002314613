/*
 * Acts as a process-wide singleton facade over referral and promo data. Most members forward to
 * static ReferralPrefs, ReferralConfig, ClientDataUtils, SessionHolder and CredentialsHolder
 * calls, or to the four helper objects it owns. Stored promo codes live in ReferralPrefs as JSON
 * strings and are parsed again on every getPromos call. loadPromos fetches codes through
 * PromoCodeFetcher, replaces the stored set with them, and then clears the selected code if no
 * stored code matches it. The only state held in the object itself is the active flag.
 */
package app.promo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.referral.EntryListParser;
import app.referral.PromoCodeFetcher;
import app.referral.ReferralChecker;
import app.referral.ReferralLinkHandler;
import app.referral.ReferralService;

import app.referral2.ClientDataUtils;
import app.referral2.ReferralConfig;
import app.referral2.ReferralPrefs;

import promocode.CredentialsHolder;
import promocode.PromoCode;
import promocode.PromoStatus;
import promocode.SessionHolder;

import app.analytics.Analytics;
import order.OrderManager;
import app.order3.Order;

import clientinfo.ClientInfoRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import io.reactivex.Single;

public class PromoManager {

    /**
     * These helpers are created once, together with the singleton, and are shared by every caller.
     */
    private final ReferralLinkHandler deepLinks = new ReferralLinkHandler();
    private final ReferralService promoRepository = new ReferralService();
    private final ReferralChecker phoneValidator = new ReferralChecker();
    private final EntryListParser promoParser = new EntryListParser();

    /**
     * Only setActive writes this flag and only isActive reads it; nothing here persists it.
     */
    private boolean active;

    private static PromoManager instance;

    private PromoManager() {
    }

    /**
     * Creates the instance on first use. The second null check inside the lock stops a thread that
     * waited for the lock from creating another instance.
     */
    public static PromoManager getInstance() {
        if (instance == null) {
            synchronized (PromoManager.class) {
                if (instance == null) {
                    instance = new PromoManager();
                }
            }
        }
        return instance;
    }

    public boolean isPromoEnabled() {
        return ReferralPrefs.hasPromoCode();
    }

    public boolean isPromoVisible() {
        return ReferralPrefs.hasSharingCode();
    }

    /**
     * Starts from the global referral switch. Only when the repository has available clients does
     * it also require a current client that can use referral codes; with no available clients the
     * config switch alone decides.
     */
    public boolean isPromoAllowed() {
        boolean showPromo = ReferralConfig.isReferralSystemEnabled();
        if (ClientInfoRepository.getInstance().hasAvailableClients()) {
            showPromo = showPromo &&
                    ClientInfoRepository.getInstance().getCurrentClient() != null &&
                    ClientInfoRepository.getInstance().getCurrentClient().canUseReferralCodes();
        }
        return showPromo;
    }

    public boolean isDriverFrameLinkShown() {
        return ReferralConfig.isDriverFrameLinkShown();
    }

    public boolean isPromoSelected() {
        return ClientDataUtils.isClientActive();
    }

    public boolean isPromoExpired() {
        return ReferralPrefs.hasInvitePromoCode();
    }

    public boolean isOnline() {
        return ReferralConfig.isLinkSharingEnabled();
    }

    public boolean isDeactivated() {
        return ReferralConfig.isAppRatingEnabled();
    }

    public boolean isPhoneVerified() {
        return CredentialsHolder.isInstantiated();
    }

    /**
     * With no current client both flags are false, so the result is false. For example, a client
     * that cannot use promo codes but can use referral codes, while isPromoSelected reports false,
     * gives true.
     */
    public boolean isPaymentRequired() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        boolean showSelector = clientInfo != null && clientInfo.canUsePromoCodes();
        boolean useReferral = clientInfo != null && clientInfo.canUseReferralCodes();
        boolean isReferralUsed = PromoManager.getInstance().isPromoSelected();
        return showSelector || (useReferral && !isReferralUsed);
    }

    public boolean isFirstRun() {
        return ReferralPrefs.isAppOpenedFromLink();
    }

    public boolean isDeepLinkEnabled() {
        return SessionHolder.isInstantiated();
    }

    public boolean isCardLinked() {
        return ReferralPrefs.isNeedToShowRateAppDialog();
    }

    /**
     * With no current order an empty string is passed as the order id.
     */
    public boolean hasActivePromo() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        String orderId = order != null ? String.valueOf(order.getId()) : "";
        return phoneValidator.checkEligibility(orderId);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Passes the promo's JSON form to ReferralPrefs.removePromoCode; an empty promo or an empty
     * serialisation is ignored.
     */
    public void saveSelectedPromo(PromoCode promo) {
        if (promo != null && !promo.isEmpty()) {
            String json = promo.toJsonString(new Gson());
            if (json != null && !json.isEmpty()) {
                ReferralPrefs.removePromoCode(json);
            }
        }
    }

    /**
     * Entries of kind "promo", which savePromos creates, are kept, and every other stored entry is
     * handed to removePromoCode.
     */
    public void saveAllPromos() {
        for (PromoCode promo : getPromos()) {
            if (promo != null && !promo.getKind().equals("promo")) {
                ReferralPrefs.removePromoCode(promo.toJsonString(new Gson()));
            }
        }
    }

    public void resetRateAppDialogFlag() {
        ReferralPrefs.resetRateAppDialogFlag();
    }

    public void setAutoApply(boolean auto) {
        ReferralPrefs.setLastShownByPush(auto);
    }

    public void clearPromos() {
        ReferralPrefs.incrementOrdersCounter();
    }

    public void clearSelection() {
        ReferralPrefs.clearPromoCodes();
    }

    /**
     * Duplicates are detected with PromoCode.equals against the freshly parsed stored list, so an
     * equal promo is not stored twice.
     */
    public void addPromo(PromoCode promo) {
        if (promo != null && !promo.isEmpty()) {
            List<PromoCode> promos = getPromos();
            String json = promo.toJsonString(new Gson());
            if (json != null && !json.isEmpty() && !promos.contains(promo)) {
                ReferralPrefs.addPromoCode(json);
            }
        }
    }

    public void setSelectedPromoCode(String code) {
        ReferralPrefs.setPromoCode(code);
    }

    public void clearSelectedCode() {
        ReferralPrefs.setPromoCode("");
    }

    public void clearCache() {
        ReferralPrefs.clearInvitePromoCode();
    }

    public void resetPromoState() {
        SessionHolder.reset();
        ReferralPrefs.clearLinkType();
        OrderManager.getInstance().setDropoffPoint(null);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // Clears the selected code when it no longer matches any stored promo code.
    private void syncSelectedPromo() {
        // The selected code must not be null, since isEmpty is called on it; the match below
        // ignores case.
        String selectedCode = PromoManager.getInstance().getSelectedCode();
        List<PromoCode> promos = PromoManager.getInstance().getPromos();
        if (promos != null && !promos.isEmpty()) {
            // An empty selection is left unchanged while stored codes exist, and an empty store
            // clears the selection unconditionally.
            if (!selectedCode.isEmpty()) {
                for (PromoCode p : promos) {
                    if (p != null && p.getCode() != null && p.getCode().equalsIgnoreCase(selectedCode)) {
                        return;
                    }
                }
                PromoManager.getInstance().setSelectedPromoCode("");
            }
        } else {
            PromoManager.getInstance().setSelectedPromoCode("");
        }
    }

    /**
     * Resets the session and link type and clears the drop-off point before blanking the selected
     * code.
     */
    public void resetAll() {
        PromoManager.getInstance().resetPromoState();
        PromoManager.getInstance().clearSelectedCode();
    }

    public void setTimestamp(long ts) {
        ReferralPrefs.setLastSharedDate(ts);
    }

    public void refreshPromoOwner() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        String orderId = order != null ? String.valueOf(order.getId()) : "";
        phoneValidator.saveCode(orderId);
    }

    public String getPromoCode() {
        return ReferralConfig.getReferralBonusText();
    }

    public double getRate() {
        return ReferralConfig.getReferrerLevel2BonusPercent();
    }

    public double getMinFare() {
        return ReferralConfig.getReferrerLevel2BonusSum();
    }

    public String getAddressLabel() {
        // Without a saved sharing code the label is an empty string, never null.
        String code = getSavedCode();
        return code != null ? ReferralConfig.getReferralCodeText(code) : "";
    }

    public String getPromoUrl() {
        return Analytics.appLink;
    }

    public String getAppId(Context context) {
        return deepLinks.buildReferralMessage(context);
    }

    public double getWaitTime() {
        return ReferralConfig.getReferrerLevel3BonusSum();
    }

    public String getUserPhone() {
        return ReferralConfig.getTermsLink();
    }

    public double getMaxFare() {
        return ReferralConfig.getReferrerLevel3BonusPercent();
    }

    public double getCost() {
        return ReferralConfig.getReferrerLevel1BonusSum();
    }

    public String getPromoToken() {
        return ReferralPrefs.getLinkType();
    }

    public String getPromoCurrency() {
        return ReferralConfig.getInstructionsText();
    }

    public String getSelectedCode() {
        return ReferralPrefs.getPromoCode();
    }

    public String getSavedCode() {
        return ReferralPrefs.getSharingCode();
    }

    /**
     * Returns the driver frame link, or an empty string when that link is null or empty, so
     * callers never get null.
     */
    public String getSelectedPromoCode() {
        String frame = ReferralConfig.getDriverFrameLink();
        if (frame != null && !frame.isEmpty()) {
            return frame;
        }
        return "";
    }

    public String getDeepLinkUrl() {
        return deepLinks.checkReferralState();
    }

    public String getSavedToken() {
        return ReferralPrefs.getInvitePromoCode();
    }

    public String getDefaultCode() {
        return ClientDataUtils.getInviteReferralCode();
    }

    public double getDiscount() {
        return ReferralConfig.getReferralBonusSum();
    }

    public double getBonus() {
        return ReferralConfig.getReferrerLevel1BonusPercent();
    }

    /**
     * Codes are compared ignoring case, and empty stored promos are skipped. A null or empty code,
     * or no match, gives null.
     */
    public PromoCode findPromo(String code) {
        if (code != null && !code.isEmpty()) {
            List<PromoCode> promos = getPromos();
            if (promos != null && !promos.isEmpty()) {
                for (PromoCode p : promos) {
                    if (p != null && !p.isEmpty() && p.getCode() != null && p.getCode().equalsIgnoreCase(code)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    public PromoCode attachPromo(PromoCode promo) {
        return promoRepository.refreshReferral(promo);
    }

    public void applyDefaultPromo() {
        ReferralPrefs.setRefCodeForSharing(ClientDataUtils.getReferralCode());
    }

    /**
     * The fetch runs only on subscription and again on each subscription. On success savePromos
     * replaces the stored set and the server list passes through unchanged; a fetch error reaches
     * the subscriber and leaves storage untouched.
     */
    public Single<List<PromoStatus>> loadPromos(int bookingType) {
        return Single.fromCallable(() -> requestPromoCodes(bookingType)).map(this::savePromos);
    }

    /**
     * The current client's promo codes, loaded and stored like loadPromos; with no current client
     * the load fails, so a retrying subscriber tries again later.
     */
    public Single<List<PromoStatus>> observeClientPromos() {
        // Deferring reads the current client at subscription time, so a retry sees a client that
        // has appeared since, and its client id is passed as the booking type.
        return Single.defer(() -> {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo == null) {
                return Single.<List<PromoStatus>>error(new IOException("No current client"));
            }
            return loadPromos(clientInfo.getClientId());
        });
    }

    /**
     * The stored promo codes, each checked again with the server (attachPromo keeps a code as it
     * was when the check fails).
     */
    public Single<List<PromoCode>> observePromos() {
        // The stored list is read once per subscription, and each code is sent to attachPromo in
        // order, so the output list keeps the stored order.
        return Single.fromCallable(this::getPromos)
                .flattenAsFlowable(promos -> promos)
                .map(this::attachPromo)
                .toList();
    }

    /**
     * The invite code is copied into preferences only when it is non-empty, so an existing stored
     * invite code is not blanked.
     */
    public void applyStoredPromo() {
        String inviteCode = ClientDataUtils.getInviteReferralCode();
        if (!TextUtils.isEmpty(inviteCode)) {
            ReferralPrefs.setInvitePromoCode(inviteCode);
        }
    }

    /**
     * Each call parses the stored JSON again, so changing a returned PromoCode does not change
     * storage until it is saved through updatePromo or addPromo.
     */
    public List<PromoCode> getPromos() {
        Set<String> entries = ReferralPrefs.getStoredPromoCodes();
        Gson gson = new Gson();
        return promoParser.parseEntries(entries, gson);
    }

    /**
     * Only the first stored promo equal to the argument is replaced; with no equal entry nothing
     * is stored, so this never adds a promo.
     */
    public void updatePromo(PromoCode promo) {
        if (promo != null) {
            for (PromoCode p : getPromos()) {
                if (p != null && p.equals(promo)) {
                    ReferralPrefs.replacePromoCode(p, promo);
                    break;
                }
            }
        }
    }

    public SessionHolder getPromoSettings() {
        return SessionHolder.getInstance();
    }

    public CredentialsHolder getPromoState() {
        return CredentialsHolder.getInstance();
    }

    public Single<PromoStatus> getPromoResult(String orderId) {
        return promoRepository.loadReferral(orderId);
    }

    public void setLastPromo(String promo) {
        ReferralPrefs.setRefCodeForSharing(promo);
    }

    public void setPendingPromo(String promo) {
        ReferralPrefs.setInvitePromoCode(promo);
    }

    /**
     * Wraps the blocking fetch so that any exception it throws becomes the error of the Single in
     * loadPromos.
     */
    private static List requestPromoCodes(int bookingType) throws Exception {
        return PromoCodeFetcher.fetchPromoCodes(bookingType);
    }

    /**
     * Replaces the stored set completely, and an empty server list clears it. Each status with a
     * name gets that name as its key and the kind "promo", and is wrapped with 0. For example, [A,
     * null, unnamed] stores only A, yet all three entries are returned. The selection is synced
     * only after storage is replaced, so it is checked against the new codes.
     */
    private List<PromoStatus> savePromos(List<PromoStatus> promos) {
        List<PromoCode> entities;
        if (!promos.isEmpty()) {
            entities = new ArrayList<>();
            for (PromoStatus promo : promos) {
                if (promo != null && promo.getName() != null) {
                    promo.setKey(promo.getName());
                    promo.setKind("promo");
                    entities.add(new PromoCode(promo, 0));
                }
            }
        } else {
            entities = new ArrayList<>();
        }
        ReferralPrefs.setPromoCodes(entities);
        syncSelectedPromo();
        return promos;
    }

    public void handleDeepLink(Intent intent) {
        // The opened-from-link flag is cleared on every call, even for a null intent, and only
        // ACTION_VIEW intents are passed to the link handler.
        ReferralPrefs.setAppOpenedFromLink(false);
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            deepLinks.handleIntent(intent);
        }
    }
}
