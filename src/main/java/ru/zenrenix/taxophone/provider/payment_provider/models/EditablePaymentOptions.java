/*
 * Holds an editable payment choice for an order: totalSum split into cash, cashless, card and
 * bonus parts, plus flags and paySystem recording which method was picked. The select and set
 * methods change flags and paySystem together, put getPositiveSum() into one non-bonus part and
 * zero the other non-bonus parts; the is... checks read these back. Bonus limits come from the
 * client returned by getClientInfo and from PromoManager's promo state. calculateUsedBonus
 * combines them, and distributeRemainingSum fills the chosen part with what the bonus leaves.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import clientinfo.ClientInfoRepository;
import app.rx.schedulers.DebugLogger;
import app.order3.Order;
import order.OrderManager;
import payment.aggregator.PaymentHelper;
import app.promo.PromoManager;
import promocode.PromoCode;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class EditablePaymentOptions extends PaymentOptions {
    /**
     * A null source copies nothing and keeps the inherited defaults. A card id is copied only when
     * the bank-card flag is set. After the copy, useBonus and bonusSum are passed through
     * storeUseBonus and setBonusSum, so whatever those do runs on the copied values.
     */
    public EditablePaymentOptions(PaymentOptions paymentOptions) {
        if(paymentOptions != null) {
            totalSum = paymentOptions.totalSum;
            cashSum = paymentOptions.cashSum;
            cashlessSum = paymentOptions.cashlessSum;
            bonusSum = paymentOptions.bonusSum;
            cardSum = paymentOptions.cardSum;

            clientUseBankCard = paymentOptions.clientUseBankCard;
            paySystem = paymentOptions.paySystem;
            clientUseCashless = paymentOptions.clientUseCashless;
            useBonus = paymentOptions.useBonus;
            cashOnly = paymentOptions.cashOnly;

            selectedCardId = clientUseBankCard ? paymentOptions.selectedCardId : null;

            storeUseBonus(useBonus);

            setBonusSum(bonusSum);
        }
    }

    /**
     * Entity clients get no prepaid part. An expired, unselected promo with a non-empty code has
     * the code itself parsed as the amount: "150" gives 150.0, and "ABC" logs the error and gives
     * 0 without trying the branch below. Otherwise an enabled promo's amount text for the selected
     * code is parsed, and a parse failure falls through to 0.
     */
    public double getPrepaidSum() {

        ClientInfo client = getClientInfo();
        if(client != null && client.getClientType() == ClientInfo.ClientType.ENTITY) {
            return 0.0;
        }

        PromoManager promoMgr = PromoManager.getInstance();
        String promoCode = promoMgr.getPromoCode();

        if (promoMgr.isPromoExpired() && !promoMgr.isPromoSelected() && !TextUtils.isEmpty(promoCode)) {
            try {
                return Double.parseDouble(promoCode);
            } catch (Exception e) {
                DebugLogger.getInstance().logException(e);
                return 0;
            }
        }

        if(promoMgr.isPromoEnabled()) {
            PromoCode promo = promoMgr.findPromo(promoMgr.getSelectedCode());
            if(promo != null) {
                String amount = promo.getAmountText();
                if(amount != null && !amount.isEmpty()) {
                    try {
                        return Double.parseDouble(amount);
                    } catch (Exception e) {
                        DebugLogger.getInstance().logException(e);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Prefers the client of the current order, looked up by its client id, and otherwise uses the
     * current client. It may return null, which the bonus methods turn into a zero sum.
     */
    private ClientInfo getClientInfo() {
        OrderManager orderMgr = OrderManager.getInstance();

        Order order = orderMgr.getCurrentOrder();
        if(order != null) {
            int clientId = order.getClientId();
            return ClientInfoRepository.getInstance().findClientById(clientId);
        } else {
            return ClientInfoRepository.getInstance().getCurrentClient();
        }
    }

    /**
     * True when no choice has been made yet; isCashPayment treats that as cash.
     */
    private boolean isEmptySelection() {
        return !clientUseCashless && !clientUseBankCard && paySystem == null;
    }

    /**
     * The cap is getMaxBonusSum() when the client uses a maximum, else the bonus balance; that is
     * the only difference between the two branches. With useBonus on and no sum chosen yet
     * (bonusSum 0), the cap is dropped and getMaxSum() is returned. Otherwise the result is the
     * smaller of cap and chosen sum: balance 300 with bonusSum 120 gives 120.
     */
    private double getAvailableBonus() {
        double bonusSum = 0.0;
        ClientInfo client = getClientInfo();
        if (client != null) {
            if (client.isUseMaxBonusSum()) {
                bonusSum = client.getMaxBonusSum();

                if(useBonus && this.bonusSum == 0) {
                    bonusSum = getMaxSum();
                } else {
                    bonusSum = Math.min(bonusSum, this.bonusSum);
                }
            } else {
                bonusSum = client.getBonusBalance();

                if(useBonus && this.bonusSum == 0) {
                    bonusSum = getMaxSum();
                } else {
                    bonusSum = Math.min(bonusSum, this.bonusSum);
                }
            }
        }
        return bonusSum;
    }

    /**
     * Computes the bonus ceiling with a commission added: the terminal commission when
     * hasTerminalCommission(), else the fallback commission when hasPrepaidPayment(), else none.
     * For example, maximum 200, balance 150 and terminal commission 30 give min(200, 180) = 180.
     */
    private double getMaxSum() {
        double maxSum = 0.0;
        ClientInfo client = getClientInfo();
        if (client != null) {
            if (client.isUseMaxBonusSum()) {
                if (client.getMaxBonusSum() > 0.0) {
                    if(hasTerminalCommission()) {
                        maxSum = Math.min(client.getMaxBonusSum(), client.getBonusBalance() + getTerminalCommission());
                    } else if(hasPrepaidPayment()) {
                        maxSum = Math.min(client.getMaxBonusSum(), client.getBonusBalance() + getFallbackCommission());
                    } else {
                        maxSum = Math.min(client.getMaxBonusSum(), client.getBonusBalance());
                    }

                } else if (client.getBonusBalance() >= 0.0) {
                    if(hasTerminalCommission()) {
                        maxSum = client.getBonusBalance() + getTerminalCommission();
                    } else if(hasPrepaidPayment()) {
                        maxSum = client.getBonusBalance() + getFallbackCommission();
                    } else {
                        maxSum = client.getBonusBalance();
                    }

                } else if (hasTerminalCommission()) {
                    maxSum = getTerminalCommission();
                } else if(hasPrepaidPayment()) {
                    maxSum = getFallbackCommission();
                }

            } else {
                // the balance is added to the commission even when it is negative
                if (hasTerminalCommission()) {
                    // This can drop below zero, e.g. commission 30 and balance -50 give -20;
                    // calculateUsedBonus clamps that to 0.
                    maxSum = getTerminalCommission() + client.getBonusBalance();
                } else if(hasPrepaidPayment()) {
                    maxSum = getFallbackCommission() + client.getBonusBalance();
                } else if (client.getBonusBalance() > 0.0) {
                    maxSum = client.getBonusBalance();
                }
            }
        }
        return maxSum;
    }

    @Override
    public void applyBonusSum(double sum) {


        // Keeps a per-crew bonus choice in bonusOptions keyed by getCurrentCrewId(); with no crew
        // id, only this.bonusSum changes.
        Integer crewId = getCurrentCrewId();
        if(crewId != null) {
            BonusOptions bonuses = bonusOptions.get(crewId);

            if(bonuses != null) {
                bonuses.useBonus = useBonus;
                bonuses.bonusSum = sum;
            } else {
                bonuses = new BonusOptions();
                bonuses.useBonus = useBonus;
            }

            bonusOptions.put(crewId, bonuses);
        }

        this.bonusSum = sum;
    }

    @Override
    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
        // Stores the choice as well, because isUseBonus prefers the stored value over the field.
        storeUseBonus(useBonus);
    }

    @Override
    public void selectCard(String cardId) {
        // A null or empty id leaves everything unchanged. The remaining sum goes into cashSum, not
        // cardSum; distributeRemainingSum later puts totalSum minus bonusSum into cardSum.
        if(cardId != null && !cardId.isEmpty()) {

            cashSum = getPositiveSum();

            cardSum = 0.0;
            cashlessSum = 0.0;

            clientUseCashless = false;
            clientUseBankCard = true;

            selectedCardId = cardId;
            paySystem = OrdersHistoryItem.PaySystem.CARD;
        }
    }

    private boolean isSelectedCard2(String cardId) {
        return useBonus && !clientUseCashless && clientUseBankCard && bonusSum == totalSum && cardId.equals(selectedCardId) && (paySystem == null || paySystem == OrdersHistoryItem.PaySystem.CARD);
    }

    @Override
    public void setCashPayment() {
        cashSum = getPositiveSum();

        cardSum = 0.0;
        cashlessSum = 0.0;

        clientUseBankCard = false;
        clientUseCashless = false;

        paySystem = null;
        selectedCardId = null;


    }

    @Override
    public void setCashlessPayment() {
        cashlessSum = getPositiveSum();

        cardSum = 0.0;
        cashSum = 0.0;

        clientUseCashless = true;
        clientUseBankCard = false;

        paySystem = null;
        selectedCardId = null;
    }

    @Override
    public void setQrPayment() {
        // QR sets the bank-card flag with no card id but keeps the sum in cashSum, and
        // distributeRemainingSum does the same for QR.
        cashSum = getPositiveSum();

        cardSum = 0.0;
        cashlessSum = 0.0;

        clientUseCashless = false;
        clientUseBankCard = true;

        selectedCardId = null;
        paySystem = OrdersHistoryItem.PaySystem.QR;
    }

    @Override
    public boolean isUseBonus() {
        // A stored value, even false, wins over the field; the field is used only when nothing is
        // stored.
        Boolean storedUseBonus = getStoredUseBonus();
        if(storedUseBonus != null) {
            return storedUseBonus;
        }

        return useBonus;
    }

    @Override
    public boolean isSelectedCard(String cardId) {

        // cardId must be non-null, because equals is called on it. A matching card counts as
        // selected when paySystem is null, CARD or SBER_PAY.
        if(clientUseBankCard && cardId.equals(selectedCardId) &&
                (paySystem == null || paySystem == OrdersHistoryItem.PaySystem.CARD ||
                 paySystem == OrdersHistoryItem.PaySystem.SBER_PAY)) {
            return true;
        }

        if (isSelectedCard2(cardId)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isCashPayment() {
        // The flags settle this: when no method flag is set and paySystem is null,
        // isEmptySelection is also true, so the sums never change the result.
        return  (cashSum > 0 || (cashSum + bonusSum) == totalSum || isEmptySelection()) &&
                !clientUseCashless &&
                !clientUseBankCard &&
                paySystem == null;
    }

    @Override
    public boolean isCashlessPayment() {
        // This reduces to clientUseCashless set, the bank-card flag clear and paySystem null.
        return  (cashlessSum > 0 || (cashlessSum + bonusSum) == totalSum || clientUseCashless) &&
                clientUseCashless &&
                !clientUseBankCard &&
                paySystem == null;
    }

    @Override
    public boolean isCashlessNCash() {
        // Uses exact double equality. Total 500 with cash 200, cashless 250 and bonus 50 gives
        // true, but sums that match only after rounding give false.
        return cashSum > 0 && cashlessSum > 0 && (cashSum + cashlessSum + bonusSum) == totalSum && paySystem == null;
    }

    @Override
    public boolean isQrPayment() {
        return paySystem != null && paySystem == OrdersHistoryItem.PaySystem.QR;
    }

    public double calculateUsedBonus() {

        double usedBonus = 0.0;

        // Negative ceilings from getMaxSum are clamped to 0 before anything uses them.
        double maxSum = Math.max(0.0, getMaxSum());

        if(isUseBonus()) {
            usedBonus = Math.max(0.0, PaymentHelper.roundFare(getAvailableBonus(), maxSum));
        }

        // The prepaid part is added on top of the chosen bonus, and the result is then capped
        // twice. For example, 220 with maxSum 180 and totalSum 150 ends as 150.
        if(hasTerminalCommission() || hasPrepaidPayment()) {
            usedBonus += Math.max(0.0, PaymentHelper.roundFare(getPrepaidSum(), maxSum));
        }

        usedBonus = Math.min(usedBonus, maxSum);
        usedBonus = Math.min(usedBonus, totalSum);

        return usedBonus;
    }

    public boolean isCashlessSelected() {
        return clientUseCashless;
    }

    /**
     * Works like selectCard except that paySystem becomes SBER_PAY, which isSelectedCard also
     * accepts.
     */
    public void selectSberPay(String cardId) {
        if(cardId != null && !cardId.isEmpty()) {

            cashSum = getPositiveSum();

            cardSum = 0.0;
            cashlessSum = 0.0;

            clientUseCashless = false;
            clientUseBankCard = true;

            selectedCardId = cardId;
            paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
        }
    }

    /**
     * Puts totalSum minus bonusSum into the part that matches the flags and leaves the other parts
     * as they are. For example, total 500 and bonus 120 on a card give cardSum 380, and a bonus
     * above the total makes that part negative. The bonusSum at call time is used, so later bonus
     * changes are not reflected.
     */
    public void distributeRemainingSum() {
        if (this.clientUseBankCard) {
            if (this.paySystem != OrdersHistoryItem.PaySystem.QR) {
                this.cardSum = this.totalSum - this.bonusSum;
            } else {
                this.cashSum = this.totalSum - this.bonusSum;
            }
        } else if (this.clientUseCashless) {
            this.cashlessSum = this.totalSum - this.bonusSum;
        } else {
            this.cashSum = this.totalSum - this.bonusSum;
        }
    }

    @Override
    public String toString() {
        // The labels differ from the field names: useBonusMax prints cashOnly and
        // autoPaymentSystem prints paySystem.
        return "PaymentOptionsForEdit{" +
                ", totalSum=" + totalSum +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", cardSum=" + cardSum +
                ", bonusSum=" + bonusSum +
                ", useBonus=" + useBonus +
                ", useBonusMax=" + cashOnly +
                ", clientUseBankCard=" + clientUseBankCard +
                ", clientUseCashless=" + clientUseCashless +
                ", autoPaymentSystem=" + paySystem +
                "selectedCardId='" + selectedCardId + '\'' +
                '}';
    }
}
