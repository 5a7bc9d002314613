/*
 * Checks and corrects the bonus amount in the current payment options against the client's bonus
 * data and the preliminary order cost. applyPaymentLimits is the entry point: it keeps the
 * requested sum when canApplyLimit accepts it, and otherwise it either turns bonuses off or
 * replaces the sum with calculateBonus. calculateBonus caps the cost by the client's available
 * bonus and rounds it down to the rounding step. All values are read fresh from the repository and
 * manager singletons on each call.
 */
package app.order.payment;

import java.math.BigDecimal;

import app.crew.CrewManager;
import order.OrderManager;
import clientinfo.ClientInfoRepository;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

//полезный класс, для проверки текущих бонусов пользователя
public class PaymentLimiter {

    private static boolean canApplyLimit(double bonusSum) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo == null) return false;

        boolean canUseBonus = clientInfo.isCanUseBonus();

        double bonus;
        // The ceiling is the maximum bonus sum when the client uses it, and the bonus balance
        // otherwise. It is then capped by the cost for the current crew type.
        if (clientInfo.isUseMaxBonusSum()) {
            bonus = clientInfo.getMaxBonusSum();
        } else {
            bonus = clientInfo.getBonusBalance();
        }

        OrderPreliminaryInfo info = OrderManager.getInstance()
                .getPreliminaryInfoValue();

        if (info != null) {
            bonus = Math.min(bonus, info.findCost(CrewManager.getInstance()
                    .getCurrentCrewType()).getCost());
        }

        // With a positive rounding step the requested sum must be a multiple of it.
        BigDecimal rate = BigDecimal.valueOf(clientInfo.getEffectiveBonusSumRounding());
        BigDecimal amount = BigDecimal.valueOf(bonusSum);

        if (!canUseBonus) return false;
        if (bonusSum > bonus) return false;
        // Example with a step of 50: a request of 150 leaves remainder 0 and passes, while 120
        // leaves 20 and fails. BigDecimal.valueOf keeps decimal steps such as 0.5 exact.
        if (rate.doubleValue() > 0) return amount.remainder(rate).doubleValue() == 0;

        return true;
    }

    private static double getMaxAmount() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusBalance(), clientInfo.getAvailableBonusSum());
        }
        return 0;
    }

    private static double getRate() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return clientInfo.getEffectiveBonusSumRounding();
        }
        // Without a client, the step is 1.
        return 1;
    }

    private static double getRoundedLimit() {
        BigDecimal bigDecimal = BigDecimal.valueOf(Math.min(BigDecimal.valueOf(getPreliminaryCost()).doubleValue(), getMaxAmount()));
        BigDecimal rate = BigDecimal.valueOf(getRate());
        // Rounds down to a multiple of the step. With cost 430, max amount 1000 and step 50, the
        // result is 430 − 30 = 400. A step of 0 or less leaves the value unrounded.
        BigDecimal remainder = rate.doubleValue() > 0 ? bigDecimal.subtract(bigDecimal.remainder(rate)) : BigDecimal.valueOf(bigDecimal.doubleValue());
        return remainder.doubleValue();

    }

    private static double getPreliminaryCost() {
        // The cost counts only for a scheduled order that has preliminary info and a crew type;
        // otherwise it is 0.
        if (OrderManager.getInstance().isOrderScheduled()) {
            OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfoValue();

            CrewType crewType = CrewManager.getInstance()
                    .getCurrentCrewType();

            if (info != null && crewType != null) {
                return info.findCost(crewType).getCost();
            }
        }
        return 0;
    }

    private static double calculateBonus() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (clientInfo == null || paymentOptions == null) return 0;
        if (!clientInfo.isCanUseBonus()) return 0;
        // Gives up only when the bonus is neither switched on nor given a positive sum.
        if (!paymentOptions.isUseBonus() && paymentOptions.getEffectiveBonusSum() <= 0) return 0;

        BigDecimal amount = BigDecimal.valueOf(Math.min(getPreliminaryCost(), getMaxAmount()));
        BigDecimal rate = BigDecimal.valueOf(clientInfo.getEffectiveBonusSumRounding());

        if (rate.doubleValue() > 0) {
            return BigDecimal.valueOf(getRoundedLimit()).doubleValue();
        }
        else if (amount.doubleValue() == 0) {
            return 0;
        }
        else return amount.doubleValue();
    }

    public static void applyPaymentLimits() {

        // The options are left untouched while tips are set.
        if (PaymentManager.getInstance().isTipsSet()) return;

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions == null) return;

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        boolean isUseBonus = paymentOptions.isUseBonus();
        double bonusSum = paymentOptions.getEffectiveBonusSum();

        if (isUseBonus && bonusSum > 0) {
            if (canApplyLimit(bonusSum)) {
                paymentOptions.applyBonusSum(bonusSum);
                return;
            }
        }

        // Reached when no positive sum was requested or when canApplyLimit refused it. With the
        // numbers above, a request of 120 is refused and replaced by 400. If the switch is off or
        // the sum is 0, a client who may use bonuses keeps the options as they are.
        if (clientInfo == null || !clientInfo.isCanUseBonus()) {
            paymentOptions.setUseBonus(false);
            paymentOptions.applyBonusSum(0);
        } else if (isUseBonus && bonusSum > 0) {
            paymentOptions.applyBonusSum(calculateBonus());
        }
    }
}
