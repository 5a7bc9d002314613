/*
 * Stores and reads payment choices for orders and clients in PrefsStore, building each key from a
 * fixed prefix plus ids and the current program key. Static fields programKey, profileKey and
 * profileId are refreshed by loadProgramKey, loadClientKey and loadProfileId just before a key is
 * built, so the accessors that use them call the needed loaders first. When loadProgramKey finds
 * no program key, those accessors skip the store and return null, false, "" or "cash".
 * resolvePaymentType turns the stored choice, or a fallback chain over client and PaymentManager
 * state, into one of six payment type strings.
 */
package payment2;

import android.text.TextUtils;

import clientinfo.ClientInfoRepository;

import app.order3.Order;

import order.OrderManager;

import app.order.payment.PaymentManager;

import prefs.PrefsStore;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.events.VirtualServiceManager;

public class PaymentSelection
{
	/**
	 * Last resolved service name; the key builders below read it, so it is current only after
	 * loadProgramKey has run.
	 */
	private static String programKey;
	/**
	 * Client id as text, taken from the current order or else the current client; set by
	 * loadClientKey.
	 */
	private static String profileKey;
	/**
	 * Current order id as text, or "0" without an order; set by loadProfileId and used as the
	 * order part of selection keys.
	 */
	private static String profileId;

	/**
	 * The key is the prefix, then the order key, the program key and the client id: order "42",
	 * program "p1" and client 7 give "device_info42p17".
	 */
	static private String deviceInfoKey(final String orderKey)
	{
		return "device_info" + orderKey + programKey + getClientId();
	}

	/**
	 * Same layout as deviceInfoKey with its own prefix, so the two values never share a key.
	 */
	static private String gpayTransactionKey(final String orderKey)
	{
		return "gpay_tran" + orderKey + programKey + getClientId();
	}


	static public String getOrderPayCardId(final long orderId)
	{
		return loadProgramKey() ? PrefsStore.getString("order_pay_card_id" + orderId + programKey) : "";
	}

	/**
	 * Reads the per-client slot "selected_payment_type0" + program + id. With no current order
	 * profileId is "0", so resolvePaymentType reads this same key.
	 */
	static public String getSelectedPaymentTypeFor(final int profileId)
	{
		return loadProgramKey() ? PrefsStore.getString("selected_payment_type0" + programKey + profileId) : null;
	}

	/**
	 * Reads the per-client card slot that setSelectedCardIdForClient writes; an empty stored value
	 * comes back as null.
	 */
	static public String getSelectedCardIdFromKey(final String key)
	{
		if (TextUtils.isEmpty(key) || !loadProgramKey())
			return null;

		String cardId = PrefsStore.getString("selected_card_id0" + programKey + key);
		return TextUtils.isEmpty(cardId) ? null : cardId;
	}

	/**
	 * Card chosen for the current order under the current client key.
	 */
	static public String getSelectedCardIdDefault()
	{
		return loadProfileId() ? getSelectedCardIdFor(profileId) : null;
	}


	static public String getSelectedCardIdFor(final String key)
	{
		return loadProgramKey() && loadClientKey() ? PrefsStore.getString("selected_card_id" + key + programKey + profileKey) : null;
	}

	/**
	 * Unlike the other card lookups, this key has no program key part, so its value does not
	 * change with the selected service.
	 */
	static public String getSelectedCardIdByKeys(String bankName, String bankCard)
	{
		if (TextUtils.isEmpty(bankName) || TextUtils.isEmpty(bankCard) || !loadClientKey())
			return null;
		return PrefsStore.getString("selected_card_id" + bankName + bankCard + profileKey);
	}

	/**
	 * The argument is used as the client id, while the order part of the key comes from the
	 * current order via loadProfileId.
	 */
	static public String getPaymentType(final int profileId)
	{
		return loadProfileId() ? resolvePaymentType(PaymentSelection.profileId, profileId) : "cash";
	}

	/**
	 * Fallback when no known type is stored: "cashless" if isCashPaymentAllowedForClient, then
	 * "gPay" if PaymentManager requires it, then "card" if the individual client has cards under
	 * its payment gate owner or, outside single-driver mode, any saved cards, else "cash".
	 */
	private static String resolvePaymentType(final String profileId, final int clientId)
	{
		if (!loadProgramKey())
			return "cash";

		String pt = PrefsStore.getString("selected_payment_type" + profileId + programKey + clientId);

		final ClientInfo clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);

		// individual clients fall back to the selection stored for client 0
		if (TextUtils.isEmpty(pt) && clientInfo != null &&
				clientInfo.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
			pt = PrefsStore.getString("selected_payment_type" + profileId + programKey + 0);
		}

