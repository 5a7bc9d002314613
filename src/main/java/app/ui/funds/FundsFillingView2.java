/*
 * Operations the funds filling presenter drives on its view: balance, progress, error and content
 * visibility, the amount input and action button, the selected payment item, client info, the top
 * bar, and a payment options picker that reports the chosen item through a callback.
 */
package app.ui.funds;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.base.Callback;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.Unit;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface FundsFillingView2 {
    /**
     * Receives the container, progress bar and text view that show the balance.
     */
    void bindBalanceViews(View view, ProgressBar progressBar, TextView textView);
    void clearInput();
    /**
     * Returns the input widget itself, so callers can read its text or attach listeners directly.
     */
    EditText getCurrentValueEditText();
    PaymentItem getSelectedPaymentItem();
    void hideContent();
    void hideError();
    void setActionButtonEnabled(boolean enabled);

    void setActionButtonText(String text);
    void setAmount(String amount);
    void setBalanceVisible(boolean visible);
    void setClientInfo(ClientInfo clientInfo);
    void setDialogVisible(boolean visible);
    void setEditTextEnabled(boolean enabled);
    void setListElementClickable(boolean clickable);
    /**
     * The listener gets the clicked View and returns Unit, matching Kotlin's function type.
     */
    void setOnActionClick(Function1<? super View, Unit> listener);
    void setOnRetryListener(Function0<Unit> listener);
    void setPaymentEnabled(boolean enabled);
    void setProgressVisible(boolean visible);
    void setRefreshing(boolean refreshing);
    void setSelectedPaymentItem(PaymentItem paymentItem);
    void setToolbarVisible(boolean visible);
    void setTopBar(TopBarView topBarView, Callback callback);
    void showContent();
    void showError();
    /**
     * Arguments are the selection callback, five positional boolean flags, the card list, a text
     * and a closing callback; the flags carry no names, so callers must keep their order.
     */
    void showPaymentOptions(Function1<? super PaymentItem, Unit> onItemSelected, boolean firstFlag, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, boolean fifthFlag, List<? extends BankCard> cards, String text, Function0<Unit> callback);
}
