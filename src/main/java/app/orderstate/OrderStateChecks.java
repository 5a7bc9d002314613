/*
 * Static predicates for the order and payment flow. They combine the PaymentManager singleton's
 * payment options, PaymentSettings confirmation flags, ClientPaymentState and the current order's
 * state string. Every call re-reads these sources, and nothing is cached. canConfirmOrder builds
 * on isPreorderBlocked, and isPaymentDone builds on isCalcCompleted.
 */
package app.orderstate;

import app.order.payment.PaymentManager;
import order.OrderManager;
import app.order3.Order;
import payment2.ClientPaymentState;
import payment2.PaymentSettings;

public class OrderStateChecks {

	public static boolean canShowOrderDialog() {
		return PaymentManager.getInstance().getPaymentOptions().isLoaded()
				&& !PaymentSettings.isCardConfirmationRequired()
				&& PaymentManager.getInstance().getPaymentOptions().isReady()
				&& PaymentManager.getInstance().getPaymentOptions().isAllowed();
	}

	public static boolean canRequestPayment() {
		return PaymentManager.getInstance().getPaymentOptions().isLoaded()
				&& !PaymentSettings.isCardConfirmationRequired()
				&& !PaymentManager.getInstance().getPaymentOptions().isPreferred();
	}

	/**
	 * True only when no preorder block applies and the options report either a card or a fixed
	 * payment.
	 */
	public static boolean canConfirmOrder() {
		return !isPreorderBlocked()
				&& (PaymentManager.getInstance().getPaymentOptions().hasCard()
				|| PaymentManager.getInstance().getPaymentOptions().isFixed());
	}

	public static boolean canAcceptOffer() {
		return PaymentManager.getInstance().getPaymentOptions().isDefaultCard()
				&& !PaymentSettings.isSberpayConfirmationRequired()
				&& !PaymentManager.getInstance().getPaymentOptions().isPreferred();
	}

	/**
	 * With no current order this is false. The state "pay_type_defined" or "finished" gives true,
	 * and "calc_completed" counts only if cashless payment is available.
	 */
	public static boolean isPaymentDone() {
		Order order = OrderManager.getInstance().getCurrentOrder();
		if (order == null) {
			return false;
		} else {
			return "pay_type_defined".equals(order.getState())
					|| "finished".equals(order.getState())
					|| isCalcCompleted();
		}
	}

	/**
	 * Fetches the current order again and null-checks it itself, so it stays correct if called on
	 * its own.
	 */
	private static boolean isCalcCompleted() {
		Order order = OrderManager.getInstance().getCurrentOrder();
		return order != null
				&& "calc_completed".equals(order.getState())
				&& PaymentManager.getInstance().isCashlessAvailable();
	}

	/**
	 * Blocks only when the payment options are ready and the client state requires payment.
	 */
	public static boolean isPreorderBlocked() {
		return PaymentManager.getInstance().getPaymentOptions().isReady()
				&& ClientPaymentState.isPaymentRequired();
	}
}
