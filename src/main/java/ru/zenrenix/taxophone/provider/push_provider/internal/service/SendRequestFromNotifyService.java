/*
 * Runs a driver-notify request started from a notification action. Each start reads the push
 * extras and notification id and, for a positive order id, subscribes to a chain: make sure a
 * service is selected, call notifyDriverAsync, then return to the main thread. pendingRequests
 * counts chains in flight. Each callback first restores the extras and id captured for its own
 * request, then removes that id from the handler's queue and publishes the result on the loading
 * subject. It stops the service once no request remains; a success also forwards the order id and
 * vtm key to setOrderNotes.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import order.OrderManager;

import push2.PushNotificationHandler;

import java.util.HashMap;
import java.util.Map;

import app.events.VirtualServiceManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.rx.schedulers.DebugLogger;

public class SendRequestFromNotifyService extends Service {

    private Map<String, String> extras;
    private int notifyId;
    private Disposable subscription;
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Changed only in onStartCommand and in callbacks observed on the main thread, so every update
     * happens on that one thread.
     */
    private int pendingRequests;
    private final PublishSubject<Boolean> stateSubject = PushNotificationHandler.getInstance().getLoadingSubject();

    private Completable getApiSource() {
        String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (TextUtils.isEmpty(serviceName)) {
            return VirtualServiceManager.getInstance().reloadServices(true);
        }
        return Completable.complete();
    }

    /**
     * Returns 0 when the id is missing, empty or unparsable; a parse failure is logged.
     */
    private long getOrderId() {
        long result = 0;
        if (extras != null) {
            if (!extras.isEmpty()) {
                final String ORDER_ID_KEY = "order_id";
                String strOrderId = extras.get(ORDER_ID_KEY);
                if (strOrderId != null) {
                    if (!strOrderId.isEmpty()) {
                        try {
                            result = Long.parseLong(strOrderId);
                        } catch (NumberFormatException e) {
                            DebugLogger.getInstance().logException(e);
                        }
                    }
                }
            }
        }
        return result;
    }

    private void onRequestError(Throwable t) {
        if (stateSubject != null) {
            stateSubject.onNext(false);
        }
        DebugLogger.getInstance().logException(t);
        // The notification id leaves the queue on failure as well as on success.
        PushNotificationHandler.getInstance().removeFromQueue(notifyId);
        stopIfIdle();
    }

    private void onRequestSuccess() {
        PushNotificationHandler.getInstance().removeFromQueue(notifyId);
        // Reads extras, which the calling callback has just reset to this request's own values.
        sendOrderData();
        if (stateSubject != null) {
            stateSubject.onNext(true);
        }
        stopIfIdle();
    }

    private void stopIfIdle() {
        // For example, two starts make the count 2. The first completion brings it to 1 and keeps
        // the service alive; the second brings it to 0 and stops it.
        if (pendingRequests == 0) {
            stopSelf();
        }
    }

    private void sendOrderData() {
        if (extras != null) {
            if (!extras.isEmpty()) {
                final String KEY_ORDER_ID = "order_id";
                final String KEY_VTM_KEY = "vtm_key";
                String strOrderId = extras.get(KEY_ORDER_ID);
                String vtmKey = extras.get(KEY_VTM_KEY);
                if (strOrderId != null) {
                    if (!strOrderId.isEmpty()) {
                        // vtmKey is forwarded even when it is null or empty; only the order id is
                        // checked.
                        OrderManager.getInstance().setOrderNotes(strOrderId, vtmKey);
                    }
                }
            }
        }
    }

    /**
     * With no positive order id, no subscription is made and the service stops if no other
     * request is pending.
     */
    private void sendRequest() {
        long orderId = getOrderId();
        if (orderId > 0) {
            // Captured because a later onStartCommand overwrites the fields before this request
            // finishes.
            final Map<String, String> requestExtras = extras;
            final int requestNotifyId = notifyId;
            pendingRequests++;
            subscription = getApiSource()
                    .andThen(OrderManager.getInstance().notifyDriverAsync(orderId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                                pendingRequests--;
                                // Restored so that removeFromQueue and sendOrderData act on this
                                // request rather than on the latest start.
                                extras = requestExtras;
                                notifyId = requestNotifyId;
                                onRequestSuccess();
                            },
                            e -> {
                                pendingRequests--;
                                extras = requestExtras;
                                notifyId = requestNotifyId;
                                onRequestError(e);
                            });
            // The composite keeps every chain, while subscription holds only the latest, so
            // onDestroy can dispose all of them.
            requests.add(subscription);
        } else {
            // With nothing pending, the service stops at once.
            stopIfIdle();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The map stays null if the extra is absent, and getInt returns 0 for a missing
                // id.
                extras = (HashMap) bundle.get("ru.zenrenix.taxophone.push_extra");
                notifyId = bundle.getInt("NOTIFY ID");
            }
        }
        sendRequest();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Disposing cancels an in-flight request, and then neither callback runs.
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        // Once disposed, the composite also disposes anything added to it afterwards.
        requests.dispose();
        super.onDestroy();
    }

}
