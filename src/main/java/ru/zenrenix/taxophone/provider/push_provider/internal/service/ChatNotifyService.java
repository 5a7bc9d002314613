/*
 * Handles a reply typed into a chat notification. onStartCommand reads the push extras map and
 * notification id from the intent and pulls the reply text out of RemoteInput. sendChatMessage
 * then dismisses the notification and builds a ChatMessage. For a positive order id it runs an Rx
 * chain: make sure a service is selected, send the message to the driver, wait one second, load
 * the chat history into the messages field, and call createChatSessionWithTime with the last
 * history id. The outcome is published on the handler's refresh subject as true or false. extras,
 * notifyId and lastStartId are overwritten by each start command.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import order.OrderManager;

import push2.PushNotificationHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.MathUtils;
import app.util.DateUtils2;

import app.timezone.DriverTrack;

import app.events.VirtualServiceManager;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import io.reactivex.Completable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import io.reactivex.disposables.Disposable;

import app.rx.schedulers.DebugLogger;

public class ChatNotifyService extends Service {

    private Map<String, String> extras;
    private int notifyId;
    private Disposable subscription;
    private int lastStartId;
    private List<ChatMessage> messages;
    /**
     * Fetched once, when the service instance is constructed; the later null checks cover a
     * handler that returns no subject.
     */
    private final PublishSubject<Boolean> stateSubject = PushNotificationHandler.getInstance().getRefreshSubject();

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the notifyId from the latest start, which is 0 when the bundle lacked the key.
        manager.cancel(notifyId);
    }

    private ChatMessage createChatMessage(String orderMessage) {
        ChatMessage message = null;
        if (orderMessage != null) {
            if (!orderMessage.isEmpty()) {
                // Null or empty text yields a null message, which makes sendChatMessage skip the
                // send. Whitespace-only text is not empty here, so it becomes a message whose
                // trimmed text is empty.
                message = new ChatMessage(orderMessage.trim());
                message.setStatus(ChatMessage.Status.SENDING);
                message.setId(MathUtils.randomInt(0, Integer.MAX_VALUE - 1));
                message.setSender(ChatMessage.SenderType.CLIENT);
                message.setRecipient(ChatMessage.SenderType.DRIVER);

                DriverTrack driverTrack = OrderManager.getInstance().getOrderZone();
                if (driverTrack != null) {
                    // With no order zone the time is left unset.
                    message.setTime(DateUtils2.formatTime(new Date(), driverTrack));
                }
            }
        }
        return message;
    }

    /**
     * Returns the id of the last entry of the history loaded by the chain, or -1 when no history
     * has been loaded yet or it is empty.
     */
    private long getLastMessageId() {
        if (messages != null) {
            if (!messages.isEmpty()) {
                return messages.get(messages.size() - 1).getId();
            }
        }
        return -1;
    }

    private Completable getChatSource() {
        // With no service selected, the services are reloaded before anything is sent; otherwise
        // this completes at once and the chain goes straight on.
        String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        if (TextUtils.isEmpty(serviceName)) {
            return VirtualServiceManager.getInstance().reloadServices(true);
        }
        return Completable.complete();
    }

    private CharSequence getMessageText(Intent intent) {
        Bundle remoteInput;
        if (intent != null) {
            remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null) {
                // Reads the reply text stored under this key; a null intent or an intent with no
                // RemoteInput results gives null.
                return remoteInput.getCharSequence("MESSAGE_TO_DRIVER");
            }
        }
        return null;
    }

    /**
     * Returns 0 when the id is absent, empty or unparsable; for example "42" gives 42, while "abc"
     * logs the NumberFormatException and gives 0. A negative value is returned as is, and callers
     * reject it through their > 0 check.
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

    /**
     * Returns null when the key is missing or its value is empty.
     */
    private String getVtmKey() {
        String result = null;
        if (extras != null) {
            if (!extras.isEmpty()) {
                final String VTM_KEY_KEY = "vtm_key";
                String strVtmKey = extras.get(VTM_KEY_KEY);
                if (strVtmKey != null) {
                    if (!strVtmKey.isEmpty()) {
                        result = strVtmKey;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The emitted value is not inspected: the history is loaded whatever sendMessageToDriver
     * produced.
     */
    private static SingleSource<List<ChatMessage>> loadOrderChat(long orderId, Boolean ok) throws Exception {
        return OrderManager.getInstance().loadChatHistory(orderId);
    }

    private void setMessages(List<ChatMessage> messages) throws Exception {
        this.messages = messages;
    }

    private SingleSource<Long> sendMessagesToServer(long orderId, List<ChatMessage> messages) throws Exception {
        // Reads the last id from the messages field, so the doOnSuccess step that stores the
        // history has to run before this flatMap.
        return OrderManager.getInstance().createChatSessionWithTime(getLastMessageId(), orderId);
    }

    private void onMessageSent(Long result) throws Exception {
        OrderManager.getInstance().setOrderRating(getLastMessageId());
        OrderManager.getInstance().setOrderFlag(false);
        if (stateSubject != null) {
            stateSubject.onNext(true);
        }
    }

    private void onMessageError(Throwable t) throws Exception {
        if (stateSubject != null) {
            stateSubject.onNext(false);
        }
        DebugLogger.getInstance().logException(t);
    }

    private void sendChatMessage(CharSequence messageText) {
        cancelNotification();
        if (messageText != null) {
            long orderId = getOrderId();
            String vtmKey = getVtmKey();
            ChatMessage chatMessage = createChatMessage(messageText.toString());
            // Runs before the null and order id checks, so the chat listener mode is set even when
            // nothing ends up being sent.
            OrderManager.getInstance().setChatListener(ChatView.WorkMode.STATE);
            if (chatMessage != null) {
                if (orderId > 0) {
                    // Send the reply, then reload the chat history and sync it with the server
                    final int chainStartId = lastStartId;
                    // The one-second delay sits between the send and the history load, and both
                    // callbacks below run on the main thread.
                    subscription = getChatSource()
                            .andThen(OrderManager.getInstance().sendMessageToDriver(chatMessage, orderId, vtmKey))
                            .subscribeOn(Schedulers.io())
                            .delay(1000, TimeUnit.MILLISECONDS)
                            .flatMap(ok -> loadOrderChat(orderId, ok))
                            .doOnSuccess(messages -> setMessages(messages))
                            .flatMap(messages -> sendMessagesToServer(orderId, messages))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                onMessageSent(result);
                                stopSelf(chainStartId);
                            }, t -> {
                                onMessageError(t);
                                stopSelf(chainStartId);
                            });
                    // Returning here keeps the service alive until the chain completes and stops
                    // it for its own start.
                    return;
                }
            }
        }
        // Reached when the text is null, the message could not be built or the order id is not
        // positive. Plain stopSelf stops the service regardless of other starts.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            // Disposing here keeps the callbacks from publishing state or calling stopSelf after
            // the service is gone.
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The map stays null if the extra is absent; a missing "NOTIFY ID" makes getInt
                // return 0.
                extras = (HashMap) bundle.get("ru.zenrenix.taxophone.push_extra");
                notifyId = bundle.getInt("NOTIFY ID");
            }
        }
        // Recorded before sendChatMessage runs, so the chain it starts captures this start's id.
        lastStartId = startId;
        CharSequence text = getMessageText(intent);
        sendChatMessage(text);
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

}
