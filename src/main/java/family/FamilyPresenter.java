/*
 * Presenter contract for the family views: a ViewCallback over FamilyView2 that refreshes the list
 * and exposes payment, analytics and logging collaborators. It reports entered codes and chosen
 * bank cards back through a Callbacks object set on it.
 */
package family;

import app.analytics.Analytics;
import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import app.ui.base.ViewCallback;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCardInfo;

public interface FamilyPresenter extends ViewCallback<FamilyView2> {
    void setCallbacks(Callbacks callbacks);

    void refreshList();

    PaymentManager getSettings();

    Analytics getNavigator();

    DebugLogger getLogger();

    void showProgress();

    void hideKeyboard();

    boolean isInviteAllowed();

    interface Callbacks {
        void onCodeEntered(String code);

        void onPaymentSelected(BankCardInfo info);
    }
}
