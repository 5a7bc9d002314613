/*
 * Keeps an order's payment breakdown (total, cash, cashless, card and bonus parts) together with
 * the client's payment choices, and derives bonus ceilings from client info and promo state. The
 * chosen payment type and card id live in the static PaymentSelection store rather than in the
 * object, and several readers (getPaymentType, isUseBonus, isCashlessPayment, isCashlessNCash) may
 * rewrite that store before answering. Per-client bonus choices sit in bonusOptions, keyed by
 * getCurrentCrewId, and take precedence over the plain useBonus and bonusSum fields.
 * updateFromAutoPayment refreshes the amounts from a trip summary and the auto-payment state, then
 * loads the stored settings and gPay transaction for the current order.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import app.address2.AddressBeforeCreating;
import clientinfo.ClientInfoRepository;
import crew.ClientCrewTypes;
import app.crew.CrewManager;
import payment.aggregator.PaymentHelper;
import app.rx.schedulers.DebugLogger;
import app.order3.Order;
import app.order3.OrderDraft;
import order.OrderManager;
import app.order.payment.PaymentManager;
import payment2.ClientPaymentState;
import payment2.PaymentSelection;
import app.promo.PromoManager;
import promocode.PromoCode;
import app.order4.TripSummary;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class PaymentOptions {

    /**
     * Money parts of the order. applyPaymentType and setAmounts derive cash, cashless or card from
     * totalSum minus bonusSum, while updateFromAutoPayment copies them from the trip summary;
     * every comparison on them uses exact double equality.
     */
    protected double totalSum;
    protected double cashSum;
    protected double cashlessSum;
    protected double bonusSum;
    protected double cardSum;
    /**
     * Set through setCardCommission or setCommission; updateFromAutoPayment resets it to 0 when no
     * pay system came with the auto-payment state, and otherwise keeps the previous value.
     */
    private double cardCommission;
    protected boolean clientUseBankCard;
    protected boolean clientUseCashless;
    /**
     * Set by setLocked and read by isFixed; while true, updateFromAutoPayment still copies the
     * amounts but returns before the debt split, commission reset and loading steps. resetModes,
     * clearLocked and a detected state change clear it.
     */
    private boolean locked;
    /**
     * Copied from the trip summary's cashless flag on each updateFromAutoPayment; isLocked returns
     * this value.
     */
    private boolean hold;
    /**
     * Raw status strings from AutoPaymentForState, matched against "success", "failed" and
     * "waiting_confirm"; both become null when updateFromAutoPayment gets no auto-payment state.
     */
    private String autoPaymentState;
    private String autoPaymentHoldStatus;
    private String clientName;
    /**
     * Pay system reported with the auto-payment state; null means none, and copyFrom then chooses
     * cash or cashless from the client flags instead.
     */
    protected OrdersHistoryItem.PaySystem paySystem;
    /**
     * Local bonus flag; isUseBonus prefers the per-id value in bonusOptions when one exists, so
     * this field is only the fallback.
     */
    protected boolean useBonus;
    /**
     * Kept apart from selectedCardId; setGpayToken writes into it.
     */
    private String paymentCardId;
    private GpayTransaction gpayTransaction;
    private GpayCardInfo gpayCardInfo;
    /**
     * Parsed by loadPaymentSettings from the JSON stored for the current order id.
     */
    private PaymentRecord settings;
    /**
     * Stays -1 until setPaymentLimit is called; it is only stored and returned here.
     */
    private double paymentLimit = -1;
    /**
     * Copied from the trip summary's isClientUseBonus flag; isAllowed returns its negation and
     * isStateChanged compares it.
     */
    protected boolean cashOnly;

    /**
     * Card chosen for card payment; an empty string counts as no card once isChangedFrom
     * normalizes it to null.
     */
    protected String selectedCardId;
    /**
     * Each set*Mode method sets one of these three flags and clears the other two; copyFrom
     * assigns otherMode and cashlessMode directly and leaves cardMode as it was.
     */
    private boolean cashlessMode;
    private boolean otherMode;
    private boolean cardMode;
    /**
     * Set by applyBonusSum and markBonusTouched; cleared by resetModes and on a detected state
     * change in updateFromAutoPayment.
     */
    private boolean bonusTouched;
    /**
     * Becomes true after the first updateFromAutoPayment; nothing here sets it back.
     */
    private boolean loaded;

    /**
     * Bonus choices keyed by getCurrentCrewId, that is the current order's client id or, without
     * an order, the current client's id. copyFrom assigns the other object's map reference, so
     * after it both objects read and write the same map.
     */
    protected HashMap<Integer, BonusOptions> bonusOptions = new HashMap<>();
    /**
     * One entry per crew type marked for auction orders; ids missing from the map read as disabled
     * with limit -1.
     */
    private final HashMap<Integer, CrewTypeState> crewTypeStates = new HashMap<>();

    // Конструктор
    public PaymentOptions() {
        selectedCardId = PaymentSelection.getSelectedCardIdDefault();
        useBonus = PaymentSelection.isSelectedBonuses();
        // Overwrites the flag read just above, so every new instance starts with bonuses off; this
        // also writes false to PaymentSelection and, when a current id exists, into its
        // bonusOptions entry.
        setUseBonus(false);
        initCrewTypeStates();
    }

    /**
     * Same shape as getBonusLimit, but PaymentHelper.roundFareWithLimit also receives the
     * parameter, which shadows the totalSum field. A positive effective stored bonus sum is
     * returned as is; otherwise the available bonus (when useBonus) and the promo prepaid sum
     * (when a promo applies) are each rounded and floored at 0, added, and capped by getMaxSum.
     * Example: a ceiling of 300 with rounded parts 200 and 150 gives min(350, 300) = 300.
     */
    private double getBonusUsable(double totalSum) {
        double storedBonusSum = getEffectiveBonusSum();
        if (storedBonusSum > 0) {
            return storedBonusSum;
        }

        double maxBonus = Math.max(0, getMaxSum());

        double usable = 0;

        if (useBonus) {
            usable += Math.max(0, PaymentHelper.roundFareWithLimit(getAvailableBonus(), maxBonus, totalSum));
        }
        if (hasTerminalCommission() || hasPrepaidPayment()) {
            usable += Math.max(0, PaymentHelper.roundFareWithLimit(getPrepaidSum(), maxBonus, totalSum));
        }

        return Math.min(usable, maxBonus);
    }

    /**
     * A null client yields 0. With useBonus on and no bonus sum entered, the whole getMaxSum
     * ceiling is offered; otherwise the entered bonusSum is capped by the client's max bonus sum
     * (when that mode is on) or by the bonus balance. Example: balance 500 and bonusSum 120 give
     * 120.
     */
    private double getAvailableBonus() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) return 0.0;

        if (clientInfo.isUseMaxBonusSum()) {
            double maxBonusSum = clientInfo.getMaxBonusSum();
            if (useBonus && bonusSum == 0) {
                return getMaxSum();
            }
            return Math.min(maxBonusSum, bonusSum);
        } else {
            if (useBonus && bonusSum == 0) {
                return getMaxSum();
            }
            return Math.min(clientInfo.getBonusBalance(), bonusSum);
        }
    }

    /**
     * Entity clients get 0. When the promo is expired, not selected and a code is present (the
     * hasPrepaidPayment test), the code text itself is read as a number with commas turned into
     * dots, so "150,5" gives 150.5. Otherwise the selected enabled promo's amount text is parsed
     * without comma replacement. A missing promo, empty text or a parse error gives 0, the error
     * being logged.
     */
    private double getPrepaidSum() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null && client.getClientType() == ClientInfo.ClientType.ENTITY) {
            return 0.0;
        }

        PromoManager promo = PromoManager.getInstance();
        String code = promo.getPromoCode();

        if (promo.isPromoExpired() && !promo.isPromoSelected() && !TextUtils.isEmpty(code)) {
            try {
                return Double.parseDouble(code.replaceAll(",", "."));
            } catch (Exception e) {
                DebugLogger.getInstance().logException(e);
                return 0.0;
            }
        }

        if (!promo.isPromoEnabled()) {
            return 0.0;
        }

        PromoCode promoCode = promo.findPromo(promo.getSelectedCode());
        if (promoCode == null) {
            return 0.0;
        }

        String amountText = promoCode.getAmountText();
        if (TextUtils.isEmpty(amountText)) {
            return 0.0;
        }

        try {
            return Double.parseDouble(amountText);
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
            return 0.0;
        }
    }

    /**
     * Adds a fresh state (disabled, limit -1) for each non-null crew type that uses auction
     * orders, replacing any entry with the same id; with no stored crew types the map is left
     * unchanged, which is why resetCrewTypes clears it first.
     */
    private void initCrewTypeStates() {
        CrewManager manager = CrewManager.getInstance();
        ClientCrewTypes clientCrewTypes = manager.getStoredState();

        if (clientCrewTypes != null) {
            List<CrewType> crewTypes = clientCrewTypes.getCrewTypes();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                for (CrewType type : crewTypes) {
                    if (type != null && type.isUseAuctionOrders()) {
                        crewTypeStates.put(type.getTypeId(), new CrewTypeState());
                    }
                }
            }
        }
    }

    /**
     * Per-crew-type flag and price limit; the limit is -1 until setCrewTypeLimit writes one.
     */
    private static class CrewTypeState {
        private boolean enabled;
        private double limit = -1.0;
    }

    @Keep
    protected static class BonusOptions {
        protected double bonusSum;
        protected boolean useBonus;
    }

    @Keep
    public static class GpayCardInfo {
        @SerializedName("cardDetails") public String cardDetails;
        @SerializedName("cardNetwork") public String cardNetwork;
    }

    /**
     * Turns bonuses off (through toggleUseBonus, which also persists false) whenever they are on
     * and PaymentManager reports web pay as unavailable; isUseBonus and getPaymentType run this
     * before answering.
     */
    private void toggleBonusIfNeeded() {
        PaymentManager manager = PaymentManager.getInstance();

        boolean isExternalAggregator = manager.isWebPayAvailable();

        if (useBonus && !isExternalAggregator) {
            toggleUseBonus();
        }
    }

    /**
     * Falls back to "cash" in the stored selection when "cashless" is chosen but neither client
     * payment nor SMS payment is enabled. Calling equals on the stored type requires
     * getCurrentPaymentType to return non-null, here and in the other type checks.
     */
    private void ensureCashPayment() {
        boolean isCashless = PaymentSelection.getCurrentPaymentType().equals("cashless");
        boolean isPaymentEnabled = PaymentManager.getInstance().isPaymentEnabledForClient()
                || PaymentManager.getInstance().isSmsPaymentEnabled();

        if (isCashless && !isPaymentEnabled) {
            setCashPayment();
        }
    }

    /**
     * Key for bonusOptions: the current order's client id, else the current client's id, else
     * null, in which case bonus choices are not stored at all.
     */
    protected Integer getCurrentCrewId() {
        OrderManager orderManager = OrderManager.getInstance();
        Order currentOrder = orderManager.getCurrentOrder();

        int crewId;
        if (currentOrder != null) {
            crewId = currentOrder.getClientId();
        } else {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo == null) {
                return null;
            }
            crewId = clientInfo.getClientId();
        }

        return crewId;
    }

    /**
     * Returns null both with no id and with no entry, so callers can tell nothing stored from a
     * stored 0.
     */
    private Double getStoredBonusSum() {
        Integer crewId = getCurrentCrewId();
        if (crewId != null) {
            BonusOptions options = bonusOptions.get(crewId);
            return options != null ? options.bonusSum : null;
        }
        return null;
    }

    /**
     * Ceiling for bonus plus promo; a null client gives 0. The promo part is the selected promo
     * amount when hasTerminalCommission holds, else the fallback discount when hasPrepaidPayment
     * holds, else nothing. With a positive client max bonus sum, balance plus promo part is capped
     * by it: max 300, balance 250 and promo 100 give min(300, 350) = 300. With the max mode on but
     * no positive max, a negative balance counts as 0; without the max mode, balance plus promo
     * part is returned even for a negative balance.
     */
    private double getMaxSum() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) return 0.0;

        if (clientInfo.isUseMaxBonusSum()) {
            if (clientInfo.getMaxBonusSum() > 0) {
                if (hasTerminalCommission()) {
                    return Math.min(clientInfo.getMaxBonusSum(), clientInfo.getBonusBalance() + getTerminalCommission());
                }
                if (hasPrepaidPayment()) {
                    return Math.min(clientInfo.getMaxBonusSum(), clientInfo.getBonusBalance() + getFallbackCommission());
                }
                return Math.min(clientInfo.getMaxBonusSum(), clientInfo.getBonusBalance());
            } else {
                if (clientInfo.getBonusBalance() >= 0) {
                    if (hasTerminalCommission()) {
                        return clientInfo.getBonusBalance() + getTerminalCommission();
                    }
                    if (hasPrepaidPayment()) {
                        return clientInfo.getBonusBalance() + getFallbackCommission();
                    }
                    return clientInfo.getBonusBalance();
                } else {
                    if (hasTerminalCommission()) {
                        return getTerminalCommission();
                    }
                    if (hasPrepaidPayment()) {
                        return getFallbackCommission();
                    }
                    return 0.0;
                }
            }
        } else {
            if (hasTerminalCommission()) {
                return getTerminalCommission() + clientInfo.getBonusBalance();
            }
            if (hasPrepaidPayment()) {
                return getFallbackCommission() + clientInfo.getBonusBalance();
            }
            if (clientInfo.getBonusBalance() > 0) {
                return clientInfo.getBonusBalance();
            }
            return 0.0;
        }
    }

    /**
     * Reads the JSON kept for the current order id and, when it parses to a non-null
     * PaymentRecord, stores it as settings; no order or no stored text leaves settings unchanged.
     * Parse errors are not caught here, so they leave updateFromAutoPayment as runtime exceptions.
     */
    private void loadPaymentSettings() {
        OrderManager manager = OrderManager.getInstance();
        Order currentOrder = manager.getCurrentOrder();

        if (currentOrder != null) {
            String info = PaymentSelection.getDeviceInfo(String.valueOf(currentOrder.getId()));
            if (info != null && !info.isEmpty()) {
                JsonObject jsonObject = JsonParser.parseString(info).getAsJsonObject();
                // Replacing Gson's default exclusions means final fields are skipped too, besides
                // transient and static ones.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        )
                        .create();

                PaymentRecord payment = gson.fromJson(
                        jsonObject,
                        new TypeToken<PaymentRecord>() {}.getType()
                );
                if (payment != null) {
                    setSettings(payment);
                }
            }
        }
    }

    /**
     * Same parsing as loadPaymentSettings, but for the gPay transaction, and malformed or
     * non-object JSON is only logged, leaving the previous transaction in place.
     */
    private void loadGpayTransaction() {
        OrderManager manager = OrderManager.getInstance();
        Order currentOrder = manager.getCurrentOrder();
        if (currentOrder == null) {
            return;
        }
        try {
            String transaction = PaymentSelection.getGpayTransaction(String.valueOf(currentOrder.getId()));
            if (transaction != null && !transaction.isEmpty()) {
                JsonObject jsonObject = JsonParser.parseString(transaction).getAsJsonObject();
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        )
                        .create();

               GpayTransaction tr = gson.fromJson(
                        jsonObject,
                        new TypeToken<GpayTransaction>() {}.getType()
                );
               if(tr != null) {
                   setGpayTransaction(tr);
               }
            }
        } catch (JsonParseException | IllegalStateException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    /**
     * Zeroes the three money parts and puts totalSum minus bonusSum into the one matching the
     * stored type: total 500, bonus 120 and "card" give cardSum 380. "qr" fills cashSum like
     * "cash"; any other type, such as "gPay" or "cashless_n_cash", leaves all three at 0. Only
     * "card" and "cashless" switch the mode flags.
     */
    public void applyPaymentType() {
        cashSum = 0;
        cashlessSum = 0;
        cardSum = 0;

        switch (PaymentSelection.getCurrentPaymentType()) {
            case "card":
                cardSum = totalSum - bonusSum;
                setCardMode();
                break;
            case "cash":
            case "qr":
                cashSum = totalSum - bonusSum;
                break;
            case "cashless":
                cashlessSum = totalSum - bonusSum;
                setCashlessMode();
                break;
        }
    }

    /**
     * Flips the flag and writes it to both PaymentSelection and the current id's bonusOptions
     * entry; switching off also zeroes that entry's bonus sum.
     */
    public void toggleUseBonus() {
        useBonus = !useBonus;
        PaymentSelection.setSelectedBonuses(useBonus);
        storeUseBonus(useBonus);
    }

    public void clearStorage() {
        PaymentSelection.clearSelectedBonuses();
    }

    public void setCardSum(double cardSum) {
        this.cardSum = cardSum;
    }

    public void setCashSum(double cashSum) {
        this.cashSum = cashSum;
    }

    public void setCashlessSum(double cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    /**
     * Does nothing for null. Copies amounts and choices, keeping the card id only when the source
     * uses a bank card, then rewrites the stored payment type: CARD and SBER_PAY select the copied
     * card if there is one, QR selects qr and GOOGLE_PAY tries setGpayPayment. Without a pay
     * system, cashless use selects cashless and otherwise no bank card selects cash; a bank card
     * without a pay system, or another pay system, leaves the stored type alone.
     */
    public void copyFrom(EditablePaymentOptions options) {
        if (options != null) {

            totalSum = options.totalSum;
            cashSum = options.cashSum;
            cashlessSum = options.cashlessSum;
            bonusSum = options.bonusSum;
            cardSum = options.cardSum;
            clientUseBankCard = options.clientUseBankCard;
            paySystem = options.paySystem;
            clientUseCashless = options.clientUseCashless;
            useBonus = options.useBonus;
            cashOnly = options.cashOnly;
            selectedCardId = options.clientUseBankCard ? options.selectedCardId : null;
            bonusOptions = options.bonusOptions;
            otherMode = options.isOtherMode();
            cashlessMode = options.isCashlessMode();

            if (paySystem != null) {
                switch (paySystem) {
                    case CARD:
                    case SBER_PAY:
                        if (selectedCardId != null && !selectedCardId.isEmpty()) {
                            selectCard(selectedCardId);
                        }
                        break;
                    case QR:
                        setQrPayment();
                        break;
                    case GOOGLE_PAY:
                        setGpayPayment();
                        break;
                }
            } else {
                if (clientUseCashless) {
                    setCashlessPayment();
                } else if (!clientUseBankCard) {
                    setCashPayment();
                }
            }

            // Bonuses end up on if the flag or a positive bonus sum came over; this runs after
            // bonusOptions was replaced, so it writes into the shared map.
            setUseBonus(bonusSum > 0 || useBonus);
        }
    }

    public void resetBonusOptions() {
        bonusOptions = new HashMap<>();
    }

    public void markBonusTouched() {
        bonusTouched = true;
    }

    /**
     * Updates the current id's entry, or creates one that also takes the current useBonus; with no
     * current id nothing is stored. The put only matters for a new entry.
     */
    protected void setBonusSum(double customBonusSum) {
        Integer currentCrewId = getCurrentCrewId();

        if (currentCrewId != null) {
            BonusOptions options = bonusOptions.get(currentCrewId);

            if (options != null) {
                options.bonusSum = customBonusSum;
            } else {
                options = new BonusOptions();
                options.bonusSum = customBonusSum;
                options.useBonus = useBonus;
            }

            bonusOptions.put(currentCrewId, options);
        }
    }

    /**
     * Keeps the field and the per-id entry equal and marks the bonus as edited by hand.
     */
    public void applyBonusSum(double newBonusSum) {
        bonusSum = newBonusSum;
        bonusTouched = true;

        setBonusSum(newBonusSum);
    }

    /**
     * Turning bonuses off zeroes the stored sum, while turning them on keeps any earlier sum; with
     * no current id nothing is stored.
     */
    protected void storeUseBonus(boolean useBonus) {
        Integer currentCrewId = getCurrentCrewId();

        if (currentCrewId != null) {
            BonusOptions options = bonusOptions.get(currentCrewId);

            if (options == null) {
                options = new BonusOptions();
            }

            options.useBonus = useBonus;
            if (!useBonus) {
                options.bonusSum = 0.0;
            }

            bonusOptions.put(currentCrewId, options);
        }
    }

    /**
     * Keeps the field, PaymentSelection and the per-id entry in step, which assigning useBonus
     * directly would not.
     */
    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        PaymentSelection.setSelectedBonuses(useBonus);

        storeUseBonus(useBonus);
    }

    public void setCashOnly(boolean cashOnly) {
        this.cashOnly = cashOnly;
    }

    /**
     * Sets the stored type to "card" and persists the card id as well as the field.
     */
    public void selectCard(String selectedCardId) {
        PaymentSelection.setSelectedPaymentType("card");
        this.selectedCardId = selectedCardId;
        PaymentSelection.setSelectedCardIdFor(selectedCardId);
    }

    public void resetPaymentState() {
        PaymentSelection.clearSelectedPaymentType();
        PaymentSelection.clearOrderWithBonusForProgram();
    }

    public void clearPaymentTypeFor(int clientId) {
        PaymentSelection.clearPaymentTypeFor(clientId);
    }

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        this.gpayCardInfo = gpayCardInfo;
    }

    public void setGpayTransaction(GpayTransaction gpayCardInfo) {
        this.gpayTransaction = gpayCardInfo;
    }

    public GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    public GpayTransaction getGpayTransaction() {
        return gpayTransaction;
    }

    public double getCardSum() {
        return cardSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public void setPaymentType(String paymentType) {
        PaymentSelection.setSelectedPaymentType(paymentType);
    }

    public void setPaymentCardId(String selectedCardId) {
        this.paymentCardId = selectedCardId;
    }

    public String getPaymentCardId() {
        return paymentCardId;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public void setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
    }

    /**
     * Rebuilds the tracked crew types from CrewManager's current stored state.
     */
    public void resetCrewTypes() {
        crewTypeStates.clear();
        initCrewTypeStates();
    }

    /**
     * typeId only gates the call: when it is tracked, the flag is written to every tracked type.
     * With types 3 and 7 tracked, (true, 3) enables both while (true, 9) changes nothing. Putting
     * an existing key back is not a structural change, so the loop does not trip HashMap's
     * concurrent-modification check.
     */
    public void setCrewTypeEnabled(boolean enabled, int typeId) {
        CrewTypeState state = crewTypeStates.get(typeId);

        if (state != null) {
            for (Map.Entry<Integer, CrewTypeState> entry : crewTypeStates.entrySet()) {
                Integer id = entry.getKey();
                CrewTypeState crewState = entry.getValue();

                if (crewState != null) {
                    crewState.enabled = enabled;
                    crewTypeStates.put(id, crewState);
                }
            }
        }
    }

    public boolean isCrewTypeEnabled(int typeId) {
        CrewTypeState state = crewTypeStates.get(typeId);

        if (state == null) {
            return false;
        }

        return state.enabled;
    }

    /**
     * Same pattern as setCrewTypeEnabled: a tracked typeId makes the limit apply to every tracked
     * type.
     */
    public void setCrewTypeLimit(double limit, int typeId) {
        CrewTypeState state = crewTypeStates.get(typeId);

        if (state != null) {
            for (Map.Entry<Integer, CrewTypeState> entry : crewTypeStates.entrySet()) {
                Integer id = entry.getKey();
                CrewTypeState crewState = entry.getValue();

                if (crewState != null) {
                    crewState.limit = limit;
                    crewTypeStates.put(id, crewState);
                }
            }
        }
    }

    /**
     * -1 for untracked types and for tracked ones never given a limit.
     */
    public double getCrewTypeLimit(int typeId) {
        CrewTypeState state = crewTypeStates.get(typeId);
        return state == null ? -1 : state.limit;
    }

    /**
     * isUseBonus may switch bonuses off first, so this call can change stored state.
     */
    public boolean isBonusApplicable() {
        return isUseBonus() || getEffectiveBonusSum() > 0;
    }

    /**
     * The part of minValue left after getBonusLimit, never below 0: 500 with a limit of 300 gives
     * 200, with 600 gives 0.
     */
    public double getRemainingSum(double minValue) {
        return Math.max(minValue - getBonusLimit(), 0);
    }

    /**
     * Subtracts getBonusUsable, which uses minValue rather than total for its rounding; total 800
     * with 300 usable gives 500.
     */
    public double getRemainingAfterBonus(double total, double minValue) {
        return Math.max(total - getBonusUsable(minValue), 0);
    }

    /**
     * Mutates both objects first, turning empty card ids into null. Amounts use exact double
     * comparison. The pay-system terms reduce to a different enum constant and the card-id terms
     * to ids not equal, where null equals only null. cashOnly, the modes and bonusOptions are not
     * compared.
     */
    public boolean isChangedFrom(EditablePaymentOptions options) {
        if (options.selectedCardId != null && options.selectedCardId.isEmpty()) {
            options.selectedCardId = null;
        }

        if (selectedCardId != null && selectedCardId.isEmpty()) {
            selectedCardId = null;
        }

        boolean isChanged = totalSum != options.totalSum
                || cashSum != options.cashSum
                || cashlessSum != options.cashlessSum
                || bonusSum != options.bonusSum
                || cardSum != options.cardSum
                || clientUseBankCard != options.clientUseBankCard
                || clientUseCashless != options.clientUseCashless
                || (paySystem != null && options.paySystem == null)
                || (paySystem == null && options.paySystem != null)
                || paySystem != options.paySystem
                || (selectedCardId != null && options.selectedCardId == null)
                || (selectedCardId == null && options.selectedCardId != null)
                || (selectedCardId != null && options.selectedCardId != null && !selectedCardId.equals(options.selectedCardId))
                || useBonus != options.useBonus;

        return isChanged;
    }

    public void setLocked() {
        locked = true;
    }

    public void clearLocked() {
        locked = false;
    }

    public boolean isLocked() {
        return hold;
    }

    public void setPaymentLimit(double paymentLimit) {
        this.paymentLimit = paymentLimit;
    }

    /**
     * Same as getBonusUsable except that PaymentHelper.roundFare gets only the ceiling: a positive
     * stored bonus sum wins outright; otherwise the rounded available bonus and prepaid promo sum
     * are added and capped by getMaxSum.
     */
    public double getBonusLimit() {
        double storedBonusSum = getEffectiveBonusSum();
        if (storedBonusSum > 0) {
            return storedBonusSum;
        }

        double maxBonus = Math.max(0, getMaxSum());

        double usable = 0;

        if (useBonus) {
            usable += Math.max(0, PaymentHelper.roundFare(getAvailableBonus(), maxBonus));
        }
        if (hasTerminalCommission() || hasPrepaidPayment()) {
            usable += Math.max(0, PaymentHelper.roundFare(getPrepaidSum(), maxBonus));
        }

        return Math.min(usable, maxBonus);
    }



    /**
     * Copies the type, card id, bonus flag and gPay transaction stored under key "0" into the
     * current selections; the transaction is read before that key's copy is cleared, so reversing
     * the last two calls would read it after clearing.
     */
    public void resetStoredSettings() {
        PaymentSelection.setSelectedPaymentType(PaymentSelection.getPaymentTypeFor("0"));
        PaymentSelection.setSelectedCardIdFor(PaymentSelection.getSelectedCardIdFor("0"));
        PaymentSelection.setSelectedBonuses(PaymentSelection.isSelectedBonusesFor("0"));
        PaymentSelection.setGpayTransaction(PaymentSelection.getGpayTransaction("0"));
        PaymentSelection.clearGpayTransaction("0");
    }

    public void setCardCommission(double cardCommission) {
        this.cardCommission = cardCommission;
    }

    public void setSettings(PaymentRecord settings) {
        this.settings = settings;
    }

    public PaymentRecord getSettings() {
        return settings;
    }

    public void resetSelectedCard() {
        selectedCardId = PaymentSelection.getSelectedCardIdDefault();
    }

    public void setCardMode() {
        cardMode = true;
        cashlessMode = false;
        otherMode = false;
    }

    public void setOtherMode() {
        otherMode = true;
        cashlessMode = false;
        cardMode = false;
    }

    public void setCashlessMode() {
        otherMode = false;
        cashlessMode = true;
        cardMode = false;
    }

    /**
     * Clears the same flags that updateFromAutoPayment clears on a state change, locked and
     * bonusTouched included.
     */
    public void resetModes() {
        locked = false;
        otherMode = false;
        cashlessMode = false;
        cardMode = false;
        bonusTouched = false;
    }

    /**
     * Returns null when there are no cards, no selected id or no card with that exact id; null
     * list entries are skipped, and each card's id must be non-null for the comparison.
     */
    public BankCard findSelectedCard() {
        List<BankCard> allCards = PaymentManager.getInstance().getCardsList();
        String selectedId = getSelectedCardId();

        if (allCards == null || allCards.isEmpty()
                || TextUtils.isEmpty(selectedId)
        ) {
            return null;
        }

        for (BankCard bankCard : allCards) {
            if (bankCard != null && bankCard.getId().equals(selectedId)) {
                return bankCard;
            }
        }

        return null;
    }

    /**
     * Matches the card id stored under the client id's key, ignoring case, unlike
     * findSelectedCard; the cards list for the type must be non-null since isEmpty is called on it
     * directly.
     */
    public BankCard findStoredCard(String cardsType, int id) {
        List<BankCard> cards = PaymentManager.getInstance().getCardsFor(cardsType);
        String storedId = PaymentSelection.getSelectedCardIdFromKey(String.valueOf(id));

        if (cards.isEmpty() || TextUtils.isEmpty(storedId)) {
            return null;
        }

        for (BankCard bankCard : cards) {
            if (bankCard != null && bankCard.getId().equalsIgnoreCase(storedId)) {
                return bankCard;
            }
        }

        return null;
    }

    /**
     * Amounts, pay system and statuses come from ts and aps, while the card id and bonus flag are
     * reread from PaymentSelection. ts must be non-null; a null aps clears the pay system and both
     * statuses.
     */
    public void updateFromAutoPayment(TripSummary ts, AutoPaymentForState aps, String name) {
        // Runs before the fields are overwritten, since it compares the old values with ts; on a
        // change every mode flag, locked and bonusTouched are cleared.
        if (isStateChanged(ts, aps)) {
            locked = false;
            otherMode = false;
            cashlessMode = false;
            cardMode = false;
            bonusTouched = false;
        }

        totalSum = ts.getSum();
        cashSum = ts.getCashSum();
        cashlessSum = ts.getCashlessSum();
        cardSum = ts.getBankCardSum();

        hold = ts.isCashless();

        // With card or gPay stored and the client paying by bank card on a non-terminal order, a
        // cash part with no card part is moved to the card: cash 400 and card 0 become card 400
        // and cash 0.
        if (!OrderManager.getInstance().isOrderTerminal()) {
            boolean isUseTerminal = isCardPayment() && ts.isClientUseBankCard();
            if (isGpayPaymentType() && ts.isClientUseBankCard()) {
                isUseTerminal = true;
            }

            if (isUseTerminal) {
                if (ts.getCashSum() != 0 && ts.getBankCardSum() == 0) {
                    cashSum = 0;
                    cardSum = ts.getCashSum();
                }
            }
        }

        bonusSum = ts.getBonusSum();

        if (aps != null) {
            autoPaymentState = aps.getStatus();
            autoPaymentHoldStatus = aps.getHoldStatus();
            paySystem = aps.getPaySystem();
        } else {
            paySystem = null;
            autoPaymentState = null;
            autoPaymentHoldStatus = null;
        }

        clientName = name;
        clientUseCashless = ts.isCashless();
        clientUseBankCard = ts.isClientUseBankCard();
        // Discards any card id and bonus flag set locally since the last update in favour of the
        // stored ones.
        selectedCardId = PaymentSelection.getSelectedCardIdDefault();
        useBonus = PaymentSelection.isSelectedBonuses();
        this.cashOnly = ts.isClientUseBonus();
        loaded = true;

        // A locked instance keeps the copied amounts but skips the debt split, the commission
        // reset and both loads.
        if (locked) return;

        double currentDebt = ClientPaymentState.getDebt();

        // Debt split: with "cashless_n_cash", a positive debt below the total and no cashless
        // part, the debt becomes the cashless part; total 800 and debt 300 give cashlessSum 300
        // with cashSum left as copied. getPaymentType may first switch the stored type or bonuses
        // through its checks.
        if (getPaymentType().equals("cashless_n_cash")
                && currentDebt < getTotalSum()
                && cashlessSum == 0
                && currentDebt > 0
        ) {
            cashlessSum = currentDebt;
            setCashlessSum(cashlessSum);
            setCashlessMode();
        }

        if (hasNoPaySystem()) {
            setCardCommission(0.0);
        }

        // The gPay transaction is loaded only while none is held; settings are reloaded on every
        // unlocked update.
        if (getPaymentType().equals("gPay") && gpayTransaction == null) {
            loadGpayTransaction();
        }

        loadPaymentSettings();
    }

    /**
     * True only for an enabled promo whose selected code is found with a positive amount;
     * getMaxSum checks this before hasPrepaidPayment.
     */
    protected boolean hasTerminalCommission() {
        PromoManager promo = PromoManager.getInstance();

        boolean selected = promo.isPromoEnabled();
        PromoCode promoCode = promo.findPromo(promo.getSelectedCode());

        return selected && promoCode != null && promoCode.getAmount() > 0;
    }

    /**
     * Same test as the first branch of getPrepaidSum.
     */
    protected boolean hasPrepaidPayment() {
        PromoManager promo = PromoManager.getInstance();
        String code = promo.getPromoCode();
        return promo.isPromoExpired() && !promo.isPromoSelected() && !TextUtils.isEmpty(code);
    }

    protected double getFallbackCommission() {
        return PromoManager.getInstance().getDiscount();
    }

    protected double getTerminalCommission() {
        String selectedCode = PromoManager.getInstance().getSelectedCode();
        PromoCode promoCode = PromoManager.getInstance().findPromo(selectedCode);

        return promoCode != null ? promoCode.getAmount() : 0;
    }

    /**
     * Returns null with no id or no entry, letting isUseBonus fall back to the field.
     */
    protected Boolean getStoredUseBonus() {
        Integer currentCrewId = getCurrentCrewId();

        if (currentCrewId != null) {
            BonusOptions options = bonusOptions.get(currentCrewId);
            return options != null ? options.useBonus : null;
        }

        return null;
    }

    public boolean isQrPayment() {
        String current = PaymentSelection.getCurrentPaymentType();
        return current.equals("qr");
    }

    public boolean isGpayPaymentType() {
        String current = PaymentSelection.getCurrentPaymentType();
        return current.equals("gPay");
    }

    public boolean isCashPayment() {
        String current = PaymentSelection.getCurrentPaymentType();
        return current.equals("cash");
    }

    /**
     * True only with "card" stored and the selected card found and flagged by isSberPay.
     */
    public boolean isCardSelectionValid() {
        BankCard bankCard = findSelectedCard();
        String current = PaymentSelection.getCurrentPaymentType();
        return current.equals("card") && bankCard != null && bankCard.isSberPay();
    }

    /**
     * Order matters: toggleBonusIfNeeded may switch bonuses off and store false first, then the
     * per-id stored flag, when present, wins over the field.
     */
    public boolean isUseBonus() {
        toggleBonusIfNeeded();

        Boolean selected = getStoredUseBonus();
        if (selected != null) {
            return selected;
        }

        return useBonus;
    }

    /**
     * Not a pure read: it may switch "cashless" to "cash" and turn bonuses off before returning
     * the stored type.
     */
    public String getPaymentType() {
        ensureCashPayment();
        toggleBonusIfNeeded();

        return PaymentSelection.getCurrentPaymentType();
    }

    public void setQrPayment() {
        PaymentSelection.setSelectedPaymentType("qr");
    }

    /**
     * Changes the stored type only when PaymentManager reports both isSberBankEnabled and
     * isTestMode; otherwise the previous type stays.
     */
    public void setGpayPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if(paymentManager.isSberBankEnabled() && paymentManager.isTestMode()) {
            PaymentSelection.setSelectedPaymentType("gPay");
        }
    }

    public void setCashPayment() {
        PaymentSelection.setSelectedPaymentType("cash");
    }

    public void setCashlessPayment() {
        PaymentSelection.setSelectedPaymentType("cashless");
    }

    /**
     * First positive part in the order cash, cashless, card: 0, 200 and 300 give 200; 0 when none
     * is positive.
     */
    public double getPositiveSum() {
        if (cashSum > 0) return cashSum;
        if (cashlessSum > 0) return cashlessSum;
        if (cardSum > 0) return cardSum;

        return 0;
    }

    @Override
    public String toString() {
        return "PaymentOptions{"+
                " totalSum=" + totalSum +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", bonusSum=" + bonusSum +
                ", cardSum=" + cardSum +
                ", cardCommission=" + cardCommission +
                ", clientUseBankCard=" + clientUseBankCard +
                ", clientUseCashless=" + clientUseCashless +
                ", useBonus=" + useBonus +
                ", autoPaymentState='" + autoPaymentState + '\'' +
                ", clientName='" + clientName + '\'' +
                ", autoPaymentSystem=" + paySystem +
                " selectedCardId='" + selectedCardId +
                "'}";
    }

    /**
     * ensureCashPayment runs first, so with cashless payment disabled this returns false and
     * leaves "cash" stored.
     */
    public boolean isCashlessPayment() {
        ensureCashPayment();

        String currentPaymentType = PaymentSelection.getCurrentPaymentType();
        return currentPaymentType.equals("cashless");
    }

    public boolean isCashlessNCash() {
        ensureCashPayment();

        String currentPaymentType = PaymentSelection.getCurrentPaymentType();
        return currentPaymentType.equals("cashless_n_cash");
    }

    public boolean isGooglePayPaySystem() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }

    public boolean isCardPayment() {
        String currentPaymentType = PaymentSelection.getCurrentPaymentType();

        return currentPaymentType.equals("card");
    }

    public boolean hasNoPaySystem() {
        return paySystem == null;
    }

    public boolean isCashOnly() {
        return cashOnly;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public double getCardCommission() {
        return cardCommission;
    }

    public boolean isAutoPaymentSuccess() {
        return "success".equals(autoPaymentState);
    }

    public boolean isAutoPaymentFailed() {
        return "failed".equals(autoPaymentState);
    }

    public boolean isAutoPaymentWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentState);
    }

    public boolean isAutoPaymentStateEmpty() {
        return TextUtils.isEmpty(autoPaymentState);
    }

    /**
     * Needs a successful payment and hold plus both a cash and a card part above 0.
     */
    public boolean isAutoPaymentComplete() {
        return isAutoPaymentSuccess() && isHoldSuccess() && getCashSum() > 0 && getCardSum() > 0;
    }

    public boolean hasHoldStatus() {
        return autoPaymentHoldStatus != null;
    }

    public boolean isHoldSuccess() {
        return "success".equals(autoPaymentHoldStatus);
    }

    public boolean isHoldFailed() {
        return "failed".equals(autoPaymentHoldStatus);
    }

    public boolean isHoldWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentHoldStatus);
    }

    public boolean isSberPayPaySystem() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.SBER_PAY;
    }

    public boolean isQrPaySystem() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.QR;
    }

    /**
     * cardId must be non-null; true only when "card" is stored and it equals the selected id.
     */
    public boolean isSelectedCard(String cardId) {
        String currentPaymentType = PaymentSelection.getCurrentPaymentType();
        return currentPaymentType.equals("card")
                && cardId.equals(selectedCardId);
    }

    public boolean isOtherMode() {
        return otherMode;
    }

    public boolean isCashlessMode() {
        return cashlessMode;
    }

    public boolean isAnyMode() {
        return cardMode || cashlessMode || otherMode;
    }

    public boolean isCardMode() {
        return cardMode;
    }

    public boolean isBonusTouched() {
        return bonusTouched;
    }

    /**
     * Needs an order draft with at least two points whose first and last points have a location.
     */
    public boolean isPaymentChoiceAvailable() {
        OrderManager manager = OrderManager.getInstance();
        OrderDraft orderDraft = manager.getOrderDraft();

        if (orderDraft == null) return false;

        List<AddressBeforeCreating> points = orderDraft.getPoints();
        boolean pointsValid = points != null && points.size() >= 2;
        if (!pointsValid) return false;

        AddressBeforeCreating firstPoint = orderDraft.getFirstPoint();
        boolean firstPointValid = firstPoint != null && firstPoint.hasLocation();
        if (!firstPointValid) return false;

        AddressBeforeCreating lastPoint = orderDraft.getLastPoint();
        return lastPoint != null && lastPoint.hasLocation();
    }

    /**
     * Exact double equality, so 99.999 against 100 gives false.
     */
    public boolean isBonusFullyUsed() {
        return bonusSum == totalSum;
    }

    /**
     * No ts or aps counts as unchanged, leaving modes as they were. A change in total, bonus sum
     * or the cashOnly flag counts; cash and cashless count only together: cash 300 to 200 with
     * cashless 0 to 100 is a change, cash alone is not.
     */
    private boolean isStateChanged(TripSummary ts, AutoPaymentForState aps) {
        boolean stateEmpty = ts == null || aps == null;

        if (stateEmpty) {
            return false;
        }

        boolean sumChanged = totalSum != ts.getSum();
        if (sumChanged) return true;

        boolean cashSumChanged = cashSum != ts.getCashSum();
        boolean cashlessSumChanged = cashlessSum != ts.getCashlessSum();
        if (cashSumChanged && cashlessSumChanged) return true;

        boolean bonusSumChanged = bonusSum != ts.getBonusSum();
        if (bonusSumChanged) return true;

        return cashOnly != ts.isClientUseBonus();
    }

    public double getPaymentLimit() {
        return paymentLimit;
    }

    /**
     * A stored 0 falls back to the field here, whereas getEffectiveBonusSum returns it: stored 0
     * with bonusSum 150 gives 150 here and 0 there.
     */
    public double getPositiveBonusSum() {
        Double storedBonusSum = getStoredBonusSum();

        if (storedBonusSum != null && storedBonusSum > 0) {
            return storedBonusSum;
        }

        return bonusSum;
    }

    public double getEffectiveBonusSum() {
        Double storedBonusSum = getStoredBonusSum();
        return storedBonusSum != null ? storedBonusSum : bonusSum;
    }

    /**
     * Looks up by the current client's id rather than getCurrentCrewId, which uses the order's
     * client id when an order exists.
     */
    public boolean hasBonusForClient() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && bonusOptions.get(currentClient.getClientId()) != null;
    }

    public double getCashAmount() {
        return cashSum;
    }

    public double getCashlessAmount() {
        return cashlessSum;
    }

    /**
     * Часть, оплачиваемая привязанной картой
     */
    public double getPrepaidAmount() {
        return cardSum;
    }

    public double getBonusAmount() {
        return bonusSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getTotalCost() {
        return totalSum;
    }

    public double getCommissionSum() {
        return cardCommission;
    }

    public void setCommission(double commission) {
        setCardCommission(commission);
    }

    /**
     * totalSum is kept; only the parts are zeroed.
     */
    public void resetAmounts() {
        cashSum = 0;
        cashlessSum = 0;
        cardSum = 0;
        bonusSum = 0;
    }

    /**
     * The bill of a finished order: the total, its bonus part and the part already paid without
     * cash; what is left is the cash part.
     */
    public void setAmounts(double total, double bonusSum, double paidSum) {
        this.totalSum = total;
        this.bonusSum = bonusSum;
        this.cashlessSum = paidSum;
        // Total 900, bonus 100 and paid 300 leave cash 500; when bonus and paid exceed the total,
        // cash is 0.
        this.cashSum = Math.max(total - bonusSum - paidSum, 0);
    }

    public boolean hasCashlessPart() {
        return cashlessSum > 0;
    }

    public boolean hasCouponPart() {
        // Same promo test under which getBonusLimit and getBonusUsable add the prepaid sum.
        return hasTerminalCommission() || hasPrepaidPayment();
    }

    /**
     * Оплата делится между безналичным счетом и наличными
     */
    public boolean isSplitPayment() {
        return isCashlessNCash();
    }

    public boolean isCashSelected() {
        return isCashPayment();
    }

    public boolean isCashlessSelected() {
        return isCashlessPayment();
    }

    public boolean isAccountSelected() {
        return isCashlessNCash();
    }

    public boolean isGpaySelected() {
        return isGpayPaymentType();
    }

    public boolean isGooglePaySelected() {
        return isGpayPaymentType();
    }

    public boolean isQrSelected() {
        return isQrPayment();
    }

    public boolean isQrAvailable() {
        // True when the stored type is "qr" or the auto-payment pay system is QR.
        return isQrPayment() || isQrPaySystem();
    }

    public boolean isCardSelected(String cardId) {
        return isSelectedCard(cardId);
    }

    public boolean isSavedCardSelected() {
        return isCardSelectionValid();
    }

    public boolean isBonusUsed() {
        return isUseBonus();
    }

    public String getCardId() {
        return selectedCardId;
    }

    public boolean isPaymentSucceeded() {
        return isAutoPaymentSuccess();
    }

    public boolean isPaymentFailed() {
        return isAutoPaymentFailed();
    }

    public boolean isConfirmationPending() {
        return isAutoPaymentWaitingConfirm();
    }

    /**
     * Автооплата ждет подтверждения клиента (например, 3-DS)
     */
    public boolean isPaymentRequired() {
        return isAutoPaymentWaitingConfirm();
    }

    public boolean isHoldWaiting() {
        return isHoldWaitingConfirm();
    }

    /**
     * Any status other than success or failed counts, "waiting_confirm" included; no status is not
     * pending.
     */
    public boolean isHoldPending() {
        return hasHoldStatus() && !isHoldSuccess() && !isHoldFailed();
    }

    public boolean isCashConfirmed() {
        return PaymentManager.getInstance().isCardSelected();
    }

    public void setPendingTransaction(GpayTransaction transaction) {
        setGpayTransaction(transaction);
    }

    public void setGpayToken(String token) {
        setPaymentCardId(token);
    }

    public BankCard findCardInList(String ownerId, int clientId) {
        return findStoredCard(ownerId, clientId);
    }

    /** The followed order's bid: its price (the bill's sum) as the server last gave it; -1 with no order. */
    public double getAuctionAmount() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getFare() : -1;
    }

    /**
     * Заказ оплачивается с безналичного счета, а выбран другой способ
     */
    public boolean isCashlessRequired() {
        // isCashlessPayment may first turn "cashless" into "cash", so with cashless payment
        // disabled this is true whenever the client uses cashless.
        return clientUseCashless && !isCashlessPayment();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isReady() {
        // TextUtils.isEmpty covers both null and an empty type.
        return !TextUtils.isEmpty(PaymentSelection.getCurrentPaymentType());
    }

    public boolean isAllowed() {
        return !cashOnly;
    }

    public boolean isPreferred() {
        return isUseBonus();
    }

    public boolean hasCard() {
        return findSelectedCard() != null;
    }

    public boolean isFixed() {
        return locked;
    }

    public boolean isDefaultCard() {
        // True only for a non-null card id equal to PaymentSelection's default.
        return selectedCardId != null && selectedCardId.equals(PaymentSelection.getSelectedCardIdDefault());
    }

    public boolean hasSelectedPayment() {
        return isReady();
    }

    public void selectCash() {
        setCashPayment();
    }

    public void selectCashless() {
        setCashlessPayment();
    }

    /**
     * Оплата по договору организации: списание с безналичного счета клиента
     */
    public void selectContract() {
        setCashlessPayment();
        setCashlessMode();
    }

    public void setUseBonuses(boolean useBonus) {
        setUseBonus(useBonus);
    }

    public void setBonusAmount(double amount) {
        applyBonusSum(amount);
    }

    /**
     * Recomputes the parts from the current total, bonus sum and stored type.
     */
    public void refresh() {
        applyPaymentType();
    }

    /**
     * Часть заказа приходится на карту, а сохраненная карта не выбрана
     */
    public boolean isCardSavingRequired() {
        return cardSum > 0 && findSelectedCard() == null;
    }

    /**
     * Автооплата или холдирование по карте ждут подтверждения клиента
     */
    public boolean isConfirmationRequired() {
        return isAutoPaymentWaitingConfirm() || isHoldWaitingConfirm();
    }

    /**
     * Сумма заказа, списываемая с безналичного счета
     */
    public double getMinPayment() {
        return cashlessSum;
    }

    public boolean isBonusAvailable() {
        // Includes promo parts, so it can be true with a zero bonus balance while a promo applies.
        return getMaxSum() > 0;
    }

    /**
     * Наименьшая сумма к оплате деньгами: стоимость за вычетом доступных бонусов и промокода
     */
    public double getMinCost() {
        // Total 800 with a bonus limit of 300 gives 500.
        return getRemainingSum(totalSum);
    }

    /**
     * Цена аукциона, предложенная сейчас для выбранного типа экипажа
     */
    public double getCurrentPrice() {
        return getAuctionAmount();
    }
}
