/*
 * Builds the JSON bodies for the order server calls and sends them through ApiClient: creating an
 * order, building preorder updates, cancelling, deleting, notifying or connecting to a driver, and
 * reading routes, agreements and frame URLs. Most inputs are read at call time from app-wide
 * singletons such as OrderManager, PaymentManager, CrewManager and RequirementsManager, so results
 * depend on what those hold when a method runs. Order creation passes an OrderForCreatingRequest
 * through a chain of apply steps, serializes it with Gson and appends requirement values.
 * Requirement arrays are shaped per value type by buildRequirementsJsonArray. Every network call
 * needs a non-empty access token and treats response code 0 as success.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import order.OrderManager;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.order.payment.PaymentManager;
import app.order3.Order;
import app.order3.Order2;
import app.order3.OrderDraft;
import app.order4.RequirementState;
import app.requirements.RequirementsManager;
import app.address2.AddressBeforeCreating;
import app.promo.PromoManager;
import app.promo2.PromoRepository;
import app.crew.CrewManager;
import app.events.VirtualServiceManager;
import utils.DateUtils;
import app.util.MathUtils;
import app.wiring.ApiClient;
import app.rx.schedulers.DebugLogger;
import address.model.SuggestedAddress;
import auth.AuthManager;
import prefs.PrefsStore;
import catalog.Option;
import clientinfo.ClientInfoRepository;
import app.analytics.Analytics;
import features.AddressFeatureFlags;
import app.order5.DeletableOrder;
import metrics.ReferralCode;
import order_map.GeoPosition;
import orders.OrderCancelException;
import promocode.CredentialsHolder;
import promocode.SessionHolder;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.PlaceholderCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsSnapshot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleRequest;

/**
 * Keeps no fields of its own. Static members work on requirement lists and arrays, so callers can
 * use them without an instance. Instance members build the request bodies and make the network
 * calls.
 */
public class OrderRemoteApi {

    /**
     * Appends to orderUpdateRequest, under json_property, an array with one entry per requirement
     * selected on the pending order; each entry carries a NULL_VALUE marker instead of a value.
     * The element must be a JSON object: it is cast, and any other element type throws
     * ClassCastException. The same object is changed in place and returned. Null comes back only
     * for a null input; when no array can be built, the object is returned without the property.
     * buildPreorderJson falls back to this when it has no requirement list.
     */
    public static JsonObject addRequirements(JsonElement orderUpdateRequest, String json_property) {
        JsonObject result = null;

        if (orderUpdateRequest != null) {
            result = (JsonObject) orderUpdateRequest;
            JsonArray currentRequirementsValues = buildCurrentRequirementsArray();
            if (currentRequirementsValues != null) {
                // JsonObject.add replaces any member already stored under the same name, so an
                // earlier value of json_property is overwritten.
                result.add(json_property, currentRequirementsValues);
            }
        }

        return result;
    }

    /**
     * Intersects the pending order's requirement states with the catalog in the
     * RequirementsManager snapshot. Each match is written as its id plus a NULL_VALUE marker in
     * the field its value type uses. Each stage returns null as soon as its input is missing or
     * empty: no snapshot, no catalog entries, no pending order, no states on the order, no
     * matches, or no entry with a usable value type. Returning null rather than an empty array
     * lets addRequirements leave the property out.
     */
    private static JsonArray buildCurrentRequirementsArray() {
        RequirementsSnapshot requirementsSnapshot = RequirementsManager.getInstance().getRequirementsState();
        if (requirementsSnapshot == null) {
            return null;
        }

        List<Requirement> requirements = requirementsSnapshot.getRequirements();
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        Order2 pendingOrder = OrderManager.getInstance().getPendingOrder();
        if (pendingOrder == null) {
            return null;
        }

        List<RequirementState> orderRequirements = pendingOrder.getRequirements();
        if (orderRequirements == null || orderRequirements.isEmpty()) {
            return null;
        }

        List<Requirement> selectedRequirements = new ArrayList<>();
        // For each order state the first matching catalog entry wins and the inner loop breaks, so
        // one state adds at most one entry, while two states matching the same entry add it twice.
        // Example: with states A and B where only A matches catalog entry X, the list holds one
        // new Requirement built from X.
        for (RequirementState currentRequirement : orderRequirements) {
            for (Requirement allRequirement : requirements) {
                if (currentRequirement.matches(allRequirement)) {
                    selectedRequirements.add(new Requirement(allRequirement));
                    break;
                }
            }
        }

        if (selectedRequirements.isEmpty()) {
            return null;
        }

        JsonArray requirementsArray = new JsonArray();
        for (Requirement requirement : selectedRequirements) {
            Requirement.Value requirementValue = requirement.getValue();
            // Entries whose value or value type is null are skipped without ending the loop, so
            // the remaining requirements are still written.
            if (requirementValue == null || requirementValue.getValueType() == null) {
                continue;
            }

            JsonObject requirementItem = new JsonObject();
            requirementItem.addProperty("id", requirement.getRequirementId());

            // NUM, NUM_LIST and ENUM go to num_value, BOOL to bool_value and STR to str_value. Any
            // other type, such as DATE or DATE_TIME, reaches the default branch; its continue
            // moves to the next requirement, so no entry is added for that requirement.
            switch (requirementValue.getValueType()) {
                case NUM:
                case NUM_LIST:
                case ENUM:
                    requirementItem.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                case BOOL:
                    requirementItem.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                case STR:
                    requirementItem.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                    break;
                default:
                    continue;
            }

            requirementsArray.add(requirementItem);
        }

        // An array with no entries is reported as null, matching the early returns above.
        return requirementsArray.size() > 0 ? requirementsArray : null;
    }

    /**
     * True when OrderManager reports the route as not allowed, or when pre-ordering is in
     * progress. buildPreorderJson uses it both to choose the Order2 constructor and to decide how
     * nulls are serialized.
     */
    private boolean isAuctionAllowed() {
        return !OrderManager.getInstance().isRouteAllowed()
                || OrderManager.getInstance().isPreOrdering();
    }

