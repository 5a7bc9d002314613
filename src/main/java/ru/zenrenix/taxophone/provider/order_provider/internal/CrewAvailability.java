/*
 * Answers whether a crew type may be shown, chosen, preferred or prepaid, and what it costs. It
 * holds no state of its own: each call re-reads the current client from ClientInfoRepository and
 * the order and payment state from the OrderManager and PaymentManager singletons. Most checks
 * need a non-null crew type and a current client with auction orders enabled, while
 * isCrewFixedPrice and isPreliminaryCostMode skip the client check.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.crew.CrewManager;

import app.order.payment.PaymentManager;

import order.OrderManager;

import clientinfo.ClientInfoRepository;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * Определяет доступность и стоимость типов экипажей.
 */
public class CrewAvailability {

    public boolean isCrewSelectable(final CrewType crewType) {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();
        // A missing preliminary info is replaced by a fresh object so the prize test below never
        // dereferences null.
        final OrderPreliminaryInfo orderPreliminaryInfo = preliminaryInfo == null
                ? new OrderPreliminaryInfo()
                : preliminaryInfo;
        // Selectable means enabled, as in isCrewEnabled, plus at least one of these: preliminary
        // cost mode, a fixed price, or a preliminary info that is not a prize.
        return currentClient != null && currentClient.isUseAuctionOrders() && crewType != null && crewType.isUseAuctionOrders()
                && (isPreliminaryCostMode() || isCrewFixedPrice(crewType) || !orderPreliminaryInfo.isPrize());
    }

    public double getCrewCost(double defaultCost, final CrewType crewType) {
        if (crewType != null) {
            double amountForCrew = PaymentManager.getInstance().getAmountForCrew(crewType);
            // Zero counts as a valid amount; only a negative amount falls through to the
            // preliminary cost and then to the default.
            if (amountForCrew >= 0) {
                return amountForCrew;
            }
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfoValue();
            if (orderPreliminaryInfo != null) {
                return orderPreliminaryInfo.findCost(crewType).getCost();
            }
        }

        // Reached with a null crew type, or after a negative amount with no preliminary info; a
        // positive amount is returned here only when the secure card is enabled, and defaultCost
        // otherwise.
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isSecureCardEnabled() && paymentManager.getAmountForCrew(crewType) > 0) {
            return paymentManager.getAmountForCrew(crewType);
        } else {
            return defaultCost;
        }
    }

    public boolean isCrewEnabled(final CrewType crewType) {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isUseAuctionOrders() && crewType != null && crewType.isUseAuctionOrders();
    }

    public boolean isCrewPreferred(final CrewType crewType) {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient == null || !currentClient.isUseAuctionOrders() || crewType == null) {
            return false;
        }

        final int currentCrew = CrewManager.getInstance().getCurrentCrewId();
        OrderManager orderManager = OrderManager.getInstance();

        // && binds tighter than ||, so this reads: visible, or any crew available and this type is
        // the current crew, or any crew available and the type uses auction orders.
        return orderManager.isCrewVisible(crewType)
                || orderManager.isAnyCrewAvailable() && crewType.getTypeId() == currentCrew
                || orderManager.isAnyCrewAvailable() && crewType.isUseAuctionOrders();
    }

    public boolean isPreliminaryCostMode() {
        return OrderManager.getInstance().isPaymentAvailable() || (PaymentManager.getInstance().isSecureCardEnabled() && PaymentManager.getInstance().getPaymentDistance() > 0);
    }

    public boolean isCrewPrepaid(final CrewType crewType) {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return crewType != null && currentClient != null && currentClient.isUseAuctionOrders() && crewType.isUseAuctionOrders()
                && OrderManager.getInstance().isCrewAllowed();
    }

    public boolean isCrewFixedPrice(final CrewType crewType) {
        return crewType != null && crewType.isUseAuctionOrders() && OrderManager.getInstance().isCrewAllowed();
    }
}
