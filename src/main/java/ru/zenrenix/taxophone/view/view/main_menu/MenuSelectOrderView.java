package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.view.view.CashLessItemView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * Payment methods page of the main menu and of the balance screen. It shows the payment options
 * list and passes the list's requests (bonus, promo codes, funds, family, card authorization) on to
 * the host.
 */
public class MenuSelectOrderView extends BaseMenuView implements PaymentOptionsListView.Listener {
    private final PaymentOptionsListView paymentOptionsView;
    private MenuSelectOrderListener listener;
    private boolean optionSelected;

    public MenuSelectOrderView(Context context) {
        super(context);
        // The list reports its updates to the view two levels above it, so it gets a holder.
        FrameLayout holder = new FrameLayout(context);
        paymentOptionsView = new PaymentOptionsListView(context, null);
        paymentOptionsView.setListener(this);
        holder.addView(paymentOptionsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(holder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onReadyToShow() {
        refresh();
    }

    public void refresh() {
        paymentOptionsView.refresh();
    }

    @Override
    public void setActive(boolean active) {
        paymentOptionsView.setActive(active);
    }

    public void onPageResumed() {
        setActive(true);
        refresh();
    }

    public void onPagePaused() {
        setActive(false);
    }

    /**
     * Balances are shown as loading again until the next sync reports them.
     */
    public void onScreenResumed() {
        paymentOptionsView.setUserDataLoadComplete(false);
        paymentOptionsView.refreshBonusState();
    }

    /**
     * Asks the server for the cards again and rebuilds the list with them.
     */
    public void reloadPaymentMethods() {
        pageDisposables.add(PaymentManager.getInstance().fetchCardsAsync(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> refresh(), DebugLogger.getInstance()::logException));
    }

    /**
     * True once the user picked or changed a payment option on this page.
     */
    public boolean isOptionSelected() {
        return optionSelected;
    }

    /**
     * Called by the list after it has rebuilt its rows.
     */
    public void onPaymentOptionsUpdated() {
        if (listener != null) {
            listener.onPaymentMethodsLoaded();
        }
    }

    public void setListener(MenuSelectOrderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBonusClicked() {
        if (listener != null) {
            listener.onBonusRequest();
        }
    }

    @Override
    public void onScrollStateChanged(boolean enabled, boolean toTop) {
        if (listener != null) {
            listener.onScrollableChanged(enabled);
        }
    }

    @Override
    public void onPaymentAuthorization(String paymentId) {
        if (listener != null) {
            listener.onAddCardClick(paymentId);
        }
    }

    @Override
    public void onCodesClicked() {
        if (listener != null) {
            listener.onPromoRequest();
        }
    }

    /**
     * The cashless account row's add-funds button reads "request invoice" for a client who pays by
     * invoice; then it opens the invoice request instead of the funds filling.
     */
    @Override
    public void onAddFundsClicked() {
        if (listener != null) {
            if (isInvoiceRequested(paymentOptionsView)) {
                listener.onInvoiceRequest();
            } else {
                listener.onFundsFillingClick();
            }
        }
    }

    private static boolean isInvoiceRequested(View view) {
        if (view instanceof CashLessItemView) {
            return ((CashLessItemView) view).shouldRequestInvoice();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (isInvoiceRequested(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType type) {
        optionSelected = true;
    }

    @Override
    public void onFamilyEditRequested() {
        if (listener != null) {
            listener.onFamilyClick();
        }
    }

    @Override
    public void onFamilyFundsRequested() {
        if (listener != null) {
            listener.onFamilyClick();
        }
    }

    @Override
    public void onPaymentOptionsChanged() {
        optionSelected = true;
        if (listener != null) listener.onPaymentMethodsLoaded();  // the tabs show the payment chosen
    }

    @Override
    public void onPaymentReset() {
        optionSelected = false;
    }

    public interface MenuSelectOrderListener {
        void onBonusRequest();

        void onPromoRequest();

        void onFundsFillingClick();

        /**
         * The cashless account row asks for an invoice.
         */
        void onInvoiceRequest();

        void onFamilyClick();

        /**
         * The path of the card authorization, or null to add a new card.
         */
        void onAddCardClick(String selectedCardId);

        void onPaymentMethodsLoaded();

        void onScrollableChanged(boolean scrollable);
    }
}
