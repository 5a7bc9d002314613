/*
 * Exposes payment settings held in AddressCache: flags answered by whether a key is present,
 * strings and numbers read by key, and a commission label assembled from a percent part and a
 * fixed part. Nothing is stored here; each call reads the cache again.
 */
package payment2;

import android.text.TextUtils;

import app.cache.AddressCache;

import app.order.payment.PaymentManager;

import java.text.DecimalFormat;

public class PaymentSettings
{
    /**
     * A flag is on when AddressCache holds its key; the stored value itself is not read here.
     */
    public static boolean isPaymentAgreementRequired() {
        return AddressCache.getInstance().hasKey("payment_use_agreement");
    }

    public static boolean hasPaymentSystem() {
		return !TextUtils.isEmpty(getPaymentSystem());
	}

	public static boolean isQrPaymentEnabled() {
		return AddressCache.getInstance().hasKey("use_qr_payment");
	}

	public static boolean isGpayEnabled() {
		return AddressCache.getInstance().hasKey("gpay_enable");
	}

	public static boolean isSberpayEnabled() {
		return AddressCache.getInstance().hasKey("sberpay_enable");
	}

	public static boolean canChangeBonusSumAtFinish() {
		return AddressCache.getInstance().hasKey("can_change_bonus_sum_at_finish_order");
	}

	public static boolean canChangePaymentType() {
		return AddressCache.getInstance().hasKey("can_change_payment_type");
	}

	public static boolean canChangePersonalAccount() {
		return AddressCache.getInstance().hasKey("change_personal_account");
	}

    public static boolean isCardConfirmationRequired() {
		return AddressCache.getInstance().hasKey("payment_card_requires_confirmation");
	}

    public static String getPaymentAgreementName() {
		return AddressCache.getInstance().getStringValue("payment_agreement_name");
	}

	/**
	 * Fixed part of the commission; only values above zero produce text.
	 */
	private static double getAdditionalCommission() {
		return AddressCache.getInstance().getDoubleValue("payment_additional_comission");
	}

	/**
	 * The number is formatted with the pattern returned by PaymentManager's getGatewayToken; a
	 * zero or negative commission gives an empty string.
	 */
	public static String getAdditionalCommissionText() {
		double commission = getAdditionalCommission();
		return commission > 0 ? String.format(PaymentManager.getInstance().getGatewayToken(), commission) : "";
	}

	private static double getCommissionPercent() {
		return AddressCache.getInstance().getDoubleValue("payment_comission_percent");
	}

	/**
	 * "#.##" keeps at most two decimals and drops trailing zeros: 2.5 gives "2.5", 3.0 gives "3"
	 * and 1.256 gives "1.26"; zero or less gives "".
	 */
	public static String getCommissionPercentText() {
		return getCommissionPercent() > 0 ? new DecimalFormat("#.##").format(getCommissionPercent()) : "";
	}

	/**
	 * The cached integer is returned as is; no default is applied here.
	 */
	public static int getCardLimit() {
    	return AddressCache.getInstance().getIntValue("card_limit");
	}

	/**
	 * Joins whichever parts are non-empty: percent 2.5 with fixed text "10" gives "2.5% + 10",
	 * percent alone gives "2.5%", fixed alone gives "10", and neither gives "".
	 */
	public static String getCommissionLabel() {
		String percentText = getCommissionPercentText();
		String additionalText = getAdditionalCommissionText();

		if (!TextUtils.isEmpty(percentText) && !TextUtils.isEmpty(additionalText))
			return String.format("%1$s%% + %2$s", percentText, additionalText);

		if (!TextUtils.isEmpty(percentText))
			return String.format("%1$s%%", percentText);

		if (!TextUtils.isEmpty(additionalText))
			return additionalText;

		return "";
	}

	public static String getCountryCode() {
        return AddressCache.getInstance().getStringValue("country_code");
    }

	public static String getPaymentCurrency() {
        return AddressCache.getInstance().getStringValue("payment_currency");
	}

	/**
	 * Falls back to "%.2f" when unset, so getDebtText has a pattern to format with; 12.5 then
	 * prints as "12.50".
	 */
	public static String getCurrencyFormat() {
        String result = AddressCache.getInstance().getStringValue("currency_format");

		if(TextUtils.isEmpty(result)) {
			return "%.2f";
		}

		return result;
    }

	/**
	 * Same "%.2f" fallback as getCurrencyFormat, for plain numbers.
	 */
	public static String getFloatFormat() {
		String result = AddressCache.getInstance().getStringValue("float_format");

		if(TextUtils.isEmpty(result)) {
			return "%.2f";
		}

		return result;
	}

    public static String getGatewayMerchantId() {
        return AddressCache.getInstance().getStringValue("gateway_merchant_id");
    }

    public static String getGateway() {
        return AddressCache.getInstance().getStringValue("gateway");
    }

	public static String getPaymentSystem() {
		return AddressCache.getInstance().getStringValue("payment_system");
	}

	public static String getRegisterCardType() {
		return AddressCache.getInstance().getStringValue("register_card_type");
	}

	public static boolean isGpayConfirmationRequired() {
		return AddressCache.getInstance().hasKey("gpay_payment_requires_confirmation");
	}

	public static boolean isCashIndividualHidden() {
		return AddressCache.getInstance().hasKey("hide_cash_individual");
	}

	public static boolean shouldShowBonusBalanceHint() {
		return AddressCache.getInstance().hasKey("show_bonus_balance_hint");
	}

	public static boolean isPaymentMethodHidden() {
		return AddressCache.getInstance().hasKey("hide_payment_method");
	}

	public static String getPaymentText() {
		return AddressCache.getInstance().getStringValue("payment_text");
	}

	public static boolean isSberpayConfirmationRequired() {
		return AddressCache.getInstance().hasKey("sberpay_payment_requires_confirmation");
	}
}
