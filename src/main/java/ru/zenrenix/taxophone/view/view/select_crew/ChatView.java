/*
 * Shows the chat messages of one order in a RecyclerView with an input row, and tracks which
 * driver messages have been read. reloadMessages fetches the whole history on an io thread and
 * hands it on the main thread to onMessagesLoaded. That method updates the adapter, scrolls to the
 * end, marks messages read while the chat is visible and reports changes and newly arrived driver
 * messages. Sending text or a location posts a message and then reloads. Every subscription is
 * held in one CompositeDisposable, which is cleared when the view leaves its window, and orderId
 * above 0 gates loading, sending and marking read.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import app.crew5.AssignedCrew;
import app.order3.Order;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import order.OrderManager;
import order_map.ChatLocation;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.adapters.ChatAdapter;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ui.widgets.OverScrollView;

/**
 * Chat with the driver of an order: the message list and, for a current order, a field to write
 * to the driver. In HISTORY mode it shows the messages of a finished order, read only.
 */
public class ChatView extends OverScrollView implements ChatAdapter.ChatListener {

    /**
     * STATE shows the input row and lets markRead run; HISTORY hides the input and markRead
     * returns at once.
     */
    public enum WorkMode {
        STATE, HISTORY
    }

    /**
     * onLoadingFinished follows onLoadingStarted on success, on error and on cancelLoading, but
     * not when the view is detached while a load runs.
     */
    public interface ChatListener {
        void onLoadingStarted();

        void onLoadingFinished();

        void onMessagesChanged();

        void onNewMessage();

        /** Returns true when the error was handled and needs no message here. */
        boolean onError(Throwable e);

        void onDriverLocationClick(ChatLocation location);

        void onChatHidden();
    }

    /** Height of the screen; a view shorter than it by more than keyboardThreshold has a keyboard over it. */
    public static final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * 150 dp in pixels; for example, 450 px at density 3.
     */
    public static final int keyboardThreshold = (int) (150 * Resources.getSystem().getDisplayMetrics().density);

    private final ChatAdapter adapter = new ChatAdapter();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView messagesList;
    private View inputPanel;
    private EditText inputField;
    private ImageButton sendButton;
    private ChatListener listener;
    private WorkMode workMode = WorkMode.STATE;
    private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;
    /**
     * The running history request, or null when none runs; cancelLoading uses it to decide whether
     * to report onLoadingFinished.
     */
    private Disposable loading;
    /**
     * 0 means no order; loading, sending and marking read all need a value above 0.
     */
    private long orderId;
    private AssignedCrew crewInfo;
    private Location lastLocation;
    private boolean internetAvailable = true;
    /**
     * Highest driver message id counted as read; getUnreadCount counts the driver messages above
     * it.
     */
    private long lastReadId;
    /**
     * Highest driver message id from any load; it stays 0 until the first load, so that load never
     * reports onNewMessage.
     */
    private long lastDriverMessageId;

