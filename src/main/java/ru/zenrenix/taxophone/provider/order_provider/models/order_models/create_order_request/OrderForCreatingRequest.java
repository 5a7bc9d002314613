/*
 * Builds the JSON body for creating an order from an OrderDraft and app singletons. The
 * constructor fills the time, addresses, service key, flight number, client id, preliminary cost
 * and passenger zone. The payment, crew, partner, promo and auction fields start empty and are set
 * afterwards through the setters. Gson maps each field to its SerializedName key, and @Keep keeps
 * the class and its nested type under code shrinking.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import order.OrderManager;

import java.util.ArrayList;
import java.util.List;

import app.time.TimeManager;

import app.address2.AddressBeforeCreating;
import app.address2.AddressItem;

import app.events.VirtualServiceManager;

import app.order3.OrderDraft;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

@Keep
public class OrderForCreatingRequest {

    /**
     * Filled only by the constructor, in point order; a draft with no non-null points gives an
     * empty list.
     */
    @SerializedName(value = "addresses")
    private List<AddressItem> addresses = new ArrayList<>();

    /**
     * The boxed fields (auction cost, bonus sum and the auction flag) stay null until their
     * setters run, while primitive fields always hold a value, 0 or false by default.
     */
    @SerializedName(value = "auction_cost")
    private Double auctionCost;

    @SerializedName(value = "auto_payment")
    private AutoPaymentForCreating autoPayment;

    @SerializedName(value = "bonus_sum")
    private Double bonusSum;

    @SerializedName(value = "cashless")
    private boolean cashless;

    @SerializedName(value = "client_use_bank_card")
    private boolean clientUseBankCard;

    @SerializedName(value = "client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName(value = "crew_group")
    private int crewGroup;

    @SerializedName(value = "crew_id")
    private int crewId;

    @SerializedName(value = "partner_id")
    private String partnerId;

    @SerializedName(value = "partner_internal_code")
    private String partnerInternalCode;

    @SerializedName(value = "phone_to_dial")
    private String phoneToDial;

    @SerializedName(value = "promo_code")
    private String promoCode;

    @SerializedName(value = "referral_code")
    private String referralCode;

    @SerializedName(value = "source_time")
    private String sourceTime;

    @SerializedName(value = "source_time_is_now")
    private boolean sourceTimeIsNow;

    @SerializedName(value = "comment")
    private String comment;

    @SerializedName(value = "is_auction")
    private Boolean auction;

    @SerializedName(value = "vtm_key")
    private String vtmKey;

    @SerializedName(value = "flight_number")
    private String flightNumber;

    /**
     * 0 when no current client is known at construction.
     */
    @SerializedName(value = "client_id")
    private int clientId;

    @SerializedName(value = "passenger")
    private String passenger;

    //предварительная стоимость заказа
    @SerializedName(value = "preliminary_cost")
    private double preliminaryCost;

    /**
     * Sent as true unless setNeedCustomValidate(false) is called.
     */
    @SerializedName(value = "need_custom_validate")
    private boolean needCustomValidate = true;

    /**
     * Auto-payment details fixed at construction, with no setters. The constants are the pay
     * system names this code offers for the paySystem argument.
     */
    @Keep
    public static class AutoPaymentForCreating {

        public static final String CARD = "card",
                                    QR = "qr",
                                    SBER_PAY = "sber_pay",
                                    GPAY = "gpay";

        @SerializedName(value = "card_id")
        private final String CARD_ID;

        @SerializedName(value = "currency")
        private final String CURRENCY;

        @SerializedName(value = "pay_system")
        private final String PAY_SYSTEM;

        public AutoPaymentForCreating(String cardId, String currency, String paySystem) {
            CARD_ID = cardId;
            CURRENCY = currency;
            PAY_SYSTEM = paySystem;
        }


    }

    /**
     * The draft's point objects are changed in place. Every point has its display title cleared,
     * and every point after the first non-null one also loses its entrance, apartment and comment.
     */
    public OrderForCreatingRequest(OrderDraft draft) {
        sourceTime = getCorrectedDateTimeForPreOrder(draft);
        // Whether the order is "now" is the pre-order switch's draft.isNowOrder(), separately from
        // the computed source time.
        sourceTimeIsNow = draft.isNowOrder();

        comment = draft.getComment();


        // i counts only the points that were added, so null points do not shift which point keeps
        // its entrance and apartment details.
        int i = 0;
        for (AddressBeforeCreating beforeCreating : draft.getPoints()) {
            if (beforeCreating != null) {
                beforeCreating.setDisplayTitle(null);
                if (i > 0) {
                    beforeCreating.setEntranceNumber(null);
                    beforeCreating.setApartmentNumber(null);
                    beforeCreating.setComment(null);
                }
                // A run of two or more asterisks collapses to one, e.g. "A**5***" becomes "A*5*".
                // The same collapse is then applied to the AddressItem's own address text.
                if (beforeCreating.getTmAddress() != null && beforeCreating.getTmAddress().contains("**")) {
                    beforeCreating.setTmAddress(beforeCreating.getTmAddress().replaceAll("\\*{2,}", "*"));
                }
                AddressItem addressItem = new AddressItem(beforeCreating, true);
                if (addressItem.getAddress() != null && addressItem.getAddress().contains("**")) {
                    addressItem.setAddress(addressItem.getAddress().replaceAll("\\*{2,}", "*"));
                }
                addresses.add(addressItem);
                i++;
            }
        }

        // Taken from the selected virtual service at construction time; it is the same name that
        // the state request sends.
        String serviceKey = VirtualServiceManager.getInstance().getSelectedServiceName();
        vtmKey = serviceKey;

        flightNumber = draft.getFlightNumber();

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        clientId = clientInfo != null ? clientInfo.getClientId() : 0;


        OrderManager orderManager = OrderManager.getInstance();
        // Without preliminary info the cost stays 0.0.
        OrderPreliminaryInfo preliminaryInfo = orderManager.getPreliminaryInfoValue();
        if (preliminaryInfo != null) {
            preliminaryCost = preliminaryInfo.getCurrentCost().getCost();
        }

        // passenger is set only from a non-empty zone name and otherwise stays null.
        if (draft.getZoneName() != null && !draft.getZoneName().isEmpty()) {
            passenger = draft.getZoneName();
        }
    }

    private String getCorrectedDateTimeForPreOrder(OrderDraft draft) {
        return TimeManager.getInstance().getOrderTimeText(draft, true);
    }

    public List<AddressItem> getAddresses() {
        return addresses;
    }

    public AutoPaymentForCreating getAutoPayment() {
        return autoPayment;
    }

    public int getClientId() {
        return clientId;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public int getCrewId() {
        return crewId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerInternalCode() {
        return partnerInternalCode;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public double getPreliminaryCost() {
        return preliminaryCost;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    public void setAuction(Boolean auction) {
        this.auction = auction;
    }

    public void setAuctionCost(Double auctionCost) {
        this.auctionCost = auctionCost;
    }

    public void setAutoPayment(AutoPaymentForCreating autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setBonusSum(Double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
