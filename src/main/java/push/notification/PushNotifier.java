/*
 * Turns FCM data payloads and locally built type/msg maps into posted notifications. Both entry
 * points feed dispatch, which either downloads a news picture through Glide first or posts
 * straight to the main looper. The show methods then build the notification, post it under an id
 * derived from the payload type, and vibrate once. Building first computes a group key, which on N
 * and later also posts that group's summary. On O and later it then picks or creates a channel
 * from the type, state and sound fields, and attaches a content intent plus crew-at-place or chat
 * reply/close actions. The group, channel, sound and id are each recomputed from the same map at
 * every step, so they stay in step only through these shared helpers.
 */
package push.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import app.history.HistoryRepository;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.DisplayUtils;
import app.util.MathUtils;

import clientinfo.ClientInfoRepository;

import push2.PushNotificationHandler;

import app.rx.schedulers.DebugLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.ChatNotifyService;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.ChatUtilService;
import ru.zenrenix.taxophone.provider.push_provider.internal.service.SendRequestFromNotifyService;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

/**
 * Показывает уведомления на основе FCM-пушей или локально инициированных событий.
 * <p>
 * Отвечает за формирование уведомлений (текст, картинка, канал, действия),
 * управление группами, вибрацией и очисткой каналов, а также за перенаправление
 * interaction в соответствующие экраны/сервисы.
 */
public class PushNotifier {

    /**
     * Passed to setVibrate in both builders. In the platform's pattern format the first value is
     * the delay before starting and the rest alternate on and off durations in milliseconds, so
     * this waits 1 s, vibrates 1 s, then pauses 1 s.
     */
    private static final long[] vibratePattern = new long[]{1000, 1000, 1000};

    /**
     * Обрабатывает входящее сообщение FCM. Отправляет пуш о завершении заказа в репозиторий клиента,
     * затем показывает соответствующее уведомление.
     *
     * @param message полезная нагрузка FCM
     */
    void onMessageReceived(RemoteMessage message) {
        // Runs before dispatch and independently of it, so the client repository learns of a
        // finished order even when no notification gets built, for example when the payload lacks
        // its text field.
        handleOrderFinished(message.getData());
        dispatch(message.getData());
    }

    /**
     * Отображает локальное уведомление так, как если бы пришёл его FCM-аналог.
     * Создаёт карту данных и вызывает тот же pipeline.
     *
     * @param type тип уведомления (например, "chat_message")
     * @param msg текст уведомления
     */
    void showLocal(String type, String msg) {
        // The map carries only type and msg. getTextField therefore finds text only for types that
        // read msg. Client, order-message and promo types read body and news reads header, so for
        // those types the text is null and no notification is built.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("msg", msg);
        dispatch(data);
    }

    /**
     * Отменяет все активные уведомления приложения.
     * Вызывает {@link NotificationManager#cancelAll()}.
     */
    void cancelAll() {
        // NotificationManager.cancelAll removes every notification this app posted, including the
        // group summaries posted with ids 111, 222, 333, 555 and 666.
        NotificationManager manager = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Отменяет уведомление по ID.
     *
     * @param id идентификатор уведомления, если отрицательный, то ничего не делает
     */
    void cancelNotification(int id) {
        // Zero is a real id here: getNotificationId gives it to orderState payloads without a
        // positive order_bundle_id.
        if (!(id < 0)) {
            NotificationManager manager = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
        }
    }

    /**
     * Отменяет уведомление заказа (номер 10). Ни чего не делает, если не зарегистрировано.
     */
    void cancelOrderNotification() {
        NotificationManager manager = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // 10 is the id getNotificationId assigns to orderState payloads whose order_bundle_id
            // converts to a positive number.
            manager.cancel(10);
        }
    }

