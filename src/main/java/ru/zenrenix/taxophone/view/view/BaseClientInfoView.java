/*
 * Abstract base for client-info views in which each subclass supplies the selected ClientInfo. The
 * helpers combine that client with the PaymentManager singleton to derive flags, show messages
 * through EmailSender, and forward message ids to a PermissionsActivity host. Subclasses share one
 * CompositeDisposable for their subscriptions.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import ui.widgets.OverScrollView;

import app.util.EmailSender;

import app.order.payment.PaymentManager;

import app.rx.schedulers.DebugLogger;

import io.reactivex.disposables.CompositeDisposable;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

public abstract class BaseClientInfoView extends OverScrollView {

    /**
     * Shared with subclasses; nothing in this class adds to it or disposes it.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();

    public BaseClientInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * May return null; every helper below treats null as no client selected.
     */
    protected abstract ClientInfo getSelectedClientInfo();

    protected boolean resolveFlag(boolean defaultValue) {
        ClientInfo clientInfo = getSelectedClientInfo();
        // The default is used only when there is no client; otherwise the client's flag wins and
        // defaultValue is ignored.
        return clientInfo == null ? defaultValue : clientInfo.isIndividualWithEmployeeName();
    }

    protected boolean isPaymentBlocked() {
        ClientInfo clientInfo = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The base test is driver mode with Gpay disabled for the client. With a client, that
        // client must also be family, without-employee or entity; with driver mode on, Gpay off
        // and an entity client, the result is true, while a client of none of those three kinds
        // gives false.
        return clientInfo == null
                ? (paymentManager.isDriverMode() && !paymentManager.isGpayEnabledForClient())
                : ((paymentManager.isDriverMode() && !paymentManager.isGpayEnabledForClient())
                && (clientInfo.isIndividualFamilyAccount()
                || clientInfo.isIndividualWithoutEmployee()
                || clientInfo.isEntity()));
    }

    protected void showMessage(String msg) {
        // Null or empty messages are dropped, so setFlagL(true) runs only after a message has
        // actually been shown.
        if (!(msg == null || msg.isEmpty())) {
            EmailSender.show(getContext(), msg, DebugLogger.getInstance());
            PaymentManager.getInstance().setFlagL(true);
        }
    }

    protected void requestPermissions(int msgCode) {
        // Any context that is not a PermissionsActivity makes this a no-op; msgCode is passed on
        // unchanged as a message id.
        if (getContext() instanceof PermissionsActivity) {
            PermissionsActivity activity = (PermissionsActivity) getContext();
            activity.showLayoutMessageById(msgCode);
        }
    }

}
