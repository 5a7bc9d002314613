/*
 * Shows an order's chat as a RecyclerView list in which a date header row is inserted before the
 * first message of each new day, followed by client and driver bubbles. setMessages turns
 * ChatMessage objects into ChatItem rows through buildItems; getItemViewType hands each row's
 * ItemType ordinal to onCreateViewHolder, which picks the layout, and ChatViewHolder.bind fills
 * whatever views that layout has. Header rows also feed StickyHeaderDecoration through isSticky,
 * getHeaderPositionForItem and bindHeader. A scroll listener added on attach records the top and
 * newest visible message. It reports them, along with location taps and copy toasts, through
 * ChatListener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import order.OrderManager;
import app.time.TimeManager;
import app.util.DateUtils2;
import app.util.DisplayUtils;
import app.util.StringUtils;
import language.LanguageManager;
import app.timezone.DriverTrack;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.StickyHeaderDecoration;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import base.BaseRecyclerAdapter;

public class ChatAdapter
        extends BaseRecyclerAdapter<ChatAdapter.ChatViewHolder>
        implements StickyHeaderDecoration.StickyHeaderAdapter
{
    /**
     * Computed once when the class loads as three quarters of the screen width, e.g. 810 px on a
     * 1080 px wide screen, and used as the width cap for every message bubble.
     */
    private static final int maxBubbleWidth = (int)(DisplayUtils.getScreenWidth() * 0.75);
    /**
     * Read from the application's resources at class load, so TaxophoneApplication must already
     * exist when this class is first used; this is the start padding of a text-only bubble.
     */
    private static final int marginMedium =
            (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.medium_margin);
    /**
     * Wider start padding used while the location icon is shown, so the text starts after the
     * icon.
     */
    private static final int locationStartPadding =
            (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.location_msg_start_padding);
    /**
     * Rows built by buildItems, with headers mixed in among messages; null until setMessages is
     * called, which getItemCount treats as an empty list.
     */
    private List<ChatItem> messages;
    private ChatListener listener;
    private RecyclerView recyclerView;
    /**
     * Last top row recorded while scrolling; a header there is replaced by the message above it
     * when one exists.
     */
    private ChatItem topItem;
    /**
     * Newest row seen at the bottom while scrolling, kept by updateLatestItem.
     */
    private ChatItem latestItem;
    /**
     * Delivery status icons are shown only in STATE mode.
     */
    private ChatView.WorkMode mode;

    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("dd.MM.yyyy", LanguageManager.getInstance().getSystemLocale());
    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("HH:mm", LanguageManager.getInstance().getSystemLocale());

    /**
     * Callbacks from the adapter to its host; the listener may be null, and each call site checks
     * for that.
     */
    public interface ChatListener
    {
        void onTopItemChanged(long id);

        void onLocationClick(long id);

        void showToast(int res);
    }

    /**
     * Row kinds whose ordinals serve as RecyclerView view types, so their order must match the
     * checks in onCreateViewHolder and ChatViewHolder.
     */
    enum ItemType
    {
        HEADER, CLIENT, DRIVER;
    }

    @Override
    public boolean isSticky(int position)
    {
        // Only day header rows are sticky; getHeaderPositionForItem relies on this to find the
        // section a row belongs to.
        return messages.get(position).itemType == ItemType.HEADER;
    }

    @Override
    public int getHeaderLayoutId(int headerPosition)
    {
        return R.layout.chat_list_item_header;
    }

    @Override
    public void bindHeader(View headerView, int headerPosition)
    {
        // The decoration's header view is filled with the header row's date in dd.MM.yyyy form,
        // after getMessageDate converts it.
        ChatItem item = messages.get(headerPosition);
        TextView header = headerView.findViewById(R.id.header);

        Date date = getMessageDate(item);

        header.setText(dateFormat.format(date));

        if(header.getVisibility() != View.VISIBLE)
            header.setVisibility(View.VISIBLE);
    }

    private Date getMessageDate(ChatItem item)
    {
        // The row's instant is passed to TimeManager.calendarInZone together with the current
        // order draft's service class, and the resulting calendar's Date is returned; item.date
        // must be non-null here.
        DriverTrack driverTrack =
                OrderManager.getInstance().getOrderDraft().getServiceClass();
        Date date =
                TimeManager.getInstance().calendarInZone(item.date.getTime(), driverTrack)
                        .getTime();
        return date;
    }

    private void updateLatestItem(ChatItem item)
    {
        // Keeps the row with the largest id: for ids 41 then 39 the stored row stays 41. While
        // nothing is stored yet, the first call sets it to whatever it is given.
        if(latestItem == null || (item != null && item.getId() > latestItem.getId()))
            latestItem = item;
    }

    public ChatItem getTopItem()
    {
        return topItem;
    }

    public ChatItem getLatestVisibleItem()
    {
        // A row recorded by scrolling wins. Before any scroll, the last visible position of a
        // LinearLayoutManager is used instead. Null comes back when there is no recycler, no
        // linear layout, no visible row or no rows.
        if(latestItem != null)
            return latestItem;

        if(recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager instanceof LinearLayoutManager) {
                int index =
                        ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
                if(index >= 0 && messages != null && !messages.isEmpty())
                    return messages.get(index);
            }
        }

        return null;
    }


    @Override
    public int getHeaderPositionForItem(int childAdapterPosition)
    {
        // Walks back from the given row to the nearest header at or above it. For example, rows
        // [H, C, D, H, C] give 3 for position 4 and 0 for position 2. If no header is found, the
        // result is 0.
        int position = childAdapterPosition;
        do {
            if(isSticky(position))
                return position;
        } while(--position >= 0);
        return 0;
    }

    public class ChatViewHolder
            extends RecyclerView.ViewHolder
    {
        /**
         * Which of these views exist depends on the layout: headers have only headerView, client
         * rows have the other four, and driver rows have all of those except statusView.
         */
        private TextView headerView;
        private TextView messageView;
        private TextView timeView;
        private ImageView locationView;
        private ImageView statusView;
        private final int viewType;

        public ChatViewHolder(View itemView, int type)
        {
            super(itemView);

            this.viewType = type;
            // Header holders return early, so their message, time, location and status views stay
            // null and every bind step below skips them.
            if(viewType == ItemType.HEADER.ordinal()) {
                headerView = itemView.findViewById(R.id.header);
                return;
            }

            if(viewType == ItemType.CLIENT.ordinal()) {
                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
                locationView = itemView.findViewById(R.id.location);
                statusView = itemView.findViewById(R.id.status);
            } else if(viewType == ItemType.DRIVER.ordinal()) {
                locationView = itemView.findViewById(R.id.location);
                messageView = itemView.findViewById(R.id.message);
                timeView = itemView.findViewById(R.id.time);
            }
        }

        public void bind(int position)
        {
            // Runs every bind step for every row type; each step returns at once when its view is
            // missing, so one sequence serves headers, client rows and driver rows. Each step also
            // resets what it sets, because holders are reused for other rows of the same type.
            ChatItem item = messages.get(position);
            if(item == null)
                return;

            bindHeader(item);
            bindLocationIcon(item);
            bindMessage(item);
            bindTime(item);
            bindStatus(item);
        }

        private void bindStatus(ChatItem item)
        {
            if(statusView == null)
                return;

            // Outside STATE mode the icon is left as it was last bound.
            if(mode == null || mode != ChatView.WorkMode.STATE)
                return;

            // Maps the status to a tinted icon: DELIVERED, READ and SENDING use the driver bubble
            // colour, and ERROR uses its own colour. Any other status clears and hides the icon.
            if(item.getStatus() == ChatMessage.Status.DELIVERED)
                statusView.setImageDrawable(BitmapUtils
                        .createTintedDrawable(R.drawable.ic_message_undelivered, R.color
                                .driver_msg_background_color));
            else if(item.getStatus() == ChatMessage.Status.READ)
                statusView.setImageDrawable(BitmapUtils
                        .createTintedDrawable(R.drawable.ic_message_read, R.color
                                .driver_msg_background_color));
            else if(item.getStatus() == ChatMessage.Status.SENDING)
                statusView.setImageDrawable(BitmapUtils
                        .createTintedDrawable(R.drawable.ic_message_sending, R.color
                                .driver_msg_background_color));
            else if(item.getStatus() == ChatMessage.Status.ERROR)
                statusView.setImageDrawable(BitmapUtils
                        .createTintedDrawable(R.drawable.ic_message_error, R.color
                                .enabled_heart_color));
            else {
                statusView.setImageDrawable(null);
                statusView.setVisibility(View.GONE);
                return;
            }

            statusView.setVisibility(View.VISIBLE);
        }

        private void bindLocationIcon(ChatItem item)
        {
            if(locationView == null)
                return;

            // A message counts as a location when extractCoords finds a coordinate list in it.
            boolean visible = !extractCoords(item).isEmpty();
            if(visible) {
                locationView
                        .setImageDrawable(BitmapUtils
                                .createTintedDrawable(R.drawable.ic_get_current_location, R.color
                                        .no_msg_text_color));
                locationView.setVisibility(View.VISIBLE);

                if(messageView == null)
                    return;

                // Moves the text past the icon; only the start padding changes, and the other
                // three sides are kept.
                messageView.setPadding(locationStartPadding,
                        messageView.getPaddingTop(),
                        messageView.getPaddingEnd(),
                        messageView.getPaddingBottom());
            }
            else {
                locationView.setImageDrawable(null);
                locationView.setVisibility(View.GONE);

                if(messageView == null)
                    return;

                // Restores the plain start padding, since a reused holder may still carry the
                // location padding.
                messageView.setPadding(marginMedium,
                        messageView.getPaddingTop(),
                        messageView.getPaddingEnd(),
                        messageView.getPaddingBottom());
            }
        }

        private void bindMessage(ChatItem item)
        {
            if(messageView == null)
                return;

            // Coordinates are extracted once and passed on, so the text, enabled state and long
            // click all agree on whether this is a location message.
            String coords = extractCoords(item);
            if(!coords.isEmpty()) {
                bindCoords(item);
            } else {
                bindPlainText(item);
            }

            setMessageEnabled(coords);
            applyMaxWidth();
            bindLongClick(item, coords);
        }

        private void bindTime(ChatItem item)
        {
            if(timeView == null)
                return;

            // Formats the row's calendar as HH:mm directly, without the zone conversion that
            // getMessageDate applies to headers.
            timeView.setText(timeFormat.format(item.date.getTime()));

            if(timeView.getVisibility() != View.VISIBLE)
                timeView.setVisibility(View.VISIBLE);
        }

        private void bindCoords(ChatItem item)
        {
            if(messageView == null)
                return;

            // Location messages show a fixed label instead of the raw coordinate text.
            messageView.setText(R.string.chat_msg_driver_coords_msg_lable);

            // A client's own location is shown plain, not underlined and not clickable. A driver's
            // location is an underlined link that reports the row id through onLocationClick.
            if(viewType == ItemType.CLIENT.ordinal()) {
                messageView.setTextColor(ContextCompat
                        .getColor(TaxophoneApplication.getApplication(), R.color.accent_button_text_color));
                messageView.setPaintFlags(messageView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                messageView.setOnClickListener(null);
            } else if(viewType == ItemType.DRIVER.ordinal()) {
                messageView.setTextColor(ContextCompat
                        .getColor(TaxophoneApplication.getApplication(), R.color.hyperlink_color));
                messageView.setPaintFlags(messageView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                messageView.setOnClickListener(v -> onLocationClicked(item, v));
            }
        }

        private void onLocationClicked(ChatItem item, View v)
        {
            if(listener != null)
                listener.onLocationClick(item.getId());
        }

        private void bindPlainText(ChatItem item)
        {
            if(messageView == null)
                return;

            // Clears any click listener and underline left over from a location message bound
            // earlier to this holder.
            messageView.setOnClickListener(null);
            messageView.setText(item.getMessage());
            messageView.setPaintFlags(messageView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

            if(viewType == ItemType.CLIENT.ordinal())
                messageView.setTextColor(ContextCompat
                        .getColor(TaxophoneApplication.getApplication(), R.color.accent_button_text_color));
            else if(viewType == ItemType.DRIVER.ordinal())
                messageView.setTextColor(ContextCompat
                        .getColor(TaxophoneApplication.getApplication(), R.color.primary_text_color));
        }

        private void bindLongClick(ChatItem item, String coords)
        {
            if(messageView == null)
                return;

            // Only plain text can be copied by long press; for location messages the handler is
            // removed.
            if(coords.isEmpty()) {
                messageView.setOnLongClickListener(v -> onMessageLongClick(item, v));
            } else {
                messageView.setOnLongClickListener(null);
            }
        }

        private boolean onMessageLongClick(ChatItem item, View v)
        {
            // Copies the raw message text to the clipboard and asks the host for a confirmation
            // toast. Returning false leaves the long click unconsumed.
            if(viewType == ItemType.CLIENT.ordinal() ||
               viewType == ItemType.DRIVER.ordinal()) {
                StringUtils.copyToClipboard(
                        TaxophoneApplication.instance(), item.getMessage());

                if(listener != null)
                    listener.showToast(R.string.chat_msg_copy_msg);
            }
            return false;
        }

        private void applyMaxWidth()
        {
            if(messageView == null)
                return;

            messageView.setMaxWidth(maxBubbleWidth);

            if(messageView.getVisibility() != View.VISIBLE)
                messageView.setVisibility(View.VISIBLE);
        }

        private void setMessageEnabled(String coords)
        {
            if(messageView == null)
                return;

            // Disabled only for a client's location message; driver location links and all plain
            // text stay enabled. For example, a client message holding coordinates gives false.
            messageView.setEnabled(coords.isEmpty() || viewType == ItemType.DRIVER.ordinal());
        }

        private void bindHeader(ChatItem item)
        {
            // Only header holders have this view, so message rows skip this step.
            if(headerView == null)
                return;

            Date date = getMessageDate(item);
            headerView.setText(dateFormat.format(date));

            if(headerView.getVisibility() != View.VISIBLE)
                headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater;
        View view;

        // viewType is an ItemType ordinal from getItemViewType; anything other than CLIENT or
        // DRIVER gets the header layout.
        if(viewType == ItemType.CLIENT.ordinal()) {
            inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.chat_list_item_client, parent, false);
        } else if(viewType == ItemType.DRIVER.ordinal()) {
            inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.chat_list_item_driver, parent, false);
        } else {
            inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.chat_list_item_header, parent, false);
        }

        return new ChatViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position)
    {
        holder.bind(position);
    }

    @Override
    public void onViewDetachedFromWindow(ChatViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount()
    {
        // Before setMessages is called, the adapter reports no rows.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returns the row's ItemType ordinal, which onCreateViewHolder and ChatViewHolder compare
        // against.
        return messages.get(position).itemType.ordinal();
    }

    public void setListener(ChatListener listener)
    {
        this.listener = listener;
    }

    public void setMessages(List<ChatMessage> messages)
    {
        // Replaces all rows with a rebuilt list that includes day headers; no change notification
        // is sent here.
        this.messages = buildItems(messages);
    }

    public void setMode(ChatView.WorkMode mode)
    {
        this.mode = mode;
    }

    // Returns the coordinate list of a location message, or an empty string for plain text
    public String extractCoords(ChatMessage msg)
    {
        // The whole message must be exactly the wrapped form ###{"coords":[...]}###
        // (case-insensitive), with only digits, commas, dots, whitespace and minus signs inside
        // the brackets. For example, ###{"coords":[55.7,37.6]}### yields 55.7,37.6.
        final String pattern =
                "###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###";

        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(msg.getMessage());
        if(matcher.matches() && matcher.groupCount() == 1) {
            String result = matcher.group(1);
            if(result == null || result.isEmpty())
                return "";

            // A list without a comma cannot hold a coordinate pair, so it counts as plain text;
            // ###{"coords":[55.7]}### yields an empty string.
            if(!result.contains(","))
                return "";
            return result;
        } else
            return "";
    }

    private List<ChatItem> buildItems(List<ChatMessage> source)
    {
        final List<ChatItem> dest = new ArrayList<>();
        if(source == null || source.isEmpty())
            return dest;

        // Day of the last header emitted. A message gets a new header only when its day is later
        // than this, so a message dated earlier than the one before it joins the current section.
        // For example, ids 10 and 11 on one day and 12 on the next give [H(-10), 10, 11, H(-12),
        // 12].
        Calendar lastDate = null;
        for(ChatMessage msg : source) {
            if(msg == null)
                continue;

            // A day header with the negated message id precedes the first message of each later day
            Calendar day = DateUtils2.toDayCalendar(msg.getDate());
            if(lastDate == null) {
                // The header copies the message's fields but uses the negated id.
                ChatItem header = new ChatItem(-msg.getId(),
                        msg.getSenderType(),
                        msg.getRecipientType(),
                        msg.getMessage(),
                        msg.getDate(),
                        msg.getStatus());

                header.itemType = ItemType.HEADER;
                header.date = DateUtils2.toCalendar(msg.getDate());
                dest.add(header);

                lastDate = day;
            } else if(day.compareTo(lastDate) > 0) {
                ChatItem header = new ChatItem(-msg.getId(),
                        msg.getSenderType(),
                        msg.getRecipientType(),
                        msg.getMessage(),
                        msg.getDate(),
                        msg.getStatus());

                header.itemType = ItemType.HEADER;
                header.date = DateUtils2.toCalendar(msg.getDate());
                dest.add(header);

                lastDate = day;
            }

            ChatItem item = new ChatItem(msg.getId(),
                    msg.getSenderType(),
                    msg.getRecipientType(),
                    msg.getMessage(),
                    msg.getDate(),
                    msg.getStatus());

            // Any sender other than CLIENT is drawn as a driver bubble.
            item.itemType =
                    msg.getSenderType() == ChatMessage.SenderType.CLIENT ? ItemType.CLIENT : ItemType.DRIVER;
            item.date = DateUtils2.toCalendar(msg.getDate());
            dest.add(item);
        }

        return dest;
    }

    public List<ChatMessage> getMessages(boolean needHeaders)
    {
        final List<ChatMessage> dest;

        // Returns null, not an empty list, before setMessages has been called. Otherwise it
        // returns a new list holding the ChatItem rows themselves, with headers kept only when
        // needHeaders is true.
        if(messages == null)
            return null;

        dest = new ArrayList<>();

        for(ChatItem msg : messages) {
            if(msg == null)
                continue;

            if(needHeaders || msg.itemType != ItemType.HEADER)
                dest.add(msg);
        }

        return dest;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        // Kept for the fallback lookup in getLatestVisibleItem.
        this.recyclerView = recyclerView;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Scroll tracking is set up only if a LinearLayoutManager is already set when the adapter
        // is attached.
        if(layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager =
                    (LinearLayoutManager)layoutManager;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    // Both indices come from the partly-visible lookups, so a row only partly on
                    // screen counts as first or last.
                    int firstCompletelyVisibleItem =
                            linearLayoutManager.findFirstVisibleItemPosition();
                    int lastCompletelyVisibleItem =
                            linearLayoutManager.findLastVisibleItemPosition();

                    if(firstCompletelyVisibleItem < 0 ||
                       messages == null ||
                       messages.isEmpty())
                        return;

                    ChatItem topItem = messages.get(firstCompletelyVisibleItem);
                    // A header at the top is replaced by the row above it, the last message of the
                    // previous day. A header at position 0 is reported as it is, with its negated
                    // id.
                    if(topItem.itemType == ItemType.HEADER && firstCompletelyVisibleItem > 0)
                        topItem = messages.get(firstCompletelyVisibleItem - 1);

                    if(topItem != null && listener != null)
                        listener.onTopItemChanged(topItem.getId());

                    ChatItem bottomItem = messages.get(lastCompletelyVisibleItem);

                    ChatAdapter.this.topItem = topItem;
                    // A day header at the bottom is stepped back to the message above it.
                    if(bottomItem.itemType == ItemType.HEADER && lastCompletelyVisibleItem > 0)
                        bottomItem = messages.get(lastCompletelyVisibleItem - 1);

                    updateLatestItem(bottomItem);
                }
            });
        }
    }

    public static class ChatItem
            extends ChatMessage
    {
        /**
         * Set by buildItems after construction; getItemViewType and isSticky rely on it being
         * non-null.
         */
        private ItemType itemType;
        /**
         * Calendar parsed from the message's date string; stays null when that string is null or
         * empty.
         */
        private Calendar date;

        public ChatItem(
                long id,
                SenderType sender,
                SenderType recipient,
                String message,
                String date,
                Status status)
        {
            super(id, sender, recipient, message, date, status);
            // Parses the inherited date string right after the super constructor has stored it.
            parseDate();
        }

        private void parseDate()
        {
            String dt = getDate();
            if(dt != null && !dt.isEmpty()) {
                date = DateUtils2.toCalendar(dt);
            }
        }
    }

    public static class ItemSpacingDecoration
            extends RecyclerView.ItemDecoration
    {
        private final int topMargin;
        private final int sideMargin;

        public ItemSpacingDecoration(int topMargin, int sideMargin)
        {
            this.topMargin = topMargin;
            this.sideMargin = sideMargin;
        }

        @Override
        public void getItemOffsets(
                Rect outRect,
                View view,
                RecyclerView parent,
                RecyclerView.State state)
        {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds sideMargin to the left and right of every row and puts topMargin below it, with
            // no space above. For margins 8 and 16, the offsets are left 16, top 0, right 16,
            // bottom 8.
            outRect.set(sideMargin, 0, sideMargin, topMargin);
        }
    }
}
