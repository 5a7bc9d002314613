/*
 * Answers payment questions about the current client by reading its ClientInfo from
 * ClientInfoRepository on each call, so no state is kept between calls and results follow the
 * latest repository data. Balance checks decide whether bonus payment applies, and flag checks
 * decide cash and cashless availability. isPaymentBlocked combines balances, the minimum payment
 * from PaymentManager's payment options and the confirmation flags from PaymentSettings. A missing
 * client is treated as false or a zero amount.
 */
package payment2;

import clientinfo.ClientInfoRepository;

import language.LanguageManager;

import app.order.payment.PaymentManager;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class ClientPaymentState
{
    /**
     * True only when bonus payment is enabled and the bonus balance is positive; if the client
     * uses the minimum-balance rule, the balance must also reach getMinBalanceForUseBonus.
     * Example: balance 50 with limit 100 gives false with the rule on and true with it off.
     */
    public static boolean isPaymentRequired()
    {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null)
		    return false;

		boolean useMinBalanceForBonus = clientInfo.isUseMinBalanceForUseBonus();

		double balance = getBalance();
		double balanceLimit = getBalanceLimit();

    	// A zero or negative bonus balance never requires payment, whatever the other flags say.
    	if (balance <= 0)
            return false;

    	return isPaymentsEnabled() && ((!useMinBalanceForBonus && balance > 0)
                || (useMinBalanceForBonus && balance >= balanceLimit));
    }

	/**
	 * A null client gives false. An individual client with an employee name is refused unless its
	 * family account uses cashless. Otherwise the result is true when the client uses cashless, or
	 * when it has a cashless account while PaymentManager is not in single-driver mode and holds
	 * no cards for it.
	 */
	public static boolean isCashPaymentAllowed() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo != null && clientInfo.isIndividualWithEmployeeName() && !clientInfo.isFamilyAccountUseCashless()) {
			return false;
		}
		PaymentManager pm = PaymentManager.getInstance();
		return clientInfo != null && (
				clientInfo.isUseCashless() ||
						(
								clientInfo.isUseCashlessAccount() &&
										!pm.isSingleDriver() &&
										!pm.hasCardsForClient(clientInfo)
						)
		);
	}

	/**
	 * Same rules as isCashPaymentAllowed, but for the client looked up by id rather than the
	 * current one; resolvePaymentType relies on it to pick "cashless".
	 */
	public static boolean isCashPaymentAllowedForClient(int clientId) {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);
		if (clientInfo != null && clientInfo.isIndividualWithEmployeeName() && !clientInfo.isFamilyAccountUseCashless()) {
			return false;
		}
		PaymentManager pm = PaymentManager.getInstance();
		return clientInfo != null && (
				clientInfo.isUseCashless() ||
						(
								clientInfo.isUseCashlessAccount() &&
										!pm.isSingleDriver() &&
										!pm.hasCardsForClient(clientInfo)
						)
		);
	}

    private static double getBalanceLimit()
	{
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null ? clientInfo.getMinBalanceForUseBonus() : 0;
	}

	public static double getBalance() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo == null ? 0D : clientInfo.getBonusBalance();
	}

    /**
     * Debt is the part of the account balance above getMaxDebt, floored at zero. Example: balance
     * 150 with limit 100 gives 50, and balance 80 gives 0.
     */
    public static double getDebt()
	{
		final double sum = getCurrentSum();
		final double balanceLimit = getMaxDebt();

        return sum < balanceLimit ? 0 :
                sum - balanceLimit;
    }

	/**
	 * Formats the debt with the configured currency pattern (default "%.2f") in the system locale,
	 * so a debt of 50 becomes "50.00" or "50,00" depending on that locale's decimal separator.
	 */
	public static String getDebtText() {
		String format = PaymentSettings.getCurrencyFormat();
		return String.format(LanguageManager.getInstance().getSystemLocale(),format, getDebt());
	}

	/**
	 * Minimum balance for cashless use; isPaymentBlocked compares the account balance against it
	 * only when the client uses that rule.
	 */
	private static double getPendingSum() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null ? clientInfo.getMinBalanceForCashless() : 0;
	}

	public static double getMaxDebt() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null ? clientInfo.getMinBalance() : 0;
	}

	private static double getCurrentSum() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null ? clientInfo.getBalance(): 0;
	}

	/**
	 * True only when card payment is on, no card saving or confirmation is pending, and the
	 * balance clears each active threshold by more than the minimum payment. Example: balance 500,
	 * cashless minimum 300 and minimum payment 100 pass the cashless check, since 500 - 300 = 200
	 * > 100.
	 */
	public static boolean isPaymentBlocked()
	{
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null)
			return false;

		double currentSum = getCurrentSum();

		boolean useMinBalanceForCashless = ClientInfoRepository.getInstance().getCurrentClient().isUseMinBalanceForUseCashless();
		double pendingSum = getPendingSum();

		boolean overdue = isOverdue();
		double maxDebt = getMaxDebt();

		// Card saving counts only while isPaymentRequired is true; null payment options mean
		// nothing is required.
		boolean needSavingCard = PaymentManager.getInstance().getPaymentOptions() != null && PaymentManager.getInstance().getPaymentOptions().isCardSavingRequired() && isPaymentRequired();

		// Confirmation counts only when both the PaymentSettings flag and the payment options ask
		// for it.
		boolean needCardConfirmation = PaymentSettings.isCardConfirmationRequired()
				&& PaymentManager.getInstance().getPaymentOptions() != null && PaymentManager.getInstance().getPaymentOptions().isConfirmationRequired();

		boolean needGooglePayConfirmation = PaymentSettings.isCardConfirmationRequired()
				&& PaymentManager.getInstance().getPaymentOptions() != null && PaymentManager.getInstance().getPaymentOptions().isConfirmationRequired();

		double minPayment = 0;

		// When no payment options exist the minimum payment stays 0. The calls above also treat
		// missing options as requiring nothing.
		if (PaymentManager.getInstance().getPaymentOptions()!= null) {
			minPayment = PaymentManager.getInstance().getPaymentOptions().getMinPayment();
		}

		boolean isAllowedToUsePayments = hasCardPayment() && !needSavingCard &&
				!needCardConfirmation && !needGooglePayConfirmation;

		// Each threshold applies only when its client flag is set, and the comparisons are strict,
		// so a surplus exactly equal to minPayment fails.
		return isAllowedToUsePayments
				&& (!useMinBalanceForCashless || (currentSum >= pendingSum && currentSum - pendingSum > minPayment))
				&& (!overdue || (currentSum > maxDebt && currentSum - maxDebt > minPayment));
	}

	/**
	 * Individual clients with an employee name need both the family cashless flag and a cashless
	 * account; other clients need only the cashless account flag. A null client gives false.
	 */
	public static boolean isCashOnly() {
    	ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    	if (clientInfo != null) {
    	    if (clientInfo.isIndividualWithEmployeeName()) {
				return clientInfo.isFamilyAccountUseCashless() && clientInfo.isUseCashlessAccount();
			} else {
    	        return clientInfo.isUseCashlessAccount();
            }
        } else {
    	    return false;
        }
	}

	public static boolean isPaymentsEnabled() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null && clientInfo.isCanUseBonus();
	}

	public static boolean hasCardPayment() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null && clientInfo.isUseCashless();
	}

	public static boolean isOverdue() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		return clientInfo != null && clientInfo.isUseMinBalance();
	}

}