    /**
     * Отменяет дефолтное уведомление (номер 0). Ни чего не делает, если не зарегистрировано.
     */
    void cancelDefaultNotification() {
        NotificationManager manager = (NotificationManager) TaxophoneApplication.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // 0 is the id getNotificationId uses for orderState payloads whose order_bundle_id is
            // missing, empty or not positive.
            manager.cancel(0);
        }
    }

    /**
     * Сообщает репозиторию клиента о завершении заказа.
     *
     * @param data полезные данные пуша
     */
    private void handleOrderFinished(Map<String, String> data) {
        // Both fields must match exactly. Calling equals on the constant keeps a missing type or
        // state from throwing.
        if ("orderState".equals(data.get("type")) && "finished".equals(data.get("state"))) {
            ClientInfoRepository.getInstance().onOrderFinished();
        }
    }

    /**
     * Основной конвейер обработки.
     * Разделяет логику при необходимости загрузки изображения (для новостей)
     * и отправляет уведомление в UI-потоке.
     *
     * @param data полезные данные пуша или локального оповещения
     */
    private void dispatch(Map<String, String> data) {
        // Only news payloads with a picture take the asynchronous path. Every other payload is
        // built and posted through a fresh main-looper Handler, even when dispatch already runs on
        // the main thread.
        if (PushNotificationHandler.getInstance().isClientNewsWithPicture(data)) {
            loadPictureAndNotify(data);
        } else {
            Context context = TaxophoneApplication.instance();
            new Handler(context.getMainLooper()).post(() -> showNotification(context, data));
        }
    }

    /**
     * @return true если в приложении есть хотя бы один свой звук уведомления
     */
    private boolean hasCustomSound(Context context) {
        // Any one of the four packaged raw sounds makes this true. In buildGroupKey that keeps
        // order payloads out of the shared ORDER_GROUP summary.
        return hasAcceptedSound(context) || hasInplaceSound(context) || hasQueueSound(context) || hasRawSound(context);
    }

    /**
     * Однократно удаляет уже созданные каналы заказов со своими звуками.
     */
    private void cleanupChannels(NotificationManager manager, Context context) {
        // Cleanup runs only while PushNotificationHandler reports no stored token, and clearStored
        // is called before any deletion.
        if (!PushNotificationHandler.getInstance().hasStoredToken()) {
            PushNotificationHandler.getInstance().clearStored();

            // A channel is deleted only when its custom sound resource is packaged and the channel
            // is already registered. The next getChannelId call then creates it again with the
            // sound URI, because the platform ignores sound changes to an existing channel.
            if (hasAcceptedSound(context) && hasChannel(manager, "ORDER_ACCEPTED_ID"))
                deleteChannel(manager, "ORDER_ACCEPTED_ID");
            if (hasInplaceSound(context) && hasChannel(manager, "ORDER_INPLACE_ID"))
                deleteChannel(manager, "ORDER_INPLACE_ID");
            if (hasQueueSound(context) && hasChannel(manager, "ORDER_QUEUE_ID"))
                deleteChannel(manager, "ORDER_QUEUE_ID");
            // The auction channel is checked with hasRawSound, the auction sound.
            if (hasRawSound(context) && hasChannel(manager, "AUCTION_DRIVERS_ID"))
                deleteChannel(manager, "AUCTION_DRIVERS_ID");
        }
    }

    /**
     * @return true если баланс изменён
     */
    private boolean isBalanceChanged(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "balance_changed");
    }

    /**
     * @return true если канал с таким id существует
     */
    private boolean hasChannel(NotificationManager manager, String channelId) {
        // Channels exist only from O on. On older versions, or for a null or empty id, this
        // answers false without querying the manager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager != null
                && channelId != null
                && !channelId.isEmpty()
                && manager.getNotificationChannel(channelId) != null;
    }

    /**
     * @return true если, это сообщение чата
     */
    private boolean isChatMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "chat_message");
    }

    /**
     * @return true если, это сообщение клиенту
     */
    private boolean isClientMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_message");
    }

    /**
     * @return true если, это сообщение клиенту по заказу
     */
    private boolean isClientOrderMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    /**
     * @return true если, это сообщение клиенту по заказу
     */
    private boolean isClientOrderMessageCheck(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_order_message");
    }

    /**
     * @return true если, это сообщение, для сотрудника пользователя
     */
    private boolean isEmployeeNotification(Map<String, String> data) {
        String type = data.get("type");

        // The same three types map to id 5 in getNotificationId and to EMPLOYEE_ORDER_CHANNEL_ID
        // in getChannelId, so a type added here has to be added to both switches as well.
        return TextUtils.equals(type, "employee_created_order") ||
                TextUtils.equals(type, "employee_finished_order") ||
                TextUtils.equals(type, "family_account_access_opened");
    }

    /**
     * @return true если пуш является действием
     */
    private boolean isActionPush(Map<String, String> data) {
        // Only the exact lowercase string "true" counts. A null map, a missing key or "TRUE" all
        // give false.
        if (data != null) {
            String action = data.get("is_action");
            return action != null && action.equals("true");
        }
        return false;
    }

    /**
     * @return true если, это новостное сообщение
     */
    private boolean isNewsMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "client_news");
    }

    private static boolean isActiveOrderState(Map<String, String> data) {
        String type = data.get("type");
        String orderId = data.get("order_bundle_id");
        // A missing or empty order_bundle_id counts as 0. For example, "42" converts to 42 and
        // makes the state active, while "0" does not.
        int order = (orderId != null && !orderId.isEmpty()) ? MathUtils.toInt(orderId) : 0;
        return TextUtils.equals(type, "orderState") && order > 0;
    }

    private boolean isOrderStateMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "orderState");
    }

    /**
     * @return true если, необходимо вибрировать
     */
    private boolean shouldVibrate(Context context, Map<String, String> data) {
        // On O and later the answer comes from the channel that getChannelId returns, which that
        // call also creates or re-registers. Vibration goes ahead unless that channel's importance
        // is IMPORTANCE_NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getChannelId(context, data);
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    NotificationChannel channel = manager.getNotificationChannel(channelId);
                    if (channel != null) {
                        channel.enableVibration(false);

                        int importance = channel.getImportance();
                        return importance != NotificationManager.IMPORTANCE_NONE;
                    }
                }
            }
        }
        // Before O, or when the manager or channel cannot be obtained, vibration is allowed.
        return true;
    }

    /**
     * @return true если, это сообщение с промокодом
     */
    private boolean isPromoCodeMessage(Map<String, String> data) {
        return TextUtils.equals(data.get("type"), "send_promo_code_to_client");
    }

    /**
     * @return true если в приложении есть raw-ресурс звука принятого заказа
     */
    private boolean hasAcceptedSound(Context context) {
        // getIdentifier returns 0 when no resource with that name and type exists, so a nonzero id
        // means the sound was packaged with the app.
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("push_sound_accepted", "raw", context.getPackageName()) != 0;
    }

    /**
     * @return true если в приложении есть raw-ресурс звука аукциона
     */
    private boolean hasRawSound(Context context) {
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("auction", "raw", context.getPackageName()) != 0;
    }

    /**
     * @return true если в приложении есть raw-ресурс звука прибытия на место
     */
    private boolean hasInplaceSound(Context context) {
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("push_sound_inplace", "raw", context.getPackageName()) != 0;
    }

    /**
     * @return true если в приложении есть raw-ресурс звука очереди
     */
    private boolean hasQueueSound(Context context) {
        return TaxophoneApplication.getApplication().getResources()
                .getIdentifier("push_sound_queue", "raw", context.getPackageName()) != 0;
    }

    /**
     * Показывает уведомление на главном потоке.
     * Вибрация выполняется, если разрешено каналом.
     *
     * @param context контекст
     * @param data    данные уведомления
     */
    private void showNotification(Context context, Map data) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // buildNotification returns null when the payload lacks its text field. In that case
        // nothing is posted and there is no vibration.
        Notification notification = buildNotification(context, data);
        if (notification != null && notificationManager != null) {
            // Reposting under a fixed id, such as 2 for chat, replaces the previous notification
            // of that type. Types that get counter or clock ids stack up instead.
            int id = getNotificationId(data);
            notificationManager.notify(id, notification);

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && shouldVibrate(context, data)) {
                // This one-shot 1000 ms vibration runs in addition to the pattern set on the
                // builder.
                v.vibrate(1000);
            }
        }
    }

    /**
     * Основной метод создания уведомления.
     * Определяет канал, текст, действия и вибрацию, возвращает готовую {@link Notification}.
     *
     * @param context контекст
     * @param data    полезные данные уведомления
     * @return построенное уведомление или null при некорректных данных
     */
    private Notification buildNotification(Context context, Map<String, String> data) {
        // buildGroupKey runs first and, on N and later, already posts the matching group summary,
        // whether or not a text field is found below.
        String groupKey = buildGroupKey(context, createLaunchIntent(context), data);

        String textField = getTextField(data);
        if (textField != null) {
            String title = getTitle(context, data);

            NotificationCompat.Builder builder;
            // On O and later the sound belongs to the channel, so only older versions set it on
            // the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getChannelId(context, data);
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setSound(getSoundUri(context, data));
            }
            Bitmap largeIcon = null;
            // The cast requires ic_launcher to resolve to a BitmapDrawable. A null result leaves
            // largeIcon null.
            BitmapDrawable launcherDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            if (launcherDrawable != null) {
                largeIcon = launcherDrawable.getBitmap();
            }
            // Priority 1 is NotificationCompat.PRIORITY_HIGH, which matters before O, where no
            // channel sets the importance. BigTextStyle shows the full text when the notification
            // is expanded.
            builder.setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(textField)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(textField))
                    .setContentIntent(createPushActivityIntent(context, data))
                    .setPriority(1)
                    .setVibrate(vibratePattern)
                    .setAutoCancel(true);

            if (groupKey != null) {
                builder.setGroup(groupKey);
            }

            builder.setSmallIcon(R.drawable.ic_notification_small);

            NotificationCompat.Action action;
            // Crew-at-place takes precedence and gets only the client-is-coming action. Chat
            // actions additionally need N, the first release with inline RemoteInput replies.
            if (PushNotificationHandler.getInstance().isCrewAtPlace(data)) {
                action = buildClientComingAction(context, data);
                builder.addAction(action);
            } else if (isChatMessage(data) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                action = buildReplyAction(context, data);
                builder.addAction(action);

                action = buildCloseAction(context, data);
                builder.addAction(action);
            }

            return builder.build();
        }

        return null;
    }

    /**
     * Строит уведомление с картинкой (big-style с Bitmap).
     *
     * @param context   контекст
     * @param data      данные уведомления
     * @param picture готовый Bitmap загруженной картинки
     * @return уведомление или null
     */
    private Notification buildPictureNotification(Context context, Map<String, String> data, Bitmap picture) {
        // Unlike the text version, the title comes from header and no content text is set. The
        // text field serves only as a non-null gate, and for news it is header itself.
        String groupKey = buildGroupKey(context, createLaunchIntent(context), data);

        String textField = getTextField(data);
        if (textField != null) {

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = getChannelId(context, data);
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setSound(getSoundUri(context, data));
            }
            Bitmap largeIcon = null;
            BitmapDrawable launcherDrawable = (BitmapDrawable) androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_launcher);
            if (launcherDrawable != null) {
                largeIcon = launcherDrawable.getBitmap();
            }
            builder.setLargeIcon(largeIcon);
            builder.setContentTitle(data.get("header"));

            // BigPictureStyle shows the downloaded bitmap when the notification is expanded. No
            // action buttons are added on this path.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(picture));

            builder.setContentIntent(createPushActivityIntent(context, data));
            builder.setPriority(1);
            builder.setAutoCancel(true);
            builder.setVibrate(vibratePattern);
            builder.setSmallIcon(R.drawable.ic_notification_small);


            if (groupKey != null) {
                builder.setGroup(groupKey);
            }
            return builder.build();

        } else {
            return null;
        }
    }

    /**
     * Returns the group the notification joins. As a side effect it posts that group's summary
     * under a fixed id: 111 for orders, 222 news, 333 chat, 555 employee, 666 balance and promo.
     * The summary is reposted on every call.
     */
    private String buildGroupKey(Context context, PendingIntent launchIntent, Map<String, String> data) {
        // The balance/promo branch never reassigns this, so this starting value is what it
        // returns. Every other case that matches no branch sets the key to null.
        String groupKey = "BALANCE_GROUP_KEY";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On O and later the channel of the summary has to exist before the summary is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getChannelId(context, data);
            }
            // Order types join ORDER_GROUP only when no custom sound resource is packaged. With
            // any custom sound they fall through the remaining checks, match none of them, and get
            // no group.
            if (!hasCustomSound(context) && (isOrderStateMessage(data) || isActiveOrderState(data) || isClientOrderMessage(data))) {
                NotificationCompat.Builder orderBuilder = new NotificationCompat.Builder(context, "ORDER_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setGroup("ORDER_GROUP")
                        .setContentIntent(launchIntent);
                Notification orderGroupNotif = orderBuilder.build();
                // The summary is posted immediately. The child notification is posted afterwards
                // by the caller, under the returned key.
                NotificationManagerCompat.from(context).notify(111, orderGroupNotif);
                groupKey = "ORDER_GROUP";
            } else if (isNewsMessage(data)) {
                NotificationCompat.Builder newsBuilder = new NotificationCompat.Builder(context, "NEWS_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setGroup("NEWS_GROUP")
                        .setContentIntent(launchIntent);
                Notification newsGroupNotif = newsBuilder.build();
                NotificationManagerCompat.from(context).notify(222, newsGroupNotif);

                groupKey = "NEWS_GROUP";
            } else if (isChatMessage(data)) {
                NotificationCompat.Builder chatBuilder = new NotificationCompat.Builder(context, "CHAT_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setGroup("CHAT_GROUP")
                        .setContentIntent(launchIntent);
                Notification chatGroupNotif = chatBuilder.build();
                NotificationManagerCompat.from(context).notify(333, chatGroupNotif);

                groupKey = "CHAT_GROUP";
            } else if (isEmployeeNotification(data)) {
                NotificationCompat.Builder employeeOrderBuilder = new NotificationCompat.Builder(context, "EMPLOYEE_ORDER_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setGroup("EMPLOYEE_GROUP")
                        .setContentIntent(launchIntent);
                Notification employeeOrderGroupNotif = employeeOrderBuilder.build();
                NotificationManagerCompat.from(context).notify(555, employeeOrderGroupNotif);

                groupKey = "EMPLOYEE_GROUP";
            } else if (isBalanceChanged(data) || isPromoCodeMessage(data)) {
                NotificationCompat.Builder balanceBuilder = new NotificationCompat.Builder(context, "BALANCE_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setGroup("BALANCE_GROUP_KEY")
                        .setContentIntent(launchIntent);
                Notification balanceGroupNotif = balanceBuilder.build();
                NotificationManagerCompat.from(context).notify(666, balanceGroupNotif);
            } else {
                groupKey = null;
            }
        } else {
            // Before N no summaries are posted and no group is set.
            groupKey = null;
        }

        log("group key " + groupKey);
        return groupKey;
    }

    /**
     * Удаляет канал, если он был создан.
     *
     * @param manager    менеджер уведомлений
     * @param channelId  идентификатор канала
     */
    private void deleteChannel(NotificationManager manager, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager != null && channelId != null &&
                !channelId.isEmpty()) {
            manager.deleteNotificationChannel(channelId);
        }
    }

    /**
     * Загружает изображение для news и показывает уведомление.
     *
     * @param data полезные данные пуша
     */
    private void loadPictureAndNotify(final Map<String, String> data) {
        // The bitmap is requested at screen width by the news item image height, and the disk
        // cache is skipped.
        String pictureUrl = data.get("picture_url");
        final int width = DisplayUtils.getScreenWidth();
        final int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.news_item_image_height);

        // With an empty or missing picture_url nothing is shown. A failed load also shows nothing,
        // since only onResourceReady acts.
        if (!TextUtils.isEmpty(pictureUrl)) {
            com.bumptech.glide.Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .load(pictureUrl)
                    .override(width, height)
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                      com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            // Glide delivers ready resources on the main thread, but
                            // onPictureLoaded still reposts the work through a Handler.
                            onPictureLoaded(resource, data);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {}
                    });
        }
    }

    /**
     * Вызывается при загрузке картинки и отправляет уведомление на main thread,
     * сохраняя исходный объект {@code Map<String,String>} с данными.
     *
     * @param bitmap загруженное изображение
     * @param data   исходные данные
     */
    private void onPictureLoaded(Bitmap bitmap, Map<String, String> data) {
        Context context = TaxophoneApplication.instance();
        new Handler(context.getMainLooper()).post(() -> showNotificationWithPicture(context, data, bitmap));
    }

    /**
     * Публикует уведомление с картинкой. Вызывается в main-thread.
     *
     * @param context контекст
     * @param data    данные уведомления
     * @param bitmap  изображение
     */
    private void showNotificationWithPicture(Context context, Map data, Bitmap bitmap) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = buildPictureNotification(context, data, bitmap);
        // The history force-refresh flag is set from is_action for every loaded picture payload,
        // before and regardless of whether a notification is built.
        HistoryRepository.getInstance().setForceRefresh(isActionPush(data));
        if (notification != null && notificationManager != null) {
            int id = getNotificationId(data);
            notificationManager.notify(id, notification);

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && shouldVibrate(context, data)) {
                v.vibrate(1000);
            }
        }
    }

    /**
     * Заголовок уведомления в зависимости от типа сообщения.
     *
     * @param context контекст
     * @param data    данные уведомления
     * @return заголовок или app name
     */
    private String getTitle(Context context, Map<String, String> data) {
        // These types take their title from msg, because their text comes from body. An empty or
        // missing msg falls back to the app name.
        if (isClientOrderMessageCheck(data) || isClientMessage(data) || isClientOrderMessage(data) || isPromoCodeMessage(data)) {
            String title = data.get("msg");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        } else if (isNewsMessage(data)) {
            // News returns msg as it is, so a missing msg gives a null title rather than the app
            // name.
            return data.get("msg");
        } else if (isChatMessage(data)) {
            return context.getString(R.string.chat_msg_push_title);
        }

        return context.getString(R.string.app_name);
    }

    /**
     * Простая генерация идентификатора на основе времени.
     *
     * @return уникальный id
     */
    private static int generateId() {
        // Keeps the low 28 bits of the current time in milliseconds. The value is therefore never
        // negative and wraps roughly every 3.1 days, and two calls within the same millisecond
        // return the same id.
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }

    /**
     * Заглушка отладочного лога: ничего не делает.
     *
     * @param message сообщение
     */
    private static void log(String message) {
    }

    /**
     * Сопоставляет тип уведомления с фиксированным ID для семантики уведомлений.
     * Если тип отсутствует, ID генерируется через {@link IdGenerator}.
     *
     * @param data данные уведомления
     * @return ID уведомления
     */
    private static int getNotificationId(Map<String, String> data) {
        // The counter advances on every call, even when the type then overrides the value. Only
        // payloads with no type keep this counter id.
        int notifyId = IdGenerator.nextId();

        String type = data.get("type");
        if (type != null) {
            // Unknown non-null types all share id 4, so each one replaces the previous one.
            switch (type) {
                case "chat_message":
                    notifyId = 2;
                    break;
                case "needAuth":
                    notifyId = 3;
                    break;
                case "balance_changed":
                    notifyId = 6;
                    break;
                case "employee_created_order":
                case "employee_finished_order":
                case "family_account_access_opened":
                    notifyId = 5;
                    break;
                case "client_news":
                case "referralCode":
                    // News and referral ids come from the clock, so each such notification stays
                    // separate instead of replacing the last one.
                    notifyId = generateId();
                    break;
                case "networkState":
                    notifyId = 7;
                    break;
                case "orderState":
                    // Together with the previous check this splits orderState into 10 for an
                    // active order and 0 otherwise, matching cancelOrderNotification and
                    // cancelDefaultNotification.
                    if (isActiveOrderState(data)) {
                        notifyId = 10;
                    } else {
                        notifyId = 0;
                    }
                    break;
                case "send_promo_code_to_client":
                    notifyId = 9;
                    break;
                default:
                    notifyId = 4;
            }
        }

        log("notify id = " + notifyId);
        return notifyId;
    }

    /**
     * Построение экшена "Client is coming", запускающего {@link SendRequestFromNotifyService}.
     */
    private NotificationCompat.Action buildClientComingAction(Context context, Map<String, String> data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_client_is_coming,
                context.getString(R.string.select_crew_status_view_client_is_coming),
                createSendRequestIntent(context, data))
                .build();
    }

    /**
     * The notification id doubles as the request code. PendingIntents for different ids stay
     * distinct, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id, so the extras
     * carry the latest payload.
     */
    private PendingIntent createSendRequestIntent(Context context, Map<String, String> data) {
        Intent actionIntent = new Intent(context, SendRequestFromNotifyService.class);
        int id = getNotificationId(data);
        // The payload is copied into a HashMap because putExtra takes a Serializable, and the Map
        // interface is not one.
        actionIntent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap(data));
        actionIntent.putExtra("NOTIFY ID", id);

        // From S every PendingIntent must declare its mutability. This one needs no changes from
        // the system, so it is immutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                : PendingIntent.FLAG_CANCEL_CURRENT;

        return PendingIntent.getService(context, id, actionIntent, flags);
    }

    /**
     * Построение экшена для ответа на сообщение чата через RemoteInput.
     */
    private NotificationCompat.Action buildReplyAction(Context context, Map<String, String> data) {
        // The typed reply comes back in the intent's RemoteInput results under the key
        // MESSAGE_TO_DRIVER.
        RemoteInput remoteInput = new RemoteInput.Builder("MESSAGE_TO_DRIVER").setLabel(context.getString(R.string.chat_notification_answer_title)).build();

        return new NotificationCompat.Action.Builder(R.drawable.ic_answer_notify,
                context.getString(R.string.chat_notification_answer_title),
                createReplyIntent(context, data))
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();
    }

    /**
     * Создаёт PendingIntent для ChatNotifyService.
     */
    private PendingIntent createReplyIntent(Context context, Map<String, String> data) {
        Intent actionIntent = new Intent(context, ChatNotifyService.class);
        int id = getNotificationId(data);
        actionIntent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap(data));
        actionIntent.putExtra("NOTIFY ID", id);

        // From S the reply intent has to be mutable so that the system can add the RemoteInput
        // results to it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                : PendingIntent.FLAG_CANCEL_CURRENT;

        return PendingIntent.getService(context,
                id,
                actionIntent,
                flags);
    }

    /**
     * Экшен закрытия чата.
     */
    private NotificationCompat.Action buildCloseAction(Context context, Map<String, String> data) {
        return new NotificationCompat.Action.Builder(R.drawable.ic_close_notify,
                context.getString(R.string.app_error_dialog_btn),
                createCloseIntent(context, data))
                .build();
    }

    private PendingIntent createCloseIntent(Context context, Map<String, String> data) {
        Intent actionIntent = new Intent(context, ChatUtilService.class);
        int id = getNotificationId(data);
        // Only the notification id goes into the extras, unlike the reply and send-request
        // intents, which also carry the payload.
        actionIntent.putExtra("NOTIFY ID", id);

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                : PendingIntent.FLAG_CANCEL_CURRENT;

        return PendingIntent.getService(context,
                id,
                actionIntent,
                flags);
    }

    /**
     * Пустой PendingIntent для сводных уведомлений групп.
     */
    private PendingIntent createLaunchIntent(Context context) {
        Intent notificationIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new Intent()
                : new Intent();

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                : PendingIntent.FLAG_CANCEL_CURRENT;

        // All summaries share request code 0, so with FLAG_CANCEL_CURRENT each call cancels the
        // previous summary's PendingIntent and creates a new one.
        return PendingIntent.getActivity(
                context,
                0,
                notificationIntent,
                flags
        );
    }

    /**
     * Возвращает основной текст уведомления в зависимости от типа payload.
     */
    private String getTextField(Map<String, String> data) {
        // Client, order-message and promo payloads read body, news reads header, and all other
        // payloads read msg. For example, {type: chat_message, msg: Hi} gives Hi, while a
        // client_message with only msg gives null and so no notification.
        String textField = !isClientOrderMessageCheck(data) && !isClientMessage(data) && !isClientOrderMessage(data) && !isPromoCodeMessage(data)
                ? isNewsMessage(data)
                ? "header"
                : "msg"
                : "body";

        return data.get(textField);
    }

    /**
     * Возвращает ID канала уведомлений (Android O+ handling).
     * Важно: для OrderState канал выбирается на основе state и sound-параметра.
     *
     * @param context контекст
     * @param data    данные уведомления
     * @return id канала (строка)
     */
    private String getChannelId(Context context, Map<String, String> data) {
        // Every call builds a channel and registers it. Callers reach this only on O and later,
        // where NotificationChannel exists. For an id that already exists, the platform keeps the
        // existing sound and does not raise its importance.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // This stays the channel when type is null, and also for orderState when no custom sound
        // channel is chosen.
        String channelId = "ORDER_CHANNEL_ID";
        String desc;
        String name;
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        String type = data.get("type");
        if (type != null) {
            // Typed payloads start at high importance. The news, balance, employee and
            // unknown-type cases lower it again, so only chat and orderState stay high.
            importance = NotificationManager.IMPORTANCE_HIGH;
            channelSwitch:
            switch (type) {
                case "client_news":
                case "referralCode":
                    name = context.getString(R.string.push_provider_channel_name_news);
                    desc = context.getString(R.string.push_provider_channel_desc_news);
                    channelId = "NEWS_CHANNEL_ID";
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "chat_message":
                    name = context.getString(R.string.push_provider_channel_name_chat);
                    desc = context.getString(R.string.push_provider_channel_desc_chat);
                    channelId = "CHAT_CHANNEL_ID";
                    break;
                case "balance_changed":
                case "send_promo_code_to_client":
                    name = context.getString(R.string.push_channel_type_balance);
                    desc = context.getString(R.string.push_channel_type_balance_desc);
                    channelId = "BALANCE_CHANNEL_ID";
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "employee_created_order":
                case "employee_finished_order":
                case "family_account_access_opened":
                    name = context.getString(R.string.nav_item_favorites_family_msg);
                    desc = context.getString(R.string.employee_order_channel_id_desc);
                    channelId = "EMPLOYEE_ORDER_CHANNEL_ID";
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "orderState":
                    String state = data.get("state");
                    int stateType = -1;

                    if (state != null && !state.isEmpty()) {
                        // Cleanup has to run before a custom-sound channel is registered below, so
                        // that a deleted channel is created again with its sound.
                        cleanupChannels(notificationManager, context);

                        // A sound of "auction.ogg" gives "auction" and routes to
                        // AUCTION_DRIVERS_ID before any state check. A value without a dot yields
                        // null and never matches.
                        String soundName = getSoundName(data.get("sound"));

                        if (soundName != null && soundName.equals("auction")) {
                            name = context.getString(R.string.push_provider_channel_name_auctions);
                            desc = context.getString(R.string.push_provider_channel_desc_auctions);
                            channelId = "AUCTION_DRIVERS_ID";
                            // No inner switch encloses this break, so it leaves the outer switch
                            // and keeps the auction name and description.
                            break;
                        }

                        // The state is mapped to 0, 1 or 2 first, and the second switch then picks
                        // the sound-specific channel.
                        switch (state) {
                            case "crew_assigned":
                                stateType = 0;
                                break;
                            case "crew_at_place":
                                stateType = 1;
                                break;
                            case "in_queue":
                                stateType = 2;
                                break;
                            default:
                                break;
                        }

                        switch (stateType) {
                            case 0:
                                if (hasAcceptedSound(context)) {
                                    name = context.getString(R.string.push_provider_channel_name_accepted);
                                    desc = context.getString(R.string.push_provider_channel_desc_orders);
                                    channelId = "ORDER_ACCEPTED_ID";
                                    // The labelled break leaves the outer switch, so the generic
                                    // order name and description below do not overwrite the ones
                                    // just chosen.
                                    break channelSwitch;
                                }
                                break;
                            case 1:
                                if (hasInplaceSound(context)) {
                                    name = context.getString(R.string.push_provider_channel_name_inplace);
                                    desc = context.getString(R.string.push_provider_channel_desc_orders);
                                    channelId = "ORDER_INPLACE_ID";
                                    break channelSwitch;
                                }
                                break;
                            case 2:
                                if (hasQueueSound(context)) {
                                    name = context.getString(R.string.push_provider_channel_name_queue);
                                    desc = context.getString(R.string.push_provider_channel_desc_orders);
                                    channelId = "ORDER_QUEUE_ID";
                                    break channelSwitch;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Reached when state is empty, the state is unknown or the matching sound is
                    // not packaged. The channel stays ORDER_CHANNEL_ID at high importance.
                    name = context.getString(R.string.push_provider_channel_name_orders);
                    desc = context.getString(R.string.push_provider_channel_desc_orders);
                    break;
                default:
                    name = context.getString(R.string.push_provider_channel_name_orders);
                    desc = context.getString(R.string.push_provider_channel_desc_orders);
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
        } else {
            name = context.getString(R.string.push_provider_channel_name_orders);
            desc = context.getString(R.string.push_provider_channel_desc_orders);
        }

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(desc);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        // The sound URI comes from the payload's sound field, not from the chosen channel, and it
        // applies only when the channel is created for the first time.
        channel.setSound(getSoundUri(context, data), attributes);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        log("type = " + data.get("type"));
        log("category id = " + channelId);
        log(data.toString());
        log("*********************");
        return channelId;
    }

    /**
     * Создание PendingIntent для перехода в {@link PushActivity},
     * передавая payload как extra.
     */
    private PendingIntent createPushActivityIntent(Context context, Map<String, String> data) {
        // The request code comes from getNotificationId, so payloads of one fixed-id type share a
        // single PendingIntent slot, and FLAG_CANCEL_CURRENT keeps only the newest payload's
        // extras.
        int id = getNotificationId(data);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
                : PendingIntent.FLAG_CANCEL_CURRENT;

        Intent loadingIntent = new Intent(context, PushActivity.class);
        loadingIntent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap(data));

        return PendingIntent.getActivity(context, id, loadingIntent, flags);
    }

    /**
     * Извлекает имя звука из поля "sound" в payload (например "auction" из "auction.ogg").
     *
     * @param sound строка вида "name.ext"
     */
    private String getSoundName(String sound) {
        // Cuts at the first dot: "push_sound_queue.mp3" gives "push_sound_queue" and "a.b.c" gives
        // "a". Null, empty or dotless input gives null.
        if (sound != null && !sound.isEmpty()) {
            final String dotCh = ".";
            int dotPos = sound.indexOf(dotCh);
            if (dotPos != -1) {
                sound = sound.substring(0, dotPos);
                return sound;
            }
        }
        return null;
    }

    /**
     * Возвращает URI звука для уведомления. Безопасно для любого значения.
     *
     * @param context контекст
     * @param data    данные уведомления
     * @return Uri на ресурс (raw) или default ringtone
     */
    private Uri getSoundUri(Context context, Map<String, String> data) {
        Uri sound = null;

        Resources resources = context.getResources();
        String soundName = getSoundName(data.get("sound"));

        // Only the four known sound names are looked up, and only when packaged. Any other name
        // leaves sound null, and it then becomes the default notification sound.
        if (soundName != null && !soundName.isEmpty()) {
            int resSound = 0;
            switch (soundName) {
                case "auction":
                    resSound = resources.getIdentifier("auction", "raw", context.getPackageName());
                    break;
                case "push_sound_inplace":
                    resSound = resources.getIdentifier("push_sound_inplace", "raw", context.getPackageName());
                    break;
                case "push_sound_accepted":
                    resSound = resources.getIdentifier("push_sound_accepted", "raw", context.getPackageName());
                    break;
                case "push_sound_queue":
                    resSound = resources.getIdentifier("push_sound_queue", "raw", context.getPackageName());
                    break;
                default: {
                    break;
                }
            }
            if (resSound != 0) {
                try {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    // Builds an android.resource URI from the resource's own package, type and
                    // entry names, for example the raw type with entry push_sound_queue.
                    sound = uriBuilder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(resources.getResourcePackageName(resSound))
                            .appendPath(resources.getResourceTypeName(resSound))
                            .appendPath(resources.getResourceEntryName(resSound)).build();
                } catch (Throwable e) {
                    // A failure is logged and the method falls through to the default notification
                    // sound.
                    DebugLogger.getInstance().logException(e);
                }
            }
        }

        if (sound == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return sound;
    }

    /**
     * Простая генерация уникальных ID уведомлений.
     * Используется для ID уведомлений без указанного типа.
     */
    private static class IdGenerator {
        /**
         * The counter starts at 666, so the first id handed out is 667. Ids from the counter stay
         * above every fixed id used in this class (including the group summary ids), so posting
         * with them does not replace those notifications.
         */
        private static final AtomicInteger counter = new AtomicInteger(666);

        /**
         * The atomic increment keeps concurrent callers from receiving the same id.
         */
        private static int nextId() {
            return counter.incrementAndGet();
        }
    }
}
