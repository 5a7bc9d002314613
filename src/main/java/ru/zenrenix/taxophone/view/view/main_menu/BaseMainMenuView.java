/*
 * Provides an abstract scrollable main-menu view with protected helpers that subclasses use to
 * shape the menu from global state. Each predicate reads the ClientInfoRepository, PaymentManager
 * or CrewManager singleton at call time and caches nothing, so results follow whatever those
 * managers hold at that moment. One helper renders a drawable resource to a Bitmap through an
 * off-screen IconView.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import ui.widgets.OverScrollView;

import java.util.List;

import clientinfo.ClientInfoRepository;
import app.crew.CrewManager;
import app.order.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.IconView;

public abstract class BaseMainMenuView extends OverScrollView {
  protected Bitmap cachedBitmap;
  protected Bitmap iconBitmap;
  protected Drawable iconDrawable;
  protected Drawable placeholderDrawable;
  protected Bitmap sberPayBitmap;
  protected Drawable sberPayDrawable;

  public BaseMainMenuView(Context context) {
    super(context);
  }

  /**
   * Builds a throwaway IconView, optionally tints it, and rasterizes it with
   * BitmapUtils.viewToBitmap without attaching it to the window.
   */
  protected Bitmap createIconBitmap(int drawableResId, boolean applyTint) {
    IconView iconView = new IconView(getContext());
    iconView.setIcon(drawableResId);

    if (applyTint) {
      iconView.applyTint();
    }

    return BitmapUtils.viewToBitmap(iconView);
  }

  /**
   * A null list and a single client both yield false; only two or more clients give true.
   */
  protected boolean hasMultipleClients() {
    List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
    return clients != null && clients.size() > 1;
  }

  /**
   * Returns the current client's isEntity flag, and false when no client is selected.
   */
  protected boolean isClientRestricted() {
    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
    if (client != null) return client.isEntity();
    return false;
  }

  protected boolean isClientPrepaid() {
    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
    return client != null && client.isIndividualWithEmployeeName();
  }

  protected boolean isClientCorporate() {
    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
    return client != null && client.isIndividualFamilyAccount();
  }

  protected boolean isClientVip() {
    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

    if (client != null) {
      return client.isIndividual();
    }

    return false;
  }

  /**
   * Needs both the secure card flag and a payment distance above zero; a distance of 0 gives false
   * even with the flag on.
   */
  protected static boolean hasPositiveBalance() {
    return PaymentManager.getInstance().isSecureCardEnabled() && PaymentManager.getInstance().getPaymentDistance() > 0;
  }

  /**
   * True when bonuses are switched on, or when an effective bonus sum above zero exists with the
   * use-bonus flag off; null options give false.
   */
  protected boolean isPaymentOptionsAvailable() {
    PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
    return paymentOptions != null && (paymentOptions.isUseBonus() || paymentOptions.getEffectiveBonusSum() > 0);
  }

  /**
   * Auction orders must be enabled on both the current client and the current crew type, and a
   * missing client or crew type gives false; isCrewAllowed applies the same test to a crew type
   * passed in.
   */
  protected static boolean isCrewTypeAllowed() {
    CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

    return client != null && client.isUseAuctionOrders() && currentCrewType != null && currentCrewType.isUseAuctionOrders();
  }

  protected static boolean isPreorderAvailable() {
    return CrewManager.getInstance().isCrewActive();
  }

  /**
   * Both this and getOrderButtonText key off CrewManager.isCrewActive(), so the button's text mode
   * and its string switch together.
   */
  protected static FooterButtonView.TextMode getOrderButtonType() {
    return isPreorderAvailable() ? FooterButtonView.TextMode.LONG_DOUBLE_LINE : FooterButtonView.TextMode.DOUBLE_WORD;
  }

  protected static int getOrderButtonText() {
    return CrewManager.getInstance().isCrewActive() ? R.string.offer_dialog_negative_line_break : R.string.create_order_btn_text;
  }

  /**
   * True only when the card whose id matches the selected card id in the payment options is a
   * SberPay card; a null or empty card list gives false.
   */
  protected boolean hasSelectedPaymentMethod() {
    List<BankCard> cards = PaymentManager.getInstance().getCardsList();

    if (cards != null && !cards.isEmpty()) {
      String selectedCardId = PaymentManager.getInstance().getPaymentOptions().getSelectedCardId();

      for (BankCard card : cards) {
        if (card != null && card.getId().equals(selectedCardId) && card.isSberPay()) {
          return true;
        }
      }
    }

    return false;
  }

  protected boolean isCrewAllowed(CrewType currentCrewType) {
    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
    return client != null && client.isUseAuctionOrders() && currentCrewType != null && currentCrewType.isUseAuctionOrders();
  }

  /**
   * isClientCorporate fetches the current client again, so this needs the family-account flag and
   * hasEmployees() on the same client.
   */
  protected boolean isClientActive() {
    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    return clientInfo != null && isClientCorporate() && clientInfo.hasEmployees();
  }
}
