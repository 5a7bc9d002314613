package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.cache.AddressCache;

import order.OrderManager;

import app.rx.schedulers.DebugLogger;

import app.wiring.ApiClient;

import prefs.PrefsStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import errors.ApiErrorCodes;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * Holds one chat's message list and its paging cursors; the work mode decides whether fetched
 * pages are appended (STATE) or prepended (HISTORY).
 */
public class OrderChatRepository {
    public static final Long zeroId = 0L;
    public static final Long timeoutMillis = 5000L;
    //сам список сообщений для всех режимов
    List<ChatMessage> messages;
    private Long newestMessageId;
    private Long oldestMessageId;
    //режим работы
    private ChatView.WorkMode mode;
    //поле заполняется после успешной отметки сообщения прочитанным
    private long lastReadMessageId;

    /**
     * Тут ответ сервера мержится с имеющимся списком сообщений.
     * В зависимости от режима пейджинга, метод раскладывает полученные
     * с сервера сообщения в список в правильном порядке.
     *
     * @param remoteMessages список сообщений, полученный от сервера
     */
    private List<ChatMessage> mergeMessages(List<ChatMessage> remoteMessages) {
        // Returns the same list instance that is stored, so callers see later merges too.
        if (remoteMessages == null || remoteMessages.isEmpty()) {
            //если новых сообщений в ответе нет, возвращаем то, что уже имеем
            return messages == null ? new ArrayList<>() : messages;
        }
        if (messages == null || messages.isEmpty()) {
            //если своего списка еще нет - берем ответ сервера
            messages = remoteMessages;
        } else {
            if (mode == ChatView.WorkMode.STATE) {
                for (ChatMessage m : remoteMessages) {
                    // Duplicates are found with contains, which relies on ChatMessage equality;
                    // each step costs O(n).
                    if (m != null && !messages.contains(m)) {
                        messages.add(m); //новые сообщения добавляем в конец
                    }
                }
            } else if (mode == ChatView.WorkMode.HISTORY) {
                // In HISTORY mode the older page goes before the existing messages, keeping order
                // old-to-new as long as the page came in sorted.
                List<ChatMessage> fromOldToNew = new ArrayList<>();
                for (ChatMessage m : remoteMessages) {
                    if (m != null && !messages.contains(m)) {
                        fromOldToNew.add(m); //старые сообщения добавляем в начало
                    }
                }
                fromOldToNew.addAll(messages);
                messages = fromOldToNew;
            }
        }
        return messages;
    }

    //формирование компаратора для сообщений (сортировка)
    private Comparator<ChatMessage> messageComparator() {
        return (m1, m2) -> compareMessages(m1, m2);
    }

    private JsonObject buildMessageIdsJson(long orderId, long messageId) {
        if (orderId > 0 && messageId > 0) {
            JsonObject jo = new JsonObject();
            jo.addProperty("order_id", orderId);
            jo.addProperty("message_id", messageId);
            return jo;
        }
        return null;
    }

    //проверка тела сообщения перед его отправкой
    private JsonObject buildMessageJson(ChatMessage message, long orderId) {
        if (message != null && orderId > 0) {
            JsonObject jo = new JsonObject();
            jo.addProperty("order_id", orderId);
            jo.addProperty("text", message.getText());
            return jo;
        }
        return null;
    }

    /**
     * Key is base + orderId + vtmKey, e.g. base "x", order 42, key "k" gives "x42k". An empty key
     * means invalid input, and every caller then skips storage.
     */
    private String buildPreferenceKey(long orderId, String vtmKey, String base) {
        if (vtmKey != null && !vtmKey.isEmpty() && orderId > 0) {
            return base + orderId + vtmKey;
        }
        return "";
    }

    //общий компаратор для сравнения сообщений
    private static int compareMessages(ChatMessage a, ChatMessage b) {
        return Long.compare(a.getId(), b.getId());
    }

    //режим STATE и список сообщений пуст
    private boolean isStateListEmpty() {
        return mode == ChatView.WorkMode.STATE && (messages == null || messages.isEmpty());
    }

