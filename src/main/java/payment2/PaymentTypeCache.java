/*
 * Keeps bank cards in static memory as one flat list plus lists stored per key. The flat list is
 * handed out and replaced by reference, while per-key reads return a new filtered list, so callers
 * cannot add or remove entries in the stored per-key lists through the result.
 */
package payment2;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentTypeCache {

    private static List<BankCard> paymentTypes = new ArrayList<>();
    private static final Map<String, List<BankCard>> paymentTypesByKey = new HashMap<>();

	public static void removePaymentType(BankCard paymentType) {
		paymentTypes.remove(paymentType);
	}

	/**
	 * Swaps in a fresh list, so lists obtained earlier from getPaymentTypes keep their old
	 * contents.
	 */
	public static void resetPaymentTypes() {
		paymentTypes = new ArrayList<>();
	}

	public static void clearPaymentTypesByKey() {
		paymentTypesByKey.clear();
	}

	public static List<BankCard> getPaymentTypes() {
        return paymentTypes;
    }

	public static int getPaymentTypesCount () {
	    return paymentTypes.size();
    }

	/**
	 * An empty or unknown key gives an empty list; otherwise only non-null cards marked
	 * family-available are copied.
	 */
	public static List<BankCard> getPaymentTypesForKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return new ArrayList<>();
		}

		List<BankCard> paymentTypes = paymentTypesByKey.get(key);
		if (paymentTypes != null) {
			List<BankCard> result = new ArrayList<>();
			for (BankCard paymentType: paymentTypes) {
				if (paymentType != null && paymentType.isFamilyAvailable()) {
					result.add(paymentType);
				}
			}
			return result;

		} else {
			return new ArrayList<>();
		}
	}

	public static void addPaymentType(BankCard paymentType) {
		paymentTypes.add(paymentType);
	}

	public static void setPaymentTypes(List<BankCard> paymentTypes) {
		PaymentTypeCache.paymentTypes = paymentTypes;
	}

	/**
	 * Empty keys and null lists are ignored; an existing entry for the key is replaced.
	 */
	public static void putPaymentTypesForKey(String key, List<BankCard> paymentTypes) {
		if (!TextUtils.isEmpty(key) && paymentTypes != null) {
			paymentTypesByKey.put(key, paymentTypes);
		}
	}
}