    /**
     * True only when there is a current order whose state is one of Order.movingStates().
     * buildPreorderJson names this result forLater, and when it holds, it sends the serialized
     * order without any requirements.
     */
    private boolean isOrderCancelable() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder != null && Order.movingStates().contains(currentOrder.getState());
    }

    /**
     * Produces the cancel body: order_id, cancel_order_penalty_sum set to bonus, and at most one
     * reason field taken from the Option returned by order.getTariff(). A positive option number
     * becomes order_cancel_reason_id and the description is ignored. Otherwise, a non-empty
     * description becomes client_comment, and with neither no reason is sent. Example: number 4
     * with description "late" sends order_cancel_reason_id 4 only, while number 0 with "late"
     * sends client_comment "late". order must be non-null, since only JsonSyntaxException is
     * caught.
     */
    private JsonObject buildCancelOrderJson(Order order, double bonus) {

        JsonObject jsonOrderId = null;
        try {
            jsonOrderId = new JsonObject();
            Option orderCancelReason = order.getTariff();
            jsonOrderId.addProperty("order_id", order.getId());
            jsonOrderId.addProperty("cancel_order_penalty_sum", bonus);

            if (orderCancelReason != null) {

                if (orderCancelReason.getNumber() > 0) {
                    jsonOrderId.addProperty("order_cancel_reason_id", orderCancelReason.getNumber());
                } else if (!TextUtils.isEmpty(orderCancelReason.getDescription())) {
                    jsonOrderId.addProperty("client_comment", orderCancelReason.getDescription());
                }
            }

        } catch (JsonSyntaxException e) {
            DebugLogger.getInstance().logException(e);
            // A null result makes both cancel methods log missing parameters and throw
            // IOException.
            jsonOrderId = null;
        }

        return jsonOrderId;

    }

    /**
     * Wraps orderId as an order_id member without checking its range. connectToDriver checks the
     * id itself before calling this; notifyDriver does not.
     */
    private JsonObject buildOrderIdJson(long orderId) {

        JsonObject jsonOrderId = null;
        try {
            jsonOrderId = new JsonObject();
            jsonOrderId.addProperty("order_id", orderId);
        } catch (JsonSyntaxException e) {
            DebugLogger.getInstance().logException(e);
            jsonOrderId = null;
        }

        return jsonOrderId;

    }

    /**
     * Produces the create-order body, or null when the serialized request cannot be parsed back;
     * in that case createOrder throws IllegalStateException. ensureMapPoint runs first, before the
     * request object is constructed from the draft.
     */
    private JsonObject buildCreateOrderJson(OrderDraft orderDraft) {
        ensureMapPoint(orderDraft);
        // The nested calls run innermost first. The request is built from the draft, then passes
        // through applyReferralAndPromo, applyCrew, applyPhoneToDial, applyPayment, applyBonus,
        // applyCustomValidation and finally applyAuction. Each step changes and returns the same
        // request object. applyBonus reads the preliminary cost already held by the request when
        // it caps the bonus.
        OrderForCreatingRequest orderForCreatingRequest = applyAuction(
                applyCustomValidation(
                    applyBonus(
                        applyPayment(
                            applyPhoneToDial(
                                applyCrew(
                                    orderDraft,
                                    applyReferralAndPromo(
                                            new OrderForCreatingRequest(orderDraft)
                                    )
                                )
                            )
                        )
                    )
                )
        );

        // A plain Gson instance writes every non-transient, non-static field and leaves null
        // fields out. The string is then parsed back into a tree so the requirement array can be
        // added as a member.
        String createOrderRequest = new Gson().toJson(orderForCreatingRequest);

        JsonObject jsonOrderId = null;
        try {
            JsonElement jsonOrderElement = JsonParser.parseString(createOrderRequest);
            if (jsonOrderElement != null) {
                // Requirements come from the current crew type's filtered list. With no current
                // states and both flags false, each entry carries its current value: a NUM entry
                // with decimal 0 and number 2 sends num_value 2, and a BOOL entry sends its
                // boolean even when false. The array goes under "attribute_values".
                List<Requirement> requirementList = getRequirementsForCrew();
                jsonOrderId = OrderRemoteApi.addRequirementsToJson(
                        jsonOrderElement, requirementList, "attribute_values", null, false, false);
            }

        } catch (JsonParseException e) {
            // A parse failure is logged and null is returned.
            DebugLogger.getInstance().logException(e);
        }

        return jsonOrderId;

    }

    /**
     * Builds the same order_id body as buildOrderIdJson, with the id read from the order. A null
     * order throws NullPointerException, since that exception is outside the caught type.
     */
    private JsonObject buildOrderIdJsonFromOrder(Order order) {

        JsonObject jsonOrderId = null;
        try {
            jsonOrderId = new JsonObject();
            jsonOrderId.addProperty("order_id", order.getId());
        } catch (JsonSyntaxException e) {
            DebugLogger.getInstance().logException(e);
            jsonOrderId = null;
        }

        return jsonOrderId;

    }

    /**
     * Logs the "on_bonus_active_main" event with an empty bundle, plus a support-opened event.
     * applyBonus calls it only when the payments bonus flag is off.
     */
    private void notifyBonusActiveMain() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logCustomEvent("on_bonus_active_main", bundle);
        Analytics.getInstance().logSupportOpened();
    }

    /**
     * Logs "on_bonus_active_payments" with an empty bundle, plus a profile-edited event.
     * applyBonus prefers this one when both bonus flags are set.
     */
    private void notifyBonusActivePayments(){
        Bundle bundle = new Bundle();
        Analytics.getInstance().logCustomEvent("on_bonus_active_payments", bundle);
        Analytics.getInstance().logProfileEdited();
    }

    /**
     * Called by cancelOrderWithPenalty only after a successful cancel with a positive penalty sum.
     */
    private void notifyPenaltyOrderCancel() {
        Bundle bundle = new Bundle();
        Analytics.getInstance().logCustomEvent("on_penalty_order_cancel", bundle);
    }

    /**
     * When the draft has no points, sets OrderManager's destination stop to an address built from
     * an empty suggestion tagged "map". A draft with at least one point, or a null draft, is left
     * alone.
     */
    private void ensureMapPoint(OrderDraft orderDraft) {
        if (orderDraft == null) {
            return;
        }

        List<AddressBeforeCreating> orderPoints = orderDraft.getPoints();
        if (orderPoints == null || orderPoints.size() == 0) {
            SuggestedAddress suggestedAddress = new SuggestedAddress("");
            AddressBeforeCreating mapAddress = new AddressBeforeCreating(suggestedAddress, "map");
            OrderManager.getInstance().setDestinationStop(mapAddress);
        }
    }

    /**
     * Sets the auction fields along one of two paths, checked in order. With a secure card enabled
     * and a positive payment distance, the auction cost is that distance, whatever the crew.
     * Otherwise crew ordering must be allowed, and both the current crew type and the current
     * client must use auction orders; the cost is then the preliminary cost found for that crew
     * type. If neither path applies, the auction fields are left as built. Example: secure card on
     * and payment distance 350 set auction true and cost 350.
     */
    private OrderForCreatingRequest applyAuction(OrderForCreatingRequest request) {
        OrderManager orderProvider = OrderManager.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        double activationOrderSum = PaymentManager.getInstance().getPaymentDistance();

        if (paymentManager.isSecureCardEnabled() && activationOrderSum > 0) {
            request.setAuction(true);
            request.setAuctionCost(activationOrderSum);
        } else if (orderProvider.isCrewAllowed()
                && crewType != null
                && crewType.isUseAuctionOrders()
                && clientInfo != null
                && clientInfo.isUseAuctionOrders()) {
            OrderPreliminaryInfo orderPreliminaryInfoValue
                    = orderProvider.getPreliminaryInfoValue();
            // Only the preliminary info is a new condition here. findCost must return an entry for
            // the crew type, because its result is dereferenced directly.
            if (orderPreliminaryInfoValue != null
                    && clientInfo.isUseAuctionOrders()
                    && crewType.isUseAuctionOrders()) {
                double proposeCost = orderPreliminaryInfoValue.findCost(crewType).getCost();
                request.setAuction(true);
                request.setAuctionCost(proposeCost);
            }
        }

        return request;
    }

    /**
     * Adds the client's bonus when bonus use is switched on. An effective bonus of 0 only sets the
     * client-use-bonus flag. A positive bonus sets bonusSum to the smaller of the bonus and a cap;
     * a negative one sets nothing. The cap is the payment distance when a secure card is enabled,
     * or when payment is available and the distance is positive; otherwise it is the request's
     * preliminary cost. Example: bonus 500, secure card on, distance 320 gives 320. With the
     * secure card off, payment unavailable and preliminary cost 450, it gives 450.
     */
    private OrderForCreatingRequest applyBonus(OrderForCreatingRequest createOrderJson) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        double bonusForClient = paymentOptions.getEffectiveBonusSum();

        if (paymentOptions.isUseBonus()) {
            if (paymentOptions.getEffectiveBonusSum() == 0) {
                createOrderJson.setClientUseBonus(true);
            } else if (paymentOptions.getEffectiveBonusSum() > 0) {
                double activationOrderSum = PaymentManager.getInstance().getPaymentDistance();
                boolean isSecureCardEnabled = PaymentManager.getInstance().isSecureCardEnabled();
                boolean isPaymentAvailable = OrderManager.getInstance().isPaymentAvailable();
                double maxBonusSum;
                // With a secure card enabled, the cap is the distance even when the distance is 0,
                // which sends a bonus sum of 0.
                if (isSecureCardEnabled
                        || (isPaymentAvailable && activationOrderSum > 0)) {
                    maxBonusSum = activationOrderSum;
                } else {
                    maxBonusSum = createOrderJson.getPreliminaryCost();
                }
                createOrderJson.setBonusSum(Math.min(bonusForClient, maxBonusSum));
            }

            // At most one analytics event is logged: the payments variant wins over the main one,
            // and neither is logged when bonus use is off.
            if(PaymentManager.getInstance().isBonusActivePayments()){
                notifyBonusActivePayments();
            } else if (PaymentManager.getInstance().isBonusActiveMain()) {
                notifyBonusActiveMain();
            }
        }

        return createOrderJson;
    }

    /**
     * Picks the crew group and crew id. A placeholder current type is first swapped for
     * CrewManager's preferred crew. If the result is still a placeholder and every entry of the
     * sorted type list is null, hidden or isJaldaTo, pickCrew chooses from that list instead. The
     * crew group is the chosen type's id when a type exists. The crew id is 0 for a draft pending
     * confirmation, otherwise the payment type's crew id; it is left unset when the draft has no
     * payment type. orderDraft must be non-null.
     */
    private OrderForCreatingRequest applyCrew(OrderDraft orderDraft, OrderForCreatingRequest createOrderJson) {
        CrewType typeForOrder = CrewManager.getInstance().getCurrentCrewType();

        if (typeForOrder instanceof PlaceholderCrewType) {
            typeForOrder = CrewManager.getInstance().findPreferredCrew(typeForOrder);
        }
        List<CrewType> availableList = CrewManager.getInstance().getSortedTypes();
        if (availableList != null && !availableList.isEmpty()
                && typeForOrder instanceof PlaceholderCrewType) {
            // Example: types [A hidden, B isJaldaTo] leave allHidden true, so pickCrew runs. A
            // single entry that is neither hidden nor isJaldaTo keeps the placeholder.
            boolean allHidden = true;
            for (CrewType crewType : availableList) {
                if (crewType != null
                        && !crewType.isHide()
                        && !crewType.isJaldaTo()) {
                    allHidden = false;
                    break;
                }
            }
            if (allHidden) {
                typeForOrder = CrewManager.getInstance().pickCrew(availableList);
            }
        }
        if (typeForOrder != null) {
            createOrderJson.setCrewGroup(typeForOrder.getTypeId());
        }

        if (orderDraft.isPendingConfirm()) {
            createOrderJson.setCrewId(0);
        } else {
            if (orderDraft.getPaymentType() != null) {
                createOrderJson.setCrewId(orderDraft.getPaymentType().getCrewId());
            }
        }

        return createOrderJson;
    }

    /**
     * Fills the payment part of the request. The cashless flag is copied directly.
     * clientUseBankCard is true when any of four modes holds: card payment with a known selected
     * card, the gpay type with isSberBankEnabled, QR payment with cashless allowed, or the mode
     * named sberPay. An auto payment is then taken from the first matching branch; when none
     * matches, no auto payment is set.
     */
    private OrderForCreatingRequest applyPayment(OrderForCreatingRequest createOrderJson) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean cashless = paymentManager.getPaymentOptions().isCashlessPayment();
        String selectedCardId = paymentManager.getPaymentOptions().getSelectedCardId();

        createOrderJson.setCashless(cashless);

        // The selected card must also appear in loadPaymentMethods for the current client; an id
        // missing from that list makes cardPayment false.
        boolean cardPayment = paymentManager.getPaymentOptions().isCardPayment()
                && !TextUtils.isEmpty(selectedCardId)
                && isCardInList(selectedCardId, loadPaymentMethods());

        boolean gPay = paymentManager.getPaymentOptions().isGpayPaymentType()
                && paymentManager.isSberBankEnabled();

        boolean isQrPayment = paymentManager.getPaymentOptions().isQrPayment()
                && paymentManager.isCashlessAllowed();


        // The flag named sberPay is built from isCardSelectionValid and isGpayActive.
        boolean sberPay = paymentManager.getPaymentOptions().isCardSelectionValid()
                && paymentManager.isGpayActive();

        createOrderJson.setClientUseBankCard(cardPayment || gPay || isQrPayment || sberPay);

        OrderForCreatingRequest.AutoPaymentForCreating autoPaymentForCreating = null;

        // Branch order decides the type string. "sber_pay" is tried first and also needs
        // cardPayment; its card id is sent as null when cashless is not enabled.
        if (sberPay && !TextUtils.isEmpty(selectedCardId) && cardPayment) {

            String cardId = selectedCardId;
            if (!paymentManager.isCashlessEnabled()) {
                cardId = null;
            }

            autoPaymentForCreating = new OrderForCreatingRequest.AutoPaymentForCreating(
                    cardId,
                    paymentManager.getPaymentGatewayKey(),
                    "sber_pay"
            );
        } else if (cardPayment && !sberPay && !isQrPayment && !gPay && paymentManager.isRideSmsPaid() && !TextUtils.isEmpty(selectedCardId)) {
            String card = selectedCardId;
            autoPaymentForCreating = new OrderForCreatingRequest.AutoPaymentForCreating(
                    card,
                    paymentManager.getPaymentGatewayKey(),
                    "card"
            );
        } else if (paymentManager.isGpayOnly() && gPay) {
            // For "gpay" the token sent is the card id of the stored transaction. Without a
            // transaction or its card id, no auto payment is set, and the "qr" branch is not tried
            // because this branch was already taken.
            GpayTransaction gpayTransaction = paymentManager.getPaymentOptions().getGpayTransaction();
            if (gpayTransaction != null && !TextUtils.isEmpty(gpayTransaction.getCardId())) {
                String token = gpayTransaction.getCardId();
                autoPaymentForCreating = new OrderForCreatingRequest.AutoPaymentForCreating(
                        token,
                        paymentManager.getPaymentGatewayKey(),
                        "gpay"
                );
            }
        } else if (isQrPayment) {
            // "qr" carries no card id, only the gateway key.
            autoPaymentForCreating = new OrderForCreatingRequest.AutoPaymentForCreating(
                    null,
                    paymentManager.getPaymentGatewayKey(),
                    "qr"
            );
        }

        if (autoPaymentForCreating != null) {
            createOrderJson.setAutoPayment(autoPaymentForCreating);
        }

        return createOrderJson;
    }

    /**
     * A friend's phone is set only when it is non-empty and AuthManager reports it as a known
     * phone; otherwise the request keeps whatever phone it already had.
     */
    private OrderForCreatingRequest applyPhoneToDial(OrderForCreatingRequest createOrderJson) {
        String phoneToDial = OrderManager.getInstance().getFriendPhone();

        if (!TextUtils.isEmpty(phoneToDial)
                && AuthManager.getInstance().isKnownPhone(phoneToDial)) {
            createOrderJson.setPhoneToDial(phoneToDial);
        }

        return createOrderJson;
    }

    /**
     * The referral code falls back in order: the saved promo token, then the user id, then the
     * profile's code. It is set even when all three are null or empty.
     */
    private OrderForCreatingRequest applyReferralAndPromo(OrderForCreatingRequest createOrderJson) {
        String referral = PromoManager.getInstance().getSavedToken();
        if (referral == null || referral.isEmpty()) {
            referral = AuthManager.getInstance().getUserId();
        }
        if (referral == null || referral.isEmpty()) {
            ReferralCode referralCode = AuthManager.getInstance().getProfile();
            if (referralCode != null) {
                referral = referralCode.getCode();
            }
        }

        createOrderJson.setReferralCode(referral);

        String promoCode = PromoManager.getInstance().getSelectedCode();
        if (promoCode != null && !promoCode.isEmpty()) {
            createOrderJson.setPromoCode(promoCode);
        }
        // When the phone is verified, the partner fields come from the promo state. When deep
        // links are enabled, the later block overwrites them with the session's token and phone,
        // so the deep-link values win if both flags are on. Each holder must be non-null when its
        // flag is set.
        if (PromoManager.getInstance().isPhoneVerified()) {
            CredentialsHolder promoState = PromoManager.getInstance().getPromoState();
            createOrderJson.setPartnerId(promoState.getLogin());
            createOrderJson.setPartnerInternalCode(promoState.getPassword());
        }
        if (PromoManager.getInstance().isDeepLinkEnabled()) {
            SessionHolder session = PromoManager.getInstance().getPromoSettings();
            createOrderJson.setPartnerId(session.getToken());
            createOrderJson.setPartnerInternalCode(session.getPhone());
        }

        return createOrderJson;
    }

    /**
     * Reads the draft held by OrderManager, not the one passed to buildCreateOrderJson, and copies
     * its isShowPrices flag into needCustomValidate. With no draft, the flag is left as built.
     */
    private OrderForCreatingRequest applyCustomValidation(OrderForCreatingRequest createOrderJson) {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            createOrderJson.setNeedCustomValidate(orderDraft.isShowPrices());
        }

        return createOrderJson;
    }

    /**
     * Decides whether the preorder body keeps its requirements. It returns false for a null order
     * or an empty list, and true when the order has no positive crew group. Otherwise it returns
     * true only if some requirement lists that group. Example: crew group 4 with requirement
     * groups [2, 4] gives true, while groups [2] everywhere give false. Group lists must not
     * contain null, because each element is unboxed for the comparison.
     */
    private boolean hasMatchingRequirement(Order2 order, List<Requirement> requirementList) {
        boolean result = false;

        if (requirementList != null && !requirementList.isEmpty() && order != null) {

            int crewGroup = order.getCrewGroup() != null ? order.getCrewGroup() : -1;

            if (crewGroup > 0) {
                for (Requirement requirement : requirementList) {
                    if (requirement == null) {
                        continue;
                    }

                    List<Integer> requirementCrewGroups = requirement.getCrewGroups();
                    if (requirementCrewGroups == null || requirementCrewGroups.isEmpty()) {
                        continue;
                    }

                    for (Integer group : requirementCrewGroups) {
                        if (group == crewGroup) {
                            result = true;
                            break;
                        }
                    }

                    if (result) {
                        break;
                    }
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * The parts are joined with no separator: city "1" with service "23" and city "12" with
     * service "3" both give "current_acceleration123".
     */
    private String buildAccelerationKey(String cityId, String serviceId) {
        return "current_acceleration" + cityId + serviceId;
    }

    /**
     * Returns the current client's cards. An individual with an employee name gets the cards for
     * the payment gate owner id; other clients get the general card list. With no current client,
     * the result is an empty list.
     */
    private List<BankCard> loadPaymentMethods() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        List<BankCard> bankCardList;
        if (currentClient != null) {
            if (currentClient.isIndividualWithEmployeeName()) {
                String ownerId = currentClient.getPaymentGateOwnerId();
                bankCardList = PaymentManager.getInstance().getCardsForOrder(ownerId);
            } else {
                bankCardList = PaymentManager.getInstance().getCardsList();
            }
        } else {
            bankCardList = new ArrayList<>();
        }

        return bankCardList;
    }

    /**
     * Returns RequirementsManager's filtered list for the current crew type with both flags false.
     * The type may be null and is passed on unchanged.
     */
    public static List<Requirement> getRequirementsForCrew() {
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();

        return RequirementsManager.getInstance().getFilteredRequirements(crewType, false, false);
    }

    /**
     * Rebuilds the order's requirements as catalog copies holding the order's values. It merges
     * the order's states with its added and removed deltas. It looks each state up in a catalog
     * made of the sorted copies plus the fetched requirements for the order's crew type, and sets
     * the copy's current value from the state. Returns null for a null order or when no states
     * remain; an empty list is possible when nothing matches.
     */
    public static List<Requirement> collectOrderRequirements(Order2 order) {
        List<Requirement> result = null;

        if (order != null) {
            CrewType crewType = order.getCrewType();
            List<RequirementState> requirementStates = order.getRequirements();
            List<RequirementState> addedRequirements = order.getAddedRequirements();
            List<RequirementState> removedRequirements = order.getRemovedRequirements();

            // When both the states and the added delta exist, values from each added entry are
            // written onto the states with the same id. This changes the RequirementState objects
            // the order returned.
            if (requirementStates != null
                    && !requirementStates.isEmpty()
                    && addedRequirements != null && !addedRequirements.isEmpty()) {
                for (RequirementState currentRequirement : requirementStates) {
                    for (RequirementState addedRequirement : addedRequirements) {
                        if (currentRequirement.getRequirementId() == addedRequirement.getRequirementId()) {
                            currentRequirement.setBoolValue(addedRequirement.getBoolValue());
                            currentRequirement.setNumValue(addedRequirement.getNumValue());
                            currentRequirement.setStrValue(addedRequirement.getStrValue());
                        }
                    }
                }
            }

            // addAll extends the list returned by getSortedCopies; when that list is null, the
            // fetched list is used directly.
            List<Requirement> sortedRequirements = RequirementsManager.getInstance().getSortedCopies(crewType);
            List<Requirement> requirements = RequirementsManager.getInstance().fetchRequirements(crewType);

            if (sortedRequirements != null) {
                if (requirements != null && !requirements.isEmpty()) {
                    sortedRequirements.addAll(requirements);
                }
            } else if (requirements != null && !requirements.isEmpty()) {
                sortedRequirements = requirements;
            }

            result = new ArrayList<>();

            // если requirementStates == null и есть хотя бы одна дельта,
            // создаем список requirementStates, и заполняем его элементами
            // списков дельты.
            if (requirementStates == null
                    && ((addedRequirements != null && !addedRequirements.isEmpty()) || (removedRequirements != null && !removedRequirements.isEmpty()))) {
                // A new list is created only when there is a delta to apply. With null states and
                // no deltas, the method ends with null below.
                requirementStates = new ArrayList<>();
            }

            // заполняем requirementStates элементами addedRequirements, если их нет.
            if (addedRequirements != null && !addedRequirements.isEmpty()) {
                for (RequirementState requirementState : addedRequirements) {
                    // contains and remove rely on RequirementState equality, so an added entry
                    // equal to an existing state is not added twice.
                    if (requirementState != null && !requirementStates.contains(requirementState)) {
                        requirementStates.add(requirementState);
                    }
                }
            }

            // удаляем из requirementStates элементы removedRequirements.
            if (removedRequirements != null && !removedRequirements.isEmpty()) {
                for (RequirementState requirementState : removedRequirements) {
                    if (requirementState != null) {
                        requirementStates.remove(requirementState);
                    }
                }
            }

            // для каждого требования заказа берём копию из справочника
            // и переносим в неё текущее значение из заказа.
            if (requirementStates != null && !requirementStates.isEmpty()) {
                // The catalog loop does not break on a match. A state matching two catalog
                // entries, such as one present in both the sorted copies and the fetched list,
                // produces two items.
                for (RequirementState passengerSelection : requirementStates) {
                    if (passengerSelection != null && sortedRequirements != null && !sortedRequirements.isEmpty()) {
                        for (Requirement catalogItem : sortedRequirements) {
                            if (catalogItem != null && passengerSelection.matches(catalogItem)) {
                                Requirement resultItem = new Requirement(catalogItem);
                                Requirement.Value resultValue = resultItem.getValue();
                                if (resultValue != null) {
                                    // The value type must be non-null here, because a switch on a
                                    // null enum throws NullPointerException. DATE and DATE_TIME
                                    // have no case and keep the copied value.
                                    switch (resultValue.getValueType()) {
                                        case ENUM:
                                            List<Requirement.EnumValue> enums
                                                    = resultValue.getTypeEnumValues();
                                            if (enums != null && !enums.isEmpty()) {
                                                // ENUM states store an index into the enum list,
                                                // which defaults to 0 when unset. Example: with
                                                // values [a, b, c], num value 1.0 sets the current
                                                // value to b. An index of 5 leaves it unchanged,
                                                // while a negative index throws from get.
                                                int index = 0;
                                                if(passengerSelection.getNumValue() != null){
                                                    index = passengerSelection.getNumValue().intValue();
                                                }
                                                if (index < enums.size()) {
                                                    Requirement.EnumValue enumValue = enums.get(index);
                                                    String currentValue = enumValue.getName();
                                                    resultValue.setCurrentValue(currentValue);
                                                }
                                            }
                                            break;
                                        case BOOL:
                                            resultValue.setCurrentValue(passengerSelection.getBoolValue());
                                            break;
                                        case NUM:
                                        case NUM_LIST:
                                            resultValue.setCurrentValue(passengerSelection.getNumValue());
                                            break;
                                        case STR:
                                            resultValue.setCurrentValue(passengerSelection.getStrValue());
                                            break;
                                    }
                                }
                                result.add(resultItem);
                            }
                        }
                    }
                }
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Same contract as addRequirements, except that the array is built from the given requirements
     * and states and goes under memberName. The element must be a JSON object and is changed in
     * place. Null is returned only for a null element, and an empty requirement list leaves the
     * member out.
     */
    public static JsonObject addRequirementsToJson(JsonElement order,
                                                   List<Requirement> requirements,
                                                   String memberName,
                                                   List<RequirementState> currentRequirements,
                                                   boolean useValue,
                                                   boolean useDefault) {
        JsonObject result = null;

        if (order != null) {
            result = (JsonObject) order;
            JsonArray currentRequirementsValues = buildRequirementsJsonArray(
                    requirements, currentRequirements, useValue, useDefault);
            if (currentRequirementsValues != null) {
                result.add(memberName, currentRequirementsValues);
            }
        }

        return result;
    }

    /**
     * Writes one entry per non-null requirement with a usable value type, then one NULL_VALUE
     * entry for each current state missing from the list. The flags decide what each entry
     * carries. With useValue true, a changed value is sent, otherwise a NULL_VALUE marker. With
     * useValue false and useDefault true, the changed value is sent, or else the default. With
     * both false, the current value is always sent. Returns null only for a null or empty list;
     * otherwise it returns an array, which may be empty.
     */
    private static JsonArray buildRequirementsJsonArray(List<Requirement> requirements,
                                                        List<RequirementState> currentRequirements,
                                                        boolean useValue,
                                                        boolean useDefault) {
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        JsonArray requirementsArray = new JsonArray();
        for (Requirement current : requirements) {
            if (current == null) {
                continue;
            }

            JsonObject requirementItem = new JsonObject();
            requirementItem.addProperty("id", current.getRequirementId());

            Requirement.Value requirementValue = current.getValue();
            // A catalog entry without a value type is skipped, and the other requirements are
            // still sent.
            if (requirementValue == null || requirementValue.getValueType() == null) {
                continue;
            }

            switch (requirementValue.getValueType()) {
                case NUM:
                    if (useValue) {
                        if (requirementValue.isValueChanged()) {
                            // For NUM, the decimal value is sent if non-zero, else getNumberValue
                            // if non-zero, else 0. Example: decimal 0 and number 3 send 3, while
                            // decimal 2.5 sends 2.5.
                            Number numValue = requirementValue.getDecimalValue() != 0 ? (Number) requirementValue.getDecimalValue() : requirementValue.getNumberValue() != 0 ? (Number) requirementValue.getNumberValue() : (Number) 0;
                            requirementItem.addProperty("num_value", numValue);
                        } else {
                            requirementItem.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else {
                        if (useDefault) {
                            if(requirementValue.isValueChanged()) {
                                Number numValue = requirementValue.getDecimalValue() != 0 ? (Number) requirementValue.getDecimalValue() : requirementValue.getNumberValue() != 0 ? (Number) requirementValue.getNumberValue() : (Number) 0;
                                requirementItem.addProperty("num_value", numValue);
                            } else {
                                Number numDefaultValue = requirementValue.getDecimalDefaultValue() != 0 ? (Number) requirementValue.getDecimalDefaultValue() : requirementValue.getNumberDefaultValue() != 0 ? (Number) requirementValue.getNumberDefaultValue() : (Number) 0;
                                requirementItem.addProperty("num_value", numDefaultValue);
                            }
                        } else {
                            Number numValue = requirementValue.getDecimalValue() != 0 ? (Number) requirementValue.getDecimalValue() : requirementValue.getNumberValue() != 0 ? (Number) requirementValue.getNumberValue() : (Number) 0;
                            requirementItem.addProperty("num_value", numValue);
                        }
                    }
                    break;
                case NUM_LIST:
                    if (useValue) {
                        if (requirementValue.isValueChanged()) {
                            // NUM_LIST first writes the decimal value. It stays a double when
                            // MathUtils.getFractionFlag of its float is non-zero and is cut to int
                            // otherwise. Later addProperty calls replace it: a non-null current
                            // value wins (0 if it is not a Number), else the first listed option.
                            // Example: decimal 2.0, no current value and options [1.5, 3] write 2
                            // and then 1.5, so 1.5 is sent. The decimal survives only when there
                            // is no current value and no options.
                            Number fractionValue = MathUtils.getFractionFlag((float) requirementValue.getDecimalValue()) != 0
                                    ? (Number) requirementValue.getDecimalValue()
                                    : (Number) (int) requirementValue.getDecimalValue();
                            requirementItem.addProperty("num_value", fractionValue);
                            if (requirementValue.getCurrentValue() != null) {
                                Number numValue = requirementValue.getCurrentValue() instanceof Number ? (Number) requirementValue.getCurrentValue() : 0;
                                requirementItem.addProperty("num_value", numValue);
                            } else {
                                List<Double> types = requirementValue.getTypeNumListValues();
                                if (types != null && !types.isEmpty()) {
                                    Number currentValue = types.get(0);
                                    requirementItem.addProperty("num_value", currentValue);
                                }
                            }
                        } else {
                            requirementItem.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else {
                        if (useDefault) {
                            if(requirementValue.isValueChanged()){
                                Number fractionValue = MathUtils.getFractionFlag((float) requirementValue.getDecimalValue()) != 0 ? (Number) requirementValue.getDecimalValue() : (Number) (int) requirementValue.getDecimalValue();
                                requirementItem.addProperty("num_value", fractionValue);
                                if (requirementValue.getCurrentValue() != null) {
                                    Number numValue = requirementValue.getCurrentValue() instanceof Number ? (Number) requirementValue.getCurrentValue() : 0;
                                    requirementItem.addProperty("num_value", numValue);
                                } else {
                                    List<Double> types = requirementValue.getTypeNumListValues();
                                    if (types != null && !types.isEmpty()) {
                                        Number currentValue = types.get(0);
                                        requirementItem.addProperty("num_value", currentValue);
                                    }
                                }
                            } else {
                                // The default branch mirrors this, using the decimal default and
                                // getDefaultValue in place of the current ones.
                                Number fractionValue = MathUtils.getFractionFlag((float) requirementValue.getDecimalDefaultValue()) != 0 ? (Number) requirementValue.getDecimalDefaultValue() : (Number) (int) requirementValue.getDecimalDefaultValue();
                                requirementItem.addProperty("num_value", fractionValue);
                                if (requirementValue.getDefaultValue() != null) {
                                    Number numValue = requirementValue.getDefaultValue() instanceof Number ? (Number) requirementValue.getDefaultValue() : 0;
                                    requirementItem.addProperty("num_value", numValue);
                                } else {
                                    List<Double> types = requirementValue.getTypeNumListValues();
                                    if (types != null && !types.isEmpty()) {
                                        Number currentValue = types.get(0);
                                        requirementItem.addProperty("num_value", currentValue);
                                    }
                                }
                            }
                        } else {
                            Number fractionValue = MathUtils.getFractionFlag((float) requirementValue.getDecimalValue()) != 0 ? (Number) requirementValue.getDecimalValue() : (Number) (int) requirementValue.getDecimalValue();
                            requirementItem.addProperty("num_value", fractionValue);
                            if (requirementValue.getCurrentValue() != null) {
                                Number numValue = requirementValue.getCurrentValue() instanceof Number ? (Number) requirementValue.getCurrentValue() : 0;
                                requirementItem.addProperty("num_value", numValue);
                            } else {
                                List<Double> types = requirementValue.getTypeNumListValues();
                                if (types != null && !types.isEmpty()) {
                                    Number currentValue = types.get(0);
                                    requirementItem.addProperty("num_value", currentValue);
                                }
                            }
                        }
                    }
                    break;
                case ENUM:
                    if (useValue) {
                        if (requirementValue.isValueChanged()) {
                            // ENUM sends getValueByName in num_value, like the numeric types.
                            requirementItem.addProperty("num_value", requirementValue.getValueByName());
                        } else {
                            requirementItem.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else {
                        if (useDefault) {
                            if (requirementValue.isValueChanged()) {
                                requirementItem.addProperty("num_value", requirementValue.getValueByName());
                            } else {
                                requirementItem.addProperty("num_value", requirementValue.getDefaultValueByName());
                            }
                        } else {
                            requirementItem.addProperty("num_value", requirementValue.getValueByName());
                        }
                    }
                    break;
                case BOOL:
                    if (useValue) {
                        // BOOL tests the value itself rather than isValueChanged. Under useValue,
                        // a false value becomes a NULL_VALUE marker; under useDefault, a false
                        // value is replaced by the default. Example: value false, default true and
                        // useDefault true send true.
                        if (requirementValue.getBooleanValue()) {
                            requirementItem.addProperty("bool_value", requirementValue.getBooleanValue());
                        } else {
                            requirementItem.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else {
                        if (useDefault) {
                            if (requirementValue.getBooleanValue()) {
                                requirementItem.addProperty("bool_value", requirementValue.getBooleanValue());
                            } else {
                                requirementItem.addProperty("bool_value", requirementValue.getBooleanDefaultValue());
                            }
                        } else {
                            requirementItem.addProperty("bool_value", requirementValue.getBooleanValue());
                        }
                    }
                    break;
                case STR:
                    if (useValue) {
                        if (requirementValue.isValueChanged()) {
                            requirementItem.addProperty("str_value", requirementValue.getStringValue());
                        } else {
                            requirementItem.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else {
                        if (useDefault) {
                            if (requirementValue.isValueChanged()) {
                                requirementItem.addProperty("str_value", requirementValue.getStringValue());
                            } else {
                                requirementItem.addProperty("str_value", requirementValue.getStringDefaultValue());
                            }
                        } else {
                            requirementItem.addProperty("str_value", requirementValue.getStringValue());
                        }
                    }
                    break;
                case DATE:
                case DATE_TIME:
                    if (useValue) {
                        if (requirementValue.isValueChanged()) {
                            // DATE and DATE_TIME send getTimeStampValue in num_value. Their
                            // default path uses getDefaultValue when it is a Number, and 0
                            // otherwise.
                            Number timeStampValue = requirementValue.getTimeStampValue();
                            requirementItem.addProperty("num_value", timeStampValue);
                        } else {
                            requirementItem.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                        }
                    } else {
                        if (useDefault) {
                            if (requirementValue.isValueChanged()) {
                                Number timeStampValue = requirementValue.getTimeStampValue();
                                requirementItem.addProperty("num_value", timeStampValue);
                            } else {
                                Number defaultNumValue = requirementValue.getDefaultValue() instanceof Number ? (Number)requirementValue.getDefaultValue() : 0;
                                requirementItem.addProperty("num_value", defaultNumValue);
                            }
                        } else {
                            Number timeStampValue = requirementValue.getTimeStampValue();
                            requirementItem.addProperty("num_value", timeStampValue);
                        }
                    }
                    break;
                // Any other type still adds an entry that holds only the id.
                default:
                    break;
            }

            requirementsArray.add(requirementItem);
        }

        // проходим по списку значений требований из Order2#getRequirements, текущих значений требования от пользователя
        if (currentRequirements != null && !currentRequirements.isEmpty()) {
            // requirements is known to be non-null and non-empty here because of the early return.
            int size = requirements.size();
            for (RequirementState current : currentRequirements) {
                boolean isNotContains = true;
                // проходим по списку релевантных требований и ищем текущее значение требования из RequirementState
                for (int i = 0; i < size; i++) {
                    Requirement requirement = requirements.get(i);
                    if (requirement != null) {
                        if (current.matches(requirement)) {
                            // текущее значение требования нашлось в списке релевантных требований
                            isNotContains = false;
                            break;
                        }
                    }
                }
                // если текущего значения требования нет в списке релевантных требований.
                // Добавляем текущее значение требования в json с пустым значением
                if (isNotContains) {
                    RequirementsSnapshot requirementsState = RequirementsManager.getInstance().getRequirementsState();
                    if (requirementsState != null) {
                        // A state with no snapshot entry, or whose entry has no value type, adds
                        // nothing. Numeric, ENUM and date types use num_value, BOOL uses
                        // bool_value and STR uses str_value.
                        Requirement requirement = current.findRequirement(requirementsState.getRequirements());
                        if (requirement != null) {
                            Requirement.Value value = requirement.getValue();
                            if (value == null || value.getValueType() == null) {
                                continue;
                            }

                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("id", requirement.getRequirementId());

                            switch (value.getValueType()) {
                                case NUM:
                                case NUM_LIST:
                                case ENUM:
                                case DATE:
                                case DATE_TIME:
                                    jsonObject.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    break;
                                case BOOL:
                                    jsonObject.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                                    break;
                                case STR:
                                    jsonObject.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                                    break;
                            }

                            requirementsArray.add(jsonObject);
                        }
                    }
                }
            }
        }

        return requirementsArray;
    }

    /**
     * True when a point strictly between the first and last has an empty title. At least three
     * points are needed: with four points, indices 1 and 2 are checked, and with two or fewer
     * nothing is. The draft and its point list must be non-null, since unmodifiableList throws on
     * null.
     */
    public boolean hasSpecialIntermediatePoint() {
        List<AddressBeforeCreating> addressBaseList
                = Collections.unmodifiableList(OrderManager.getInstance().getOrderDraft().getPoints());
        int lastIndex = addressBaseList.size() - 1;

        if (lastIndex > 1) {
            for (int i = 1; i < lastIndex; i++) {
                AddressBeforeCreating addressBase = addressBaseList.get(i);
                if (addressBase != null && addressBase.isTitleEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With a real crew type, its isEstimateFinal flag decides; with no type or a placeholder,
     * AddressFeatureFlags.isEstimateFinal decides.
     */
    public boolean isPaymentAvailableForCrew() {
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();

        if (crewType == null || crewType instanceof PlaceholderCrewType) {
            return AddressFeatureFlags.isEstimateFinal();
        } else {
            return crewType.isEstimateFinal();
        }
    }

    /**
     * Applies the same rule as isPaymentAvailableForCrew to a type supplied by the caller.
     */
    public boolean isPaymentAvailableForCrewType(CrewType crewType) {

        if (crewType == null || crewType instanceof PlaceholderCrewType) {
            return AddressFeatureFlags.isEstimateFinal();
        } else {
            return crewType.isEstimateFinal();
        }
    }

    /**
     * True only when all four hold: the gpay type is selected, bonus use is off, there is no
     * cashless order and the order is scheduled.
     */
    public boolean canUseBonus() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.getPaymentOptions().isGpayPaymentType()
                        && !paymentManager.getPaymentOptions().isUseBonus()
                        && !paymentManager.hasCashlessOrder()
                        && OrderManager.getInstance().isOrderScheduled();
    }

    /**
     * True only when the draft exists and both its first and last points exist and have a
     * location. A missing draft gives false rather than throwing.
     */
    public boolean hasValidStartAndEnd() {
        boolean result = false;

        if (OrderManager.getInstance().getOrderDraft() == null) {
            return result;
        }

        AddressBeforeCreating startPoint = OrderManager.getInstance().getOrderDraft().getFirstPoint();
        AddressBeforeCreating endPoint = OrderManager.getInstance().getOrderDraft().getLastPoint();

        if (startPoint != null && endPoint != null && startPoint.hasLocation() && endPoint.hasLocation()) {
            result = true;
        }

        return result;
    }

    /**
     * True on the first non-null point without a location, the first and last points included;
     * null entries are ignored. Unlike hasValidStartAndEnd, a missing draft throws
     * NullPointerException.
     */
    public boolean hasInvalidPoint() {
        List<AddressBeforeCreating> addressBaseList
                = Collections.unmodifiableList(OrderManager.getInstance().getOrderDraft().getPoints());
        int size = addressBaseList.size();

        for (int i = 0; i < size; i++) {
            AddressBeforeCreating addressBase = addressBaseList.get(i);
            if (addressBase != null && !addressBase.hasLocation()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same location test as hasInvalidPoint, limited to intermediate points, so it needs at least
     * three points, as in hasSpecialIntermediatePoint.
     */
    public boolean hasInvalidIntermediatePoint() {
        List<AddressBeforeCreating> addressBaseList
                = Collections.unmodifiableList(OrderManager.getInstance().getOrderDraft().getPoints());
        int lastIndex = addressBaseList.size() - 1;

        if (lastIndex > 1) {
            for (int i = 1; i < lastIndex; i++) {
                AddressBeforeCreating addressBase = addressBaseList.get(i);
                if (addressBase != null && !addressBase.hasLocation()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches by card id with equals; an empty id, or a null or empty list, gives false. Cards in
     * the list must have non-null ids, since getId() is dereferenced.
     */
    public boolean isCardInList(String cardId, List<BankCard> bankCardList) {
        if (TextUtils.isEmpty(cardId)) {
            return false;
        }

        boolean result = false;

        if (bankCardList != null && !bankCardList.isEmpty()) {
            for (BankCard bankCard : bankCardList) {
                if (bankCard != null  && bankCard.getId().equals(cardId)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a non-positive id. The proposal cost is sent as given, without a range
     * check.
     */
    public JsonObject buildAuctionJson(long orderId, double proposalCost) {
        if (orderId <= 0) {
            return null;
        }

        JsonObject jsonOrderId = new JsonObject();

        jsonOrderId.addProperty("order_id", orderId);
        jsonOrderId.addProperty("auction_cost", proposalCost);

        return jsonOrderId;
    }

    public JsonObject buildPreorderJson(long orderId, int crewGroupId) {
        if (orderId <= 0) {
            return null;
        }

        OrderManager orderProvider = OrderManager.getInstance();

        // An existing pending order is used as is, with its own id; orderId only seeds a new
        // Order2 when nothing is pending.
        Order2 order = orderProvider.getPendingOrder();
        if (order == null) {
            order = new Order2(orderId);
        }

        // DateUtils.toCalendar must return a calendar for the stored string. The time is rewritten
        // in the yyyyMMddHHmmss pattern with Locale.US, so the output does not vary with the
        // device locale. When a pending order exists, this changes that order object itself.
        Calendar sourceCalendar = DateUtils.toCalendar(order.getSourceTimeString());
        String source = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(sourceCalendar.getTime());
        order.setSourceTime(source);

        boolean forLater = isOrderCancelable();
        boolean allowAuction = isAuctionAllowed();

        if (forLater || allowAuction) {
            // Either flag replaces the order with a new Order2 built from it with allowAuction.
            // Later changes such as setCrewGroup then no longer touch the pending order.
            order = new Order2(order, allowAuction);
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        if (!forLater && !allowAuction) {
            // Only when neither forLater nor allowAuction holds are null fields written out as
            // JSON null.
            gsonBuilder.serializeNulls();
        }

        String orderJsonString = gsonBuilder.create().toJson(order);

        JsonObject jsonOrderId = null;
        try {
            JsonElement jsonOrderElement = JsonParser.parseString(orderJsonString);
            if (jsonOrderElement != null) {
                // getAsJsonObject throws IllegalStateException for a non-object, and the
                // JsonParseException catch does not handle that; Gson writes an object for an
                // Order2.
                JsonObject orderObject = jsonOrderElement.getAsJsonObject();
                if (orderObject != null) {
                    // The source_time_iso8601 member is dropped before anything else is decided or
                    // added.
                    orderObject.remove("source_time_iso8601");
                    jsonOrderElement = orderObject;
                }

                if (forLater) {
                    if (jsonOrderElement.isJsonObject()) {
                        jsonOrderId = (JsonObject) jsonOrderElement;
                    }
                } else {
                    List<Requirement> requirementList;
                    // With the route allowed, the list is every requirement for the order's crew
                    // type; otherwise the cached list is used. useValue is true when the crew
                    // group is marked as selected, so only changed values are sent. useDefault is
                    // true, so otherwise changed values or defaults are sent.
                    if (orderProvider.isRouteAllowed()) {
                        CrewType crewType = order.getCrewType();
                        requirementList = RequirementsManager.getInstance()
                                .getAllRequirements(crewType, false);
                    } else {
                        requirementList = RequirementsManager.getInstance().getCachedRequirements(false);
                    }
                    if (requirementList != null && !requirementList.isEmpty()) {
                        jsonOrderId = OrderRemoteApi.addRequirementsToJson(
                                jsonOrderElement,
                                requirementList,
                                "requirements",
                                order.getRequirements(),
                                orderProvider.isRequirementSelected(Order2.ChangeField.CREW_GROUP),
                                true
                        );
                    } else {
                        // Without a requirement list, the pending order's selected requirements
                        // are sent as NULL_VALUE entries instead.
                        jsonOrderId = addRequirements(jsonOrderElement, "requirements");
                    }

                    // The crew group is set after serialization, so it does not reach this body.
                    // hasMatchingRequirement below does read it, so an order with no crew group is
                    // checked against crewGroupId.
                    if (order.getCrewGroup() == null) {
                        order.setCrewGroup(crewGroupId);
                    }

                    if (jsonOrderId != null) {
                        JsonElement requirements = jsonOrderId.get("requirements");
                        if (requirements != null && requirements.isJsonArray()) {
                            JsonArray jsonRequirements = requirements.getAsJsonArray();
                            if (jsonRequirements != null
                                    && !jsonRequirements.isEmpty()
                                    && jsonRequirements.get(0) != null) {
                                JsonObject jsonObject = (JsonObject) jsonRequirements.get(0);
                                if (jsonObject != null) {
                                    Set<String> entrySet = jsonObject.keySet();
                                    // The array is judged by its first entry. It is removed when
                                    // that entry has no members, or when no requirement lists the
                                    // order's crew group.
                                    if (entrySet == null || entrySet.isEmpty()) {
                                        jsonOrderId.remove("requirements");
                                    } else if (!hasMatchingRequirement(order, requirementList)) {
                                        jsonOrderId.remove("requirements");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JsonParseException e) {
            DebugLogger.getInstance().logException(e);
        }

        return jsonOrderId;
    }

    /**
     * The bonus is hidden only when all five negatives hold: prepaid not allowed, order not
     * notified, order not private, friend orders not allowed, and no requirements for the current
     * crew type. Any one of these being true shows the bonus. Example: with every flag false but a
     * crew type that has requirements, the result is true.
     */
    public boolean isBonusVisible() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderProvider = OrderManager.getInstance();

        boolean notPrepaidAllowed = !paymentManager.isPrepaidAllowed();
        boolean notOrderNotified = !orderProvider.isOrderNotified();
        boolean notOrderPrivate = !orderProvider.isOrderPrivate();
        boolean notIsFriendOrderAllowed = !orderProvider.isFriendOrderAllowed();

        boolean noRequirements;
        CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
        if (crewType == null) {
            noRequirements = true;
        } else {
            List<Requirement> requirementList
                    = RequirementsManager.getInstance().getSortedCopies(crewType);
            noRequirements = requirementList == null || requirementList.isEmpty();
        }

        return !(notPrepaidAllowed && notOrderNotified
                && notOrderPrivate && notIsFriendOrderAllowed
                && noRequirements);
    }

    /**
     * Removes the stored value; null or empty ids return without touching storage.
     */
    public void clearAcceleration(String cityId, String serviceId) {
        if (cityId == null || cityId.isEmpty() || serviceId == null || serviceId.isEmpty()) {
            return;
        }

        PrefsStore.remove(buildAccelerationKey(cityId, serviceId));
    }

    /**
     * Unlike clearAcceleration and getAcceleration, ids are not checked here, so a null id becomes
     * the text "null" inside the key.
     */
    public void saveAcceleration(String acceleration, String cityId, String serviceId) {
        PrefsStore.putString(buildAccelerationKey(cityId, serviceId), acceleration);
    }

    /**
     * Asks the server to notify the driver for orderId and returns normally only for code 0. A
     * missing token, a null response or body, a non-zero code or a parse error all end in
     * IOException. The IOException for a non-zero code is outside the parse-error catch, so it
     * propagates directly.
     */
    public void notifyDriver(long orderId) throws IOException {

        String authToken = AuthManager.getInstance().getAccessToken();

        if ((authToken == null) || (authToken.isEmpty())) {
            DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить запрос оповещения водителя, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        JsonObject jsonOrderId = buildOrderIdJson(orderId);

        if (jsonOrderId != null) {
            // Запрос оповещения водителя
            Response<JsonObject> response = ApiClient.getInstance().notifyDriver(authToken, jsonOrderId);

            if ((response != null) && (response.body() != null)) {
                JsonObject body = response.body();
                try {
                    int code = body.get("code").getAsInt();
                    if (code != 0) {
                        throw new IOException();
                    }
                    return;
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            } else {
                DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить запрос оповещения водителя, response или response.body null");
            }
        }

        throw new IOException();

    }

    /**
     * Sends an order update and reports the outcome in a ValueHolder. number holds the response
     * code. For a non-zero code, text, label and flag come from data's message, incorrect_field
     * and can_create_order when present. A null response or body, or a parse error, gives number
     * Order2.DEFAULT_VALUE and empty text instead of an exception. A null body parameter or a
     * missing token throws IllegalStateException before any request is made.
     */
    public Order2.ValueHolder updateOrder(JsonObject jsonUpdateOrder) throws IllegalStateException {
        if (jsonUpdateOrder == null) {
            throw new IllegalStateException("order update param cannot be null");
        }

        String authToken = AuthManager.getInstance().getAccessToken();

        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IllegalStateException("auth token cannot be null");
        }

        Response<JsonObject> response = ApiClient.getInstance().updateOrder(authToken, jsonUpdateOrder);

        if ((response != null) && (response.body() != null)) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();

                Order2.ValueHolder result = new Order2.ValueHolder();
                result.number = code;

                if (code != 0) {
                    JsonElement data = body.get("data");
                    if (data != null && data.isJsonObject()) {
                        JsonElement message = data.getAsJsonObject().get("message");
                        JsonElement incorrectField = data.getAsJsonObject().get("incorrect_field");
                        JsonElement canCreateOrder = data.getAsJsonObject().get("can_create_order");

                        if (message != null) {
                            result.text = message.getAsString();
                        }

                        if (incorrectField != null) {
                            result.label = incorrectField.getAsString();
                        }

                        if (canCreateOrder != null) {
                            result.flag = canCreateOrder.getAsBoolean();
                        }
                    }
                }

                return result;
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        DebugLogger.getInstance().debugTagged(OrderRemoteApi.class, "Не удалось выполнить метод обновления заказа, response или response.body null");

        Order2.ValueHolder result = new Order2.ValueHolder();
        result.number = Order2.DEFAULT_VALUE;
        result.text = "";

        return result;

    }

    /**
     * Метод удаления заказа
     *
     * @param authToken - токен авторизации
     * @param orderToDelete - информация о заказе для удаления
     * @return - true в случае успеха, false в случае неудачи
     */
    public boolean deleteOrder(String authToken, DeletableOrder orderToDelete) {
        // Invalid input throws IllegalArgumentException rather than returning false: first a null
        // or incomplete order, then a missing token.
        if ((orderToDelete == null) || (!orderToDelete.isComplete())) {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }

        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        // A default Gson writes the DeletableOrder's non-transient fields as the request body.
        String jsonString = new Gson().toJson(orderToDelete);
        JsonObject jsonOrder = JsonParser.parseString(jsonString).getAsJsonObject();

        // Создание запроса на удаление заказа
        Response<JsonObject> response = ApiClient.getInstance().deleteOrder(authToken, jsonOrder);

        // Unlike the cancel and notify calls, the HTTP response must also be successful. Only code
        // 0 returns true; every other outcome, parse errors included, returns false.
        if ((response != null) && (response.isSuccessful()) && (response.body() != null)) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                return (code == 0);
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        return false;

    }

    /**
     * Метод удаления заказа
     *
     * @param authToken - Токен авторизации
     * @param orderToDelete - информация о заказе, который будет удален
     * @return true в случае успеха, false в случае неудачи
     */
    public boolean deleteOrderDraft(String authToken, DeletableOrder orderToDelete) {
        // Checks, body and result handling match deleteOrder; only the ApiClient call differs.
        if ((orderToDelete == null) || (!orderToDelete.isComplete())) {
            throw new IllegalArgumentException("Не удалось удалить заказ, так как его нет");
        }

        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        String jsonString = new Gson().toJson(orderToDelete);
        JsonObject jsonOrder = JsonParser.parseString(jsonString).getAsJsonObject();

        // Создание запроса на удаление заказа
        Response<JsonObject> response = ApiClient.getInstance().deleteOrderDraft(authToken, jsonOrder);

        if ((response != null) && (response.isSuccessful()) && (response.body() != null)) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                return (code == 0);
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        return false;

    }

    /**
     * Cancels with the penalty sum from PromoRepository. Code 0 succeeds and, for a positive
     * penalty, logs the penalty event. Code 169 throws OrderCancelException, and any other
     * non-zero code throws IOException. A missing token, a null cancel body, a null response or
     * body, or a parse error all end in IOException "request param error".
     */
    public void cancelOrderWithPenalty(Order order) throws IOException {

        String authToken = AuthManager.getInstance().getAccessToken();
        double bonus = PromoRepository.getInstance().getBonus();

        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IOException("request param error");
        }

        JsonObject jsonOrderId = buildCancelOrderJson(order, bonus);

        if (jsonOrderId != null) {

            // Создание запроса на отмену заказа
            Response<JsonObject> response = ApiClient.getInstance().cancelOrderWithPenalty(authToken, jsonOrderId);

            if ((response != null) && (response.body() != null)) {
                JsonObject body = response.body();
                try {

                    int code = body.get("code").getAsInt();
                    if (code == 169) {
                        throw new OrderCancelException();
                    } else if (code != 0) {
                        throw new IOException();
                    }

                    if (bonus > 0) {
                        notifyPenaltyOrderCancel();
                    }

                    return;

                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            } else {
                DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            }

        } else {
            DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        }

        throw new IOException("request param error");

    }

    /**
     * Follows the same flow as cancelOrderWithPenalty against the plain cancel endpoint, with no
     * special code and no analytics. A non-zero code throws IOException "request unsuccessful";
     * every other failure throws IOException "request param error".
     */
    public void cancelOrder(Order order) throws IOException {

        String authToken = AuthManager.getInstance().getAccessToken();

        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IOException("request param error");
        }

        // The body carries the cancel reason the client picked (kept on the order) and the penalty shown
        JsonObject jsonOrderId = buildCancelOrderJson(order, PromoRepository.getInstance().getBonus());

        if (jsonOrderId != null) {

            // Создание запроса на отмену заказа
            Response<JsonObject> response = ApiClient.getInstance().cancelOrder(authToken, jsonOrderId);

            if ((response != null) && (response.body() != null)) {
                JsonObject body = response.body();
                try {

                    int code = body.get("code").getAsInt();
                    if (code != 0) {
                        throw new IOException("request unsuccessful");
                    }

                    return;

                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            } else {
                DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить метод отмены заказа, response или response.body null");
            }

        } else {
            DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить метод отмены заказа, отсутсвуют необходимые параметры");
        }

        throw new IOException("request param error");

    }

    /**
     * Метод запроса соединения с водителем
     *
     * @param currentOrderId Номер текущего заказа
     * @throws IOException Исключение, которое может сообщить об отсутствии необходимых параметров запроса или проблемы с самим запросом
     * @throws OrderApiException Исключение, которое может сообщить о блокировке заказа или ошибке со стороны сервера
     */
    public void connectToDriver(long currentOrderId) throws IOException, OrderApiException {

        // The token is checked before the id, so a missing token gives IOException even for a bad
        // id. A non-positive id with a token gives IllegalStateException.
        String authToken = AuthManager.getInstance().getAccessToken();

        if ((authToken == null) || (authToken.isEmpty())) {
            DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
            throw new IOException();
        }

        if (currentOrderId <= 0) {
            throw new IllegalStateException("invalid order id error");
        }

        JsonObject jsonOrderId = buildOrderIdJson(currentOrderId);

        if (jsonOrderId != null) {

            // Создание запроса на подключение к водителю
            Response<JsonObject> response = ApiClient.getInstance().connectToDriver(authToken, jsonOrderId);

            if ((response != null) && (response.body() != null)) {
                JsonObject body = response.body();
                try {
                    // Code 0 returns; 179 throws OrderBlockedException and any other code throws
                    // OrderApiException. Both are runtime exceptions outside the catch, so they
                    // reach the caller, and catching OrderApiException covers both. Parse errors
                    // and a null response fall through to IOException.
                    int code = body.get("code").getAsInt();
                    if (code == 0) {
                        return;
                    } else if (code == 179) {
                        throw new OrderBlockedException();
                    }
                    throw new OrderApiException();
                } catch (JsonParseException | IllegalStateException e) {
                    DebugLogger.getInstance().logException(e);
                }
            } else {
                DebugLogger.getInstance().debugTagged(OrderStateLoader.class, "Не удается выполнить запрос соеденения с водителем, response или response.body null");
            }

        }

        throw new IOException();

    }

    /**
     * Метод создания заказа
     *
     * @param authToken Токен авторизации
     * @param orderDraft Объект необразованного заказа, копия которого будет отправлена.
     * @return Объект, сообщающий о статусе создания заказа
     */
    public OrderForCreatingResponse createOrder(String authToken, OrderDraft orderDraft) throws JsonParseException, IllegalStateException {

        // Checks run in order: token, draft, then the draft's order UUID, each failing with
        // IllegalStateException. A null body from buildCreateOrderJson fails the same way. The
        // UUID is sent as a string alongside the body.
        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (orderDraft == null) {
            throw new IllegalStateException("uncreated order cannot be null");
        }

        if (orderDraft.getOrderUuid() == null) {
            throw new IllegalStateException("order creation guid cannot be null");
        }

        JsonObject jsonOrder = buildCreateOrderJson(orderDraft);

        if (jsonOrder == null) {
            throw new IllegalStateException("request param error");
        }

        // Создание запроса на создание заказа
        Response<JsonObject> response = ApiClient.getInstance().createOrder(authToken, orderDraft.getOrderUuid().toString(), jsonOrder);

        if ((response != null) && (response.body() != null)) {

            JsonObject body = response.body();
            try {

                // The response is read with Gson set to skip final, transient and static fields,
                // so final fields of OrderForCreatingResponse keep their initial values. A null
                // response or body, or a JsonSyntaxException, yields a response with code -1
                // instead of an exception.
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                Gson customGson = gsonBuilder.create();

                return customGson.fromJson(body, OrderForCreatingResponse.class);

            } catch (JsonSyntaxException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        DebugLogger.getInstance().debugTagged(OrderRemoteApi.class, "Не удалось выполнить метод создания заказа, response или response.body null");

        OrderForCreatingResponse errorResponse = new OrderForCreatingResponse();
        errorResponse.setCode(-1);

        return errorResponse;
    }

    public String getAcceleration(String cityId, String serviceId) {
        if (cityId == null || cityId.isEmpty() || serviceId == null || serviceId.isEmpty()) {
            return null;
        }

        String acceleration = PrefsStore.getString(buildAccelerationKey(cityId, serviceId));

        return acceleration;
    }

    /**
     * Returns the cards for the client of the current order, found by its client id, rather than
     * for the current client as loadPaymentMethods does. An empty list comes back when there is no
     * order, the id is not positive, or no client has that id.
     */
    public List<BankCard> getClientPaymentMethods() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            int clientId = currentOrder.getClientId();

            if (clientId > 0) {
                ClientInfo clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);

                List<BankCard> bankCardList;
                if (clientInfo != null) {
                    if (clientInfo.isIndividualWithEmployeeName()) {
                        String ownerId = clientInfo.getPaymentGateOwnerId();
                        bankCardList = PaymentManager.getInstance().getCardsForOrder(ownerId);
                    } else {
                        bankCardList = PaymentManager.getInstance().getCardsList();
                    }

                    return bankCardList;
                }
            }
        }

        return new ArrayList<>();
    }

    public String getClientAgreement(String authToken, long orderId) throws IllegalArgumentException, IOException {
        // The id is checked before the token, both with IllegalArgumentException. The call needs
        // an HTTP success and code 0. A non-zero code throws IOException whose message is the
        // code. An empty agreement, a null response or a parse error ends in IOException "client
        // agreement empty error".
        if (orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
        }

        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        Response<JsonObject> response = ApiClient.getInstance().getClientAgreement(authToken, orderId);

        if ((response != null) && (response.isSuccessful()) && (response.body() != null)) {
            JsonObject body = response.body();
            try {
                int code = body.get("code").getAsInt();
                if (code != 0) {
                    throw new IOException(String.valueOf(code));
                }

                String clientAgreement = body.get("data").getAsJsonObject().get("client_agreement").getAsString();

                if ((clientAgreement != null) && (!clientAgreement.isEmpty())) {
                    return clientAgreement;
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        throw new IOException("client agreement empty error");
    }

    /**
     * Метод получения маршрута заказа
     *
     * @param orderId Номер заказа, маршрут которого запрашивается
     * @return Массив точек, представляющий собой маршрут
     * @throws IOException Ошибка во время выполнения запроса или ошибка со стороны сервера
     */
    public ArrayList<GeoPosition> getOrderRoute(long orderId) throws IOException, IllegalArgumentException {
        String authToken = AuthManager.getInstance().getAccessToken();

        if (orderId <= 0) {
            throw new IllegalArgumentException("order id cannot be empty");
        }
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("unauthorized access");
        }

        // The selected virtual service name is sent with the request.
        String virtualServiceName = VirtualServiceManager.getInstance().getSelectedServiceName();

        Response<JsonObject> response = ApiClient.getInstance().getOrderRoute(orderId, authToken, virtualServiceName);

        if ((response != null) && (response.body() != null)) {
            JsonObject body = response.body();
            try {
                // Route points come from data.route and are deserialized into a list of
                // GeoPosition with the same final, transient and static exclusions as createOrder.
                // Codes 116 and 104 give an empty list, and any other non-zero code throws
                // IOException. A null response or a parse error ends in IOException "request body
                // = null".
                int code = body.get("code").getAsInt();
                if (code == 0) {
                    JsonArray routePoints = body.get("data").getAsJsonObject().get("route").getAsJsonArray();
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
                    Gson customGson = gsonBuilder.create();

                    Type listType = new TypeToken<ArrayList<GeoPosition>>() {
                    }.getType();
                    return customGson.fromJson(routePoints, listType);
                } else if (code == 116 || code == 104) {
                    return new ArrayList<>();
                } else {
                    throw new IOException("unsuccessful request");
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request body = null");
    }

    /**
     * Sets the route on the given order and returns the same object. A null order throws
     * NullPointerException, and errors from getOrderRoute propagate.
     */
    public OrderForStateResponse fillOrderRoute(OrderForStateResponse order) throws IOException, IllegalArgumentException {
        order.setRoutePoints(getOrderRoute(order.getOrderId()));
        return order;
    }

    public String getOrderFrameUrl(long orderId) throws Exception {

        if (orderId <= 0) {
            throw new IllegalArgumentException("invalid order id error");
        }

        String authToken = AuthManager.getInstance().getAccessToken();
        String groupKey;

        if ((authToken == null) || (authToken.isEmpty())) {
            throw new IllegalArgumentException("authToken cannot be null");
        }

        // The group key comes from the string resource virtual_services_list_key; an empty value
        // fails with IllegalArgumentException.
        groupKey = TaxophoneApplication.getApplication().getString(R.string.virtual_services_list_key);

        if (groupKey.isEmpty()) {
            throw new IllegalArgumentException("group key cannot be null");
        }

        Response<JsonObject> response = ApiClient.getInstance().getOrderFrameUrl(String.valueOf(orderId), authToken, groupKey);

        if ((response != null) && (response.body() != null)) {
            JsonObject body = response.body();

            try {
                // Only code 0 returns data.order_frame_url. Any other code, a null response or a
                // parse error ends in IOException "request error".
                int code = body.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = body.get("data").getAsJsonObject();

                    return data.get("order_frame_url").getAsString();
                }
            } catch (JsonParseException | IllegalStateException e) {
                DebugLogger.getInstance().logException(e);
            }
        }

        throw new IOException("request error");
    }

    /**
     * Unchecked, so connectToDriver can throw it without callers declaring it. It is also the
     * parent of OrderBlockedException.
     */
    public static class OrderApiException extends RuntimeException {
        static final long serialVersionUID = 1;
    }

    /**
     * Thrown by connectToDriver for response code 179; callers that catch OrderApiException
     * receive it too.
     */
    public static class OrderBlockedException extends OrderApiException {

    }

}