    public ChatView(Context context) {
        super(context);
        setup();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        messagesList = new RecyclerView(getContext());
        messagesList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setListener(this);
        messagesList.setAdapter(adapter);
        // Zero height with weight 1 lets the list fill the space left above the input row.
        root.addView(messagesList, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout input = new LinearLayout(getContext());
        inputField = new EditText(getContext());
        input.addView(inputField, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        sendButton = new ImageButton(getContext());
        sendButton.setImageResource(android.R.drawable.ic_menu_send);
        // A tap sends the typed text and a long press sends the current location.
        sendButton.setOnClickListener(v -> sendText());
        sendButton.setOnLongClickListener(v -> sendLocation());
        input.addView(sendButton);
        inputPanel = input;
        root.addView(input);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onReadyToShow() {
        adapter.setMode(workMode);
        // The input row is shown only in STATE mode; then the send state is updated and a fresh
        // load starts.
        inputPanel.setVisibility(workMode == WorkMode.STATE ? View.VISIBLE : View.GONE);
        updateSendEnabled();
        reloadMessages();
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        adapter.setMode(workMode);
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    public AccelerationView.DisplayState getDisplayState() {
        return displayState;
    }

    /** Messages seen while the chat is visible count as read; hiding it tells the listener. */
    public void setDisplayState(AccelerationView.DisplayState displayState) {
        this.displayState = displayState;
        if (displayState == AccelerationView.DisplayState.VISIBLE) {
            markRead();
        } else if (listener != null) {
            listener.onChatHidden();
        }
    }

    public void setCreatedOrder(Order order) {
        // A null order maps to id 0, which clears the chat and stops later loads.
        long id = order != null ? order.getId() : 0;
        // The same order again keeps its messages and read marks; a new one drops the running load
        // and starts read tracking from zero.
        if (id != orderId) {
            cancelLoading();
            orderId = id;
            lastReadId = 0;
            lastDriverMessageId = 0;
            adapter.setMessages(null);
            adapter.notifyDataSetChanged();
        }
    }

    public void setHistoryItem(OrdersHistoryItem item) {
        // Unlike setCreatedOrder, this changes only the id; messages and read marks stay as they
        // are.
        orderId = item != null ? item.getOrderId() : 0;
    }

    public void setCrewInfo(AssignedCrew crewInfo) {
        this.crewInfo = crewInfo;
        updateSendEnabled();
    }

    public void setInternetAvailable(boolean available) {
        // True only when going from offline to online: false then true reloads, while true then
        // true does not.
        boolean restored = available && !internetAvailable;
        internetAvailable = available;
        updateSendEnabled();
        if (restored) {
            reloadMessages();
        }
    }

    public void onLocationUpdated(Location location) {
        // Only stored here; it is read when the send button is long-pressed.
        lastLocation = location;
    }

    /** Driver messages that came after the last one the client saw. */
    public int getUnreadCount() {
        List<ChatMessage> messages = adapter.getMessages(false);
        int count = 0;
        if (messages != null) {
            for (ChatMessage message : messages) {
                // For example, lastReadId 12 and driver messages 10, 13 and 15 give a count of 2.
                if (message.getSenderType() == ChatMessage.SenderType.DRIVER && message.getId() > lastReadId) {
                    count++;
                }
            }
        }
        return count;
    }

    public void reloadMessages() {
        // There is nothing to load before an order id is set.
        if (orderId <= 0) {
            return;
        }
        // A running load is dropped first, so an older request cannot deliver after a newer one.
        cancelLoading();
        if (listener != null) {
            listener.onLoadingStarted();
        }
        loading = OrderManager.getInstance().loadChatHistory(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesLoaded, this::onLoadError);
        // Also added to the composite, so detaching the view disposes it.
        disposables.add(loading);
    }

    public void cancelLoading() {
        if (loading != null && !loading.isDisposed()) {
            loading.dispose();
            if (listener != null) {
                listener.onLoadingFinished();
            }
        }
        loading = null;
    }

    private void onMessagesLoaded(List<ChatMessage> messages) {
        loading = null;
        long newest = lastDriverMessageId;
        for (ChatMessage message : messages) {
            if (message != null && message.getSenderType() == ChatMessage.SenderType.DRIVER) {
                newest = Math.max(newest, message.getId());
            }
        }
        // For example, lastDriverMessageId 20 and driver ids 18 and 22 give newest 22 and hasNew
        // true; on the first load (lastDriverMessageId 0), hasNew stays false.
        boolean hasNew = newest > lastDriverMessageId && lastDriverMessageId > 0;
        lastDriverMessageId = newest;
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() > 0) {
            // Jumps to the newest message at the end of the list.
            messagesList.scrollToPosition(adapter.getItemCount() - 1);
        }
        if (displayState == AccelerationView.DisplayState.VISIBLE) {
            // Runs after lastDriverMessageId is updated, so it covers the messages just loaded.
            markRead();
        }
        if (listener != null) {
            listener.onLoadingFinished();
            listener.onMessagesChanged();
            if (hasNew) {
                listener.onNewMessage();
            }
        }
    }

    private void onLoadError(Throwable e) {
        loading = null;
        if (listener != null) {
            listener.onLoadingFinished();
            // A handled error suppresses the toast; with no listener, the toast is always shown.
            if (listener.onError(e)) {
                return;
            }
        }
        showToast(R.string.chat_msg_send_error_repeat);
    }

    private void onActionError(Throwable e) {
        if (listener != null && listener.onError(e)) {
            return;
        }
        showToast(R.string.chat_msg_send_error_repeat);
    }

    private void markRead() {
        // Returns in HISTORY mode, without an order, or when no driver message is newer than
        // lastReadId.
        if (workMode != WorkMode.STATE || orderId <= 0 || lastDriverMessageId <= lastReadId) {
            return;
        }
        // Set before the request, so a failed request is not sent again until a newer driver
        // message arrives.
        lastReadId = lastDriverMessageId;
        // The result is ignored; only errors are handled.
        disposables.add(OrderManager.getInstance().createChatSessionWithTime(lastReadId, orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(id -> { }, this::onActionError));
    }

    private void updateSendEnabled() {
        // Sending needs a connection, an assigned crew and an order.
        sendButton.setEnabled(internetAvailable && crewInfo != null && orderId > 0);
    }

    private void sendText() {
        String text = inputField.getText().toString().trim();
        // Whitespace-only input is ignored and left in the field; otherwise the field is cleared
        // before the request completes.
        if (!TextUtils.isEmpty(text)) {
            inputField.setText("");
            send(text);
        }
    }

    /** A long press on send shares the client's own position as a location message. */
    private boolean sendLocation() {
        if (lastLocation == null) {
            // Returning false leaves the long press unconsumed while no location is known.
            return false;
        }
        // Locale.US keeps a dot as the decimal separator, so the comma only separates the two
        // coordinates; %f gives six decimals, for example 55.751244,37.618423.
        send(String.format(Locale.US, "###{\"coords\":[%f,%f]}###", lastLocation.getLatitude(), lastLocation.getLongitude()));
        return true;
    }

    private void send(String text) {
        disposables.add(OrderManager.getInstance().sendChatMessage(orderId, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> reloadMessages(), this::onActionError));
    }

    @Override
    public void onTopItemChanged(long id) {
        // The id is capped at the newest driver message and never lowers lastReadId: with
        // lastReadId 5 and lastDriverMessageId 9, id 12 gives 9 and id 3 leaves 5.
        lastReadId = Math.max(lastReadId, Math.min(id, lastDriverMessageId));
    }

    @Override
    public void onLocationClick(long id) {
        List<ChatMessage> messages = adapter.getMessages(false);
        if (listener == null || messages == null) {
            return;
        }
        for (ChatMessage message : messages) {
            if (message.getId() == id) {
                String[] coords = adapter.extractCoords(message).split(",");
                // Text that does not split into exactly two parts is ignored.
                if (coords.length == 2) {
                    listener.onDriverLocationClick(new ChatLocation(Double.parseDouble(coords[0].trim()), Double.parseDouble(coords[1].trim())));
                }
                // Stops at the first message with a matching id.
                return;
            }
        }
    }

    @Override
    public void showToast(int res) {
        android.widget.Toast.makeText(getContext(), res, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear disposes every pending load and send, but the composite stays usable if the view
        // is attached again.
        disposables.clear();
        // Reset so that a later cancelLoading does not report onLoadingFinished for the dropped
        // load.
        loading = null;
        super.onDetachedFromWindow();
    }
}