    /**
     * Помечает сообщения прочитанными или доставленными.
     */
    private void updateMessageStatuses(List<ChatMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            long orderCreated = OrderManager.getInstance().getOrderCreateTime();
            for (ChatMessage message : messages) {
                if (message != null) {
                    // Message ids are compared against the last id the driver has read: ids at or
                    // below it count as READ, the rest as DELIVERED. With none read (0 or less),
                    // every message is DELIVERED.
                    message.setStatus(orderCreated > 0 && message.getId() <= orderCreated
                                    ? ChatMessage.Status.READ
                                    : ChatMessage.Status.DELIVERED);
                }
            }
        }
    }

    /**
     * Запоминает идентификаторы первого и последнего сообщения в загруженном фрагменте
     * списка сообщений для последующего пейджинга
     */
    private void updatePaging() {
        // STATE keeps only the newest id for polling forward; HISTORY keeps only the oldest id for
        // paging back; with no messages both are cleared.
        if (messages != null && !messages.isEmpty() && mode != null) {
            ChatMessage first = messages.get(0);
            ChatMessage last = messages.get(messages.size() - 1);
            if (mode == ChatView.WorkMode.STATE && last != null) {
                newestMessageId = last.getId();
                oldestMessageId = null; //экземпляр работы больше не заботится о старых сообщениях
            } else if (mode == ChatView.WorkMode.HISTORY && first != null) {
                newestMessageId = null;//экземпляр работы больше не заботится о новых сообщениях
                oldestMessageId = first.getId();
            }
        } else {
            newestMessageId = null;
            oldestMessageId = null;
        }
    }

    /**
     * Возвращает, включен ли чат клиента с водителем
     *
     * @return true - если чат включен
     */
    public boolean isClientDriverChatEnabled() {
        // The chat counts as enabled when the key is merely present; its value is not read.
        return AddressCache.getInstance().hasKey("use_client_driver_chat");
    }

    /**
     * Загружает список сообщений с сервера
     *
     * @param authToken токен авторизации
     * @param vtmKey    идентификатор ВТМ-а
     * @param orderId   ID заказа
     * @return список сообщений (старые в начале, новые в конце списка)
     * @throws JsonSyntaxException   обработка некорректного ответа (JSON-а)
     * @throws IllegalStateException обработка некорректных параметров
     * @throws IOException           обработка ошибки запроса
     */
    public List<ChatMessage> loadMessages(String authToken, String vtmKey, long orderId)
            throws JsonParseException, IllegalStateException, IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }

        if (orderId <= 0) {
            throw new IllegalStateException("invalid order id error");
        }

        Response<JsonObject> response = ApiClient.getInstance()
                .getChatMessages(authToken,
                        vtmKey,
                        orderId,
                        isStateListEmpty()
                                ? null
                                : 100,
                        newestMessageId,
                        oldestMessageId,
                        true);

        //здесь разбирается полученный массив
        if (response != null && response.body() != null) {
            JsonObject jo = response.body();
            // A missing "code" field throws a runtime exception that is not caught here.
            int code = jo.get("code").getAsInt();
            if (code == 0) {
                try {
                    JsonArray messagesJsonArr = jo.get("data").getAsJsonObject().get("messages").getAsJsonArray();
                    Gson chatMessagesGson = new GsonBuilder()
                            .excludeFieldsWithModifiers(//исключаем поля
                                    Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();
                    Type typeToken = new TypeToken<ArrayList<ChatMessage>>() {
                    }.getType();
                    List<ChatMessage> loadedMessages = chatMessagesGson.fromJson(messagesJsonArr, typeToken);
                    //сортируем список сообщений
                    Collections.sort(loadedMessages, messageComparator());
                    //вливаем полученные сообщения в имеющийся список
                    loadedMessages = mergeMessages(loadedMessages);
                    updateMessageStatuses(loadedMessages);
                    updatePaging();
                    return loadedMessages;
                } catch (JsonSyntaxException jse) {
                    //при ошибке разбора возвращаем то, что уже имели
                    DebugLogger.getInstance().logException(jse);
                    // On bad JSON the current list is returned unchanged, and neither paging nor
                    // statuses are touched.
                    return mergeMessages(null);
                }
            } else if (ApiErrorCodes.matches(code)) {
                throw new ApiErrorCodes();
            } else if (code == 104) {
                throw new IOException("order not found");
            } else if (code == 129) {
                throw new IOException("chat not allowed");
            }
        }
        // Any other nonzero code, or no body, also returns the current list without an error.
        return mergeMessages(null);
    }

    /**
     * This differs from the 100-message request limit used in loadMessages.
     */
    public int getPageSize() {
        return 90;
    }

    public long getFirstVisibleMessageId(long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "first_visible_chat_message");
        if (!key.isEmpty()) {
            return PrefsStore.getLong(key);
        }
        return 0L;
    }

    public long getLastReadMessageId(long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "last_read_chat_message");
        if (!key.isEmpty()) {
            return PrefsStore.getLong(key);
        }
        return 0L;
    }

    public boolean isLastReadMessageSent(long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "last_read_chat_message_send");
        if (!key.isEmpty()) {
            return PrefsStore.getBoolean(key, false);
        }
        return false;
    }

    public void clearFirstVisibleMessage(long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "first_visible_chat_message");
        if (!key.isEmpty()) {
            PrefsStore.remove(key);
        }
    }

    public void clearLastReadMessage(long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "last_read_chat_message");
        if (!key.isEmpty()) {
            PrefsStore.remove(key);
        }
    }

    public void clearLastReadMessageSend(long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "last_read_chat_message_send");
        if (!key.isEmpty()) {
            PrefsStore.remove(key);
        }
    }

    public void saveFirstVisibleMessage(long messageId, long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "first_visible_chat_message");
        if (!key.isEmpty()) {
            PrefsStore.putLong(key, messageId);
        }
    }

    public void saveLastReadMessage(long messageId, long orderId, String vtmKey) {
        String key = buildPreferenceKey(orderId, vtmKey, "last_read_chat_message");
        if (!key.isEmpty()) {
            PrefsStore.putLong(key, messageId);
        }
    }

    /**
     * Отправляет сообщение на сервер
     *
     * @param authToken      токен авторизации
     * @param vtmKey         идентификатор ВТМ-а
     * @param messageToSend  сообщение для отправки
     * @param currentOrderId ID заказа
     * @return статус отправки сообщения
     * @throws JsonSyntaxException   обработка некорректного ответа (JSON-а)
     * @throws IllegalStateException обработка некорректных параметров
     * @throws IOException           обработка ошибки запроса
     */
    public boolean sendMessage(String authToken, String vtmKey, ChatMessage messageToSend, long currentOrderId)
            throws JsonParseException, IllegalStateException, IOException {
        if (currentOrderId <= 0) {
            throw new IllegalStateException("order not found");
        }
        if (messageToSend == null) {
            throw new IllegalStateException("message empty error");
        }
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }
        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }
        JsonObject bodyToSend = buildMessageJson(messageToSend, currentOrderId);
        if (bodyToSend == null) {
            throw new IllegalStateException("message param empty error");
        }

        Response<JsonObject> response = ApiClient.getInstance()
                .sendChatMessage(authToken,
                        vtmKey,
                        bodyToSend);

        if (response != null && response.body() != null) {
            JsonObject jo = response.body();
            int code = jo.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = jo.get("data").getAsJsonObject();
                // The id is read as a long, so ids beyond the int range are kept whole.
                long messageId = data.get("message_id").getAsLong();
                return messageId > 0;
            } else if (code == 104) {
                throw new IOException("order not found");
            } else if (code == 106) {
                throw new IOException("crew not exists");
            } else if (code == 110) {
                throw new IOException("client not exists");
            } else if (code == 129) {
                throw new IOException("chat not allowed");
            }
        }
        return false;
    }

    public long markMessageRead(String authToken, String vtmKey, long orderId, long messageId)
            throws JsonParseException, IllegalStateException, IOException {
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalStateException("authToken cannot be null");
        }
        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalStateException("vtm key empty error");
        }
        if (orderId <= 0) {
            throw new IllegalStateException("order not found");
        }
        if (messageId <= 0) {
            throw new IllegalStateException("message not found");
        }
        JsonObject cmd = buildMessageIdsJson(orderId, messageId);
        if (cmd == null) {
            throw new IllegalStateException("message param empty error");
        }

        // Skips the network call when this message or a later one was already marked in this
        // instance; the cached id is returned.
        if (messageId <= lastReadMessageId) {
            //если уже помечали эту или более позднюю запись - не дергаем
            return lastReadMessageId;
        }
        Response<JsonObject> response = ApiClient.getInstance()
                .markChatMessageRead(authToken,
                        vtmKey,
                        cmd);

        if (response != null && response.body() != null) {
            JsonObject jo = response.body();
            int code = jo.get("code").getAsInt();
            // Set only on success, so a failed mark is retried later.
            if (code == 0) {
                lastReadMessageId = messageId;
                return messageId;
            } else if (ApiErrorCodes.matches(code)) {
                throw new ApiErrorCodes();
            }
        }
        // 0 means the message was not confirmed as read.
        return 0;
    }

    public void saveLastReadMessageSend(long orderId, String vtmKey, boolean marked) {
        String key = buildPreferenceKey(orderId, vtmKey, "last_read_chat_message_send");
        if (!key.isEmpty()) {
            PrefsStore.putBoolean(key, marked);
        }
    }

    //непосредственная установка режима работы
    public void setChatMode(ChatView.WorkMode mode) {
        this.mode = mode;
    }
}