		final PaymentManager paymentManager = PaymentManager.getInstance();

		// Any of the six known values is returned as stored; anything else falls through to the
		// fallback chain below.
		switch (pt)
		{
			case "cashless":
            case "cash":
            case "cashless_n_cash":
            case "card":
            case "gPay":
            case "qr":
                return pt;
		}

		if (ClientPaymentState.isCashPaymentAllowedForClient(clientId)) {
			return "cashless";
		}

        if(paymentManager.isSberRequired())
            return "gPay";

		if (isCardAllowedForClient(clientId)) {
			return "card";
		}

        if (!paymentManager.isSingleDriver() && paymentManager.hasCardsForClient(clientInfo)) {
		    return "card";
        }

        return "cash";
	}

	/**
	 * Uses the current client id, or the stored one, together with the current order's key.
	 */
	static public String getCurrentPaymentType()
	{
		return getPaymentType(PaymentSelection.getClientId());
	}

	/**
	 * Here the caller supplies the order part of the key instead of the current order.
	 */
	static public String getPaymentTypeFor(final String key)
	{
		return resolvePaymentType(key, getClientId());
	}


	static public boolean isBonusOrderFinished(final long orderId)
	{
		return loadProgramKey() && PrefsStore.getBoolean("bonus_order_finished" + orderId + programKey, false);
	}

	static public boolean isOrderWithBonus(final long orderId)
	{
		return loadProgramKey() && PrefsStore.getBoolean("order_with_bonus" + orderId + programKey, false);
	}

	static public boolean isCardPaymentInProgress(final long orderId)
	{
		return loadProgramKey() && PrefsStore.getBoolean(cardPaymentInProgressKey(orderId), false);
	}

	/**
	 * These per-card flags are keyed only by card and device account, not by program or order, so
	 * they stay the same across services and orders.
	 */
	static public boolean isCashlessChanged(String cardId, String deviceAccountId)
	{
		return PrefsStore.getFlag("cashless_changed" + cardId + deviceAccountId);
	}

	static public boolean isNonAutoPaymentCash(String cardId, String deviceAccountId)
	{
		return PrefsStore.getFlag("non_auto_payment_cash" + cardId + deviceAccountId);
	}

	static public boolean isOrderPayByGoogle(final long orderId)
	{
		return loadProgramKey() && PrefsStore.getFlag("order_pay_by_google" + orderId + programKey);
	}

	static public boolean isSelectedBonuses()
	{
		return loadProfileId() && isSelectedBonusesFor(profileId);
	}

	static public boolean isSelectedBonusesFor(final String key)
	{
		return loadProgramKey() && PrefsStore.getFlag("is_selected_bonuses" + key + programKey);
	}


	static public void clearCachedPaymentId(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.remove("cached_payment_id" + orderId + programKey);
	}

	static public void clearCardPaymentInProgress(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.remove(cardPaymentInProgressKey(orderId));
	}

	/**
	 * Clears the per-client card slot, the one getSelectedCardIdFromKey reads when the key is a
	 * client id.
	 */
	static public void clearSelectedCardId(final String key)
	{
		if (!TextUtils.isEmpty(key) && loadProgramKey())
			PrefsStore.remove("selected_card_id0" + programKey + key);
	}

	/**
	 * Writes false rather than removing the key.
	 */
	static public void clearSelectedBonuses()
	{
		if (loadProgramKey() && loadProfileId())
		{
			PrefsStore.putBoolean("is_selected_bonuses" + profileId + programKey, false);
		}
	}


	static public void setCashlessChanged(boolean isChanged, String cardId, String deviceAccountId)
	{
		PrefsStore.putBoolean("cashless_changed" + cardId + deviceAccountId, isChanged);
	}

	/**
	 * Stored under the current order's id; getDeviceInfo reads it back and clearDeviceInfo removes
	 * it when given that same order key.
	 */
	static public void setDeviceInfo(final String format)
	{
		if (loadProgramKey() && loadProfileId() && !TextUtils.isEmpty(format))
			PrefsStore.putString(deviceInfoKey(profileId), format);
	}

	static public void setGpayTransaction(final String id)
	{
		if (loadProgramKey() && loadProfileId() && !TextUtils.isEmpty(id))
			PrefsStore.putString(gpayTransactionKey(profileId), id);
	}


	static public void setCachedPaymentId(final long orderId, final String paymentId)
	{
		if (loadProgramKey())
			PrefsStore.putString("cached_payment_id" + orderId + programKey, paymentId);
	}

	static public void setBonusOptionMax(final long orderId, final boolean enable)
	{
		if (loadProgramKey())
			PrefsStore.putBoolean("bonus_option_max" + orderId + programKey, enable);
	}


	/**
	 * Prefers the current order's client id, so card keys follow the order's client rather than
	 * the logged-in one.
	 */
	private static boolean loadClientKey()
	{
		final Order order = OrderManager.getInstance().getCurrentOrder();
		profileKey = String.valueOf(order != null ? order.getClientId() : getClientId());
		return !TextUtils.isEmpty(profileKey);
	}

	static public void setBonusOrderFinished(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.putBoolean("bonus_order_finished" + orderId + programKey, true);
	}


	/**
	 * Without a current order the profile id is "0", so order-keyed selections land in the same
	 * slot layout as the per-client ones.
	 */
	private static boolean loadProfileId()
	{
		final Order order = OrderManager.getInstance().getCurrentOrder();
		profileId = order == null ? "0" : String.valueOf(order.getId());
		return !TextUtils.isEmpty(profileId);
	}


	static public void setOrderWithBonus(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.putBoolean("order_with_bonus" + orderId + programKey, true);
	}

	/**
	 * The selected virtual service name is used first, and the stored "LastProgramKey" is the
	 * fallback when it is null or empty. False makes callers skip their read or write.
	 */
	private static boolean loadProgramKey()
	{
		programKey = VirtualServiceManager.getInstance().getSelectedServiceName();

		if (programKey == null || programKey.isEmpty())
			programKey = PrefsStore.getString("LastProgramKey");

		return !TextUtils.isEmpty(programKey);
	}


	static public void setCardPaymentInProgress(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.putBoolean(cardPaymentInProgressKey(orderId), true);
	}


	static public void clearDeviceInfo(final String orderKey)
	{
		if (!TextUtils.isEmpty(orderKey) && loadProgramKey())
			PrefsStore.remove(deviceInfoKey(orderKey));
	}


	static public void setNonAutoPaymentCash(final String cardId, final String deviceId, final boolean val)
	{
		PrefsStore.putBoolean("non_auto_payment_cash" + cardId + deviceId, val);
	}


	static public void clearGpayTransaction(final String tag)
	{
		if (!TextUtils.isEmpty(tag) && loadProgramKey())
			PrefsStore.remove(gpayTransactionKey(tag));
	}


	static public void setOrderPayByGoogle(final long orderId, final boolean enable)
	{
		if (loadProgramKey())
			PrefsStore.putBoolean("order_pay_by_google" + orderId + programKey, enable);
	}


	/**
	 * Forgets the default card selection when it is the removed card.
	 */
	static public void removeCardId(final String cardId)
	{
		// Compared case-insensitively against the current order's default card before clearing.
		if (!TextUtils.isEmpty(cardId) && cardId.equalsIgnoreCase(getSelectedCardIdDefault()))
			clearSelectedCardIdFor(cardId);
	}

	/**
	 * The key removed is built from profileId, programKey and profileKey, not from cardId, which
	 * only has to be non-empty.
	 */
	static public void clearSelectedCardIdFor(final String cardId)
	{
		if (!TextUtils.isEmpty(cardId) && loadProgramKey() && loadClientKey())
			PrefsStore.remove("selected_card_id" + profileId + programKey + profileKey);
	}


	static public void setOrderPayCardId(final long orderId, final String cardId)
	{
		if (loadProgramKey())
			PrefsStore.putString("order_pay_card_id" + orderId + programKey, cardId);
	}


	static public void clearSelectedPaymentType()
	{
		if (loadProfileId()) clearPaymentKeys(profileId);
	}


	static public void setSelectedBonuses(final boolean val)
	{
		if (loadProgramKey() && loadProfileId())
		{
			PrefsStore.putBoolean("is_selected_bonuses" + profileId + programKey, val);
		}
	}


	/**
	 * Removes the type, card, bonus and gpay values stored for one order key; the type key uses
	 * the current client id, as setSelectedPaymentType writes it.
	 */
	static public void clearPaymentKeys(final String orderKey)
	{
		if (loadProgramKey() && loadClientKey())
		{
			PrefsStore.remove("selected_payment_type" + orderKey + programKey + getClientId());
			PrefsStore.remove("selected_card_id" + orderKey + programKey + profileKey);
			PrefsStore.remove("is_selected_bonuses" + orderKey + programKey);
			PrefsStore.remove(gpayTransactionKey(orderKey) + getClientId());
			PrefsStore.remove(gpayTransactionKey(orderKey));
		}
	}


	static public void setSelectedCardIdFor(final String cardId)
	{
		if (loadProgramKey() && loadProfileId() && loadClientKey())
			PrefsStore.putString("selected_card_id" + profileId + programKey + profileKey, cardId);
	}

	/**
	 * Clears both per-client slots, payment type and card, for the given client.
	 */
	static public void clearPaymentTypeFor(int clientId) {
		clearSelectedPaymentTypeFor(clientId);
		clearSelectedCardId(String.valueOf(clientId));
	}

	static public void setSelectedCardIdForClient(final String cardId, final int clientId)
	{
		// Stored under the "0" profile key, the one getSelectedCardIdFromKey reads.
		if (loadProgramKey())
			PrefsStore.putString("selected_card_id0" + programKey + clientId, cardId);
	}


	static public void clearBonusOptionMax(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.remove("bonus_option_max" + orderId + programKey);
	}


	/**
	 * The client id comes from the current client, or the stored one, matching what
	 * getCurrentPaymentType passes when resolving.
	 */
	static public void setSelectedPaymentType(final String pt)
	{
		final int clientId = PaymentSelection.getClientId();
		if (loadProgramKey() && loadProfileId())
			PrefsStore.putString("selected_payment_type" + profileId + programKey + clientId, pt);
	}


	static public void clearBonusOrderFinished(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.remove("bonus_order_finished" + orderId + programKey);
	}


	static public void setSelectedPaymentTypeFor(final String pt, final int profileId)
	{
		if (loadProgramKey())
			PrefsStore.putString("selected_payment_type0" + programKey + profileId, pt);
	}


	/**
	 * Does nothing when there is no current order.
	 */
	static public void clearOrderWithBonusForProgram()
	{

		final Order order = OrderManager.getInstance().getCurrentOrder();
		if (order != null) clearOrderWithBonus(order.getId());
	}

	/**
	 * Only individual clients with an employee name qualify, and only when their payment gate
	 * owner id is set and PaymentManager has cards for it.
	 */
	private static boolean isCardAllowedForClient(int clientId) {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().findClientById(clientId);
		if (clientInfo == null) return false;
		if (!clientInfo.isIndividualWithEmployeeName()) return false;

		String accountId = clientInfo.getPaymentGateOwnerId();

		if (accountId == null || accountId.isEmpty()) return false;

		return !PaymentManager.getInstance().getCardsForOrder(accountId).isEmpty();
	}


	static public void clearOrderWithBonus(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.remove("order_with_bonus" + orderId + programKey);
	}

	static public void clearCashlessChanged(String cardId, String deviceAccountId)
	{
		PrefsStore.remove("cashless_changed" + cardId + deviceAccountId);
	}

	static public void clearNonAutoPaymentCash(String cardId, String deviceAccountId)
	{
		PrefsStore.remove("non_auto_payment_cash" + cardId + deviceAccountId);
	}

	static public void clearOrderPayByGoogle(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.remove("order_pay_by_google" + orderId + programKey);
	}


	static public void clearOrderPayCardId(final long orderId)
	{
		if (loadProgramKey())
			PrefsStore.remove("order_pay_card_id" + orderId + programKey);
	}


	static public void clearSelectedPaymentTypeFor(final int profileId)
	{
		if (loadProgramKey())
			PrefsStore.remove("selected_payment_type0" + programKey + profileId);
	}

	static public boolean isBonusOptionMax(final long orderId)
	{
		return loadProgramKey() && PrefsStore.getBoolean("bonus_option_max" + orderId + programKey, false);
	}


	static public String getCachedPaymentId(final long orderId)
	{
		return loadProgramKey() ? PrefsStore.getString("cached_payment_id" + orderId + programKey) : null;
	}


	/**
	 * Keyed by order id and program key like the other order flags, so loadProgramKey must run
	 * before this is built.
	 */
	static private String cardPaymentInProgressKey(final long orderId)
	{
		return "card_payment_in_progress" + orderId + programKey;
	}


	/**
	 * Falls back to the stored "client_id" when no current client is loaded; a negative stored
	 * value becomes 0, the same id that resolvePaymentType uses for its fallback slot.
	 */
	private static int getClientId() {
		int clientId;
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo != null) {
            clientId = clientInfo.getClientId();
        } else {
			clientId = PrefsStore.getInt("client_id");
            clientId = clientId > 0 ? clientId : 0;
        }
		return clientId;
	}

	/**
	 * loadProfileId is called, but the key uses the supplied order key.
	 */
	static public String getDeviceInfo(final String orderKey)
	{
		return loadProgramKey() && loadProfileId() ? PrefsStore.getString(deviceInfoKey(orderKey)) : null;
	}

	static public String getGpayTransaction(final String tag)
	{
		return loadProgramKey() && loadProfileId() ? PrefsStore.getString(gpayTransactionKey(tag)) : null;
	}

}
