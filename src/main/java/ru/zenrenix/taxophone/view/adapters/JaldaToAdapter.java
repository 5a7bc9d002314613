/*
 * Renders a RecyclerView list of crew slots, each row showing the crew type's name and icon, an
 * available or unavailable status, a start–finish time range, a remove button and a divider.
 * setItems copies the slots into the adapter's own list and rebinds every row. Each bind reads
 * shared state from the OrderManager singleton (bundle check, order draft, service), so changes
 * there appear only after a row is rebound. The bundle check's manual-select flag decides whether
 * the time text, remove button and time tap are active, and taps report the slot to the registered
 * listener. Times are shifted into the draft's service class zone before formatting.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.crew5.AssignedCrew;
import order.OrderManager;
import app.order3.OrderDraft;
import base.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import app.time.TimeManager;
import app.util.DateUtils2;

/**
 * Адаптер списка спецтехники.
 */
public class JaldaToAdapter extends BaseRecyclerAdapter<JaldaToAdapter.JaldaToViewHolder> {

    /**
     * Two-line template: %1$s takes the formatted start and %2$s the formatted finish, as used in
     * bindTimeStatus.
     */
    private final static String timeRangeFormat;

    static {
        // The application context lets this run at class load without any view, so the labels come
        // from the locale in effect at that moment and are not refreshed later.
        final Context context = TaxophoneApplication.instance();
        timeRangeFormat = context.getString(R.string.sp_trans_time_group_start_time) + " %1$s" + "\n" +
                context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    /**
     * Owned by the adapter; setItems refills it, so later changes to the caller's list are not
     * seen here.
     */
    private final List<CrewSlot> items = new ArrayList<>();
    private JaldaToListener listener;

    /**
     * Both callbacks only hide the spinner and return false, so Glide still does its own handling:
     * it sets the bitmap on success and the error drawable on failure.
     */
    private RequestListener<Bitmap> createImageLoadListener(ProgressBar progressBar) {
        return new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    @Override
    public void onBindViewHolder(JaldaToViewHolder holder, int position) {
        // The holder reads the slot from items itself, so position must be within the current
        // list.
        holder.bind(position);
    }

    @Override
    public JaldaToViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spec_transport, parent, false);
        return new JaldaToViewHolder(view);
    }

    /**
     * Null and empty input both clear the list; notifyDataSetChanged then rebinds every visible
     * row.
     */
    public void setItems(List<CrewSlot> items) {
        if (items == null || items.isEmpty()) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setListener(JaldaToListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class JaldaToViewHolder extends RecyclerView.ViewHolder {

        private final ProgressBar progressBar;
        private final ImageView techIcon;
        private final ImageView techStatusIcon;
        private final TextView techStatusText;
        private final ImageButton removeButton;
        private final TextView techNameText;
        private final View divider;
        private final TextView timeStatusText;
        private final View timeStatusClickable;
        private final ImageView setTimeIcon;

        /**
         * Views are looked up once per holder and reused on every rebind.
         */
        JaldaToViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            techStatusIcon = itemView.findViewById(R.id.tech_status_icon);
            techStatusText = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            techNameText = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatusText = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * Null slots leave the recycled row's previous content in place; slots without a crew
         * type show no name or icon.
         */
        void bind(int position) {
            CrewSlot crewSlot = items.get(position);
            if (crewSlot == null) {
                return;
            }
            Context context = TaxophoneApplication.instance();
            CrewType crewType = crewSlot.crewType;
            if (crewType == null) {
                techNameText.setText(null);
                // Clearing cancels any pending Glide load on this reused view, so an image
                // requested for an earlier slot cannot arrive late into this row.
                Glide.with(context).clear(techIcon);
                techIcon.setImageDrawable(null);
                progressBar.setVisibility(View.GONE);
            } else {
                bindTechName(crewType);
                loadTechIcon(context, crewType);
            }
            // showSetTimeIcon runs after bindTimeStatus, so the icon's drawable ends up as the
            // options icon, while its visibility still comes from bindTimeStatus.
            bindStatus(crewSlot);
            bindTimeStatus(crewSlot);
            bindRemoveButton(position);
            bindDivider(position);
            showSetTimeIcon();
            bindTimeClick(crewSlot, context);
        }

        private void bindTechName(CrewType crewType) {
            if (!TextUtils.isEmpty(crewType.getName())) {
                techNameText.setText(crewType.getName());
            } else {
                techNameText.setText(null);
            }
        }

        private void loadTechIcon(Context context, CrewType crewType) {
            // Emptied first so a recycled row does not keep the previous slot's image while the
            // new one loads.
            techIcon.setImageDrawable(null);
            if (!TextUtils.isEmpty(crewType.getImgPath())) {
                progressBar.setVisibility(View.VISIBLE);
                // The signature ties memory-cache entries to the image path's hash, disk caching
                // is off, and a failed load falls back to the crew type's bundled icon.
                Glide.with(context)
                        .asBitmap()
                        .signature(new TechIconKey(crewType))
                        .load(crewType.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(AssignedCrew.getCrewTypeIcon(crewType))
                        .listener(createImageLoadListener(progressBar))
                        .into(techIcon);
            } else {
                // With no image path, nothing is fetched: the spinner is hidden and the bundled
                // icon is shown at once.
                progressBar.setVisibility(View.GONE);
                techIcon.setImageDrawable(AssignedCrew.getCrewTypeIcon(crewType));
            }
        }

        private void bindStatus(CrewSlot crewSlot) {
            TextView statusText;
            int statusTextId;
            // Only the active flag picks the icon, its tint and the text, and both branches write
            // to the same status view.
            if (crewSlot.active) {
                techStatusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_tech_available, R.color.spec_tech_btn_default));
                statusText = techStatusText;
                statusTextId = R.string.special_transport_create_order_tech_available;
            } else {
                techStatusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_tech_unavailable, R.color.enabled_heart_color));
                statusText = techStatusText;
                statusTextId = R.string.special_transport_create_order_tech_unavailable;
            }
            statusText.setText(statusTextId);
        }

        private void bindTimeStatus(CrewSlot crewSlot) {
            // A missing bundle check does not hide the time area; only a check that forbids manual
            // selection does.
            OrderBundleCheck check = OrderManager.getInstance().getBundleCheck();
            if (check != null && !check.isManualSelectAllowed()) {
                timeStatusText.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatusText.setText(null);
                return;
            }
            setTimeIcon.setVisibility(View.VISIBLE);
            timeStatusText.setVisibility(View.VISIBLE);
            setTimeIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_arrow_default_v));

            // Three cases: both ends set shows the range, neither set shows the hint, and exactly
            // one set is completed from the draft below.
            if (crewSlot.startTime != null && crewSlot.finishTime != null) {
                final String start = DateUtils2.formatDateTime(toLocalTime(crewSlot.startTime));
                final String end = DateUtils2.formatDateTime(toLocalTime(crewSlot.finishTime));
                timeStatusText.setText(String.format(timeRangeFormat, start, end));
            } else if (crewSlot.startTime == null && crewSlot.finishTime == null) {
                timeStatusText.setText(R.string.sp_trans_time_group_status_hint);
            } else {
                timeStatusText.setText(null);
                OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
                // A slot with only one end set gets the missing end from the draft's scheduled
                // date; if no draft, service or scheduled date exists the text stays empty.
                WorkType service = OrderManager.getInstance().getService();
                if (orderDraft == null || service == null) {
                    return;
                }
                Date startDate = orderDraft.getScheduledDate();
                if (startDate == null) {
                    return;
                }
                if (crewSlot.startTime != null) {
                    // The finish is counted from the draft's scheduled date, not from the slot's
                    // own start: for a 09:00 scheduled date and getDuration() of 3, the end shown
                    // is 12:00, next to whatever start the slot holds.
                    Calendar finishTimeCalendar = Calendar.getInstance();
                    finishTimeCalendar.setTime(startDate);
                    finishTimeCalendar.add(Calendar.HOUR, service.getDuration());
                    Date finishTimeWork = finishTimeCalendar.getTime();

                    final String start = DateUtils2.formatDateTime(toLocalTime(crewSlot.startTime));
                    final String end = DateUtils2.formatDateTime(toLocalTime(finishTimeWork));
                    timeStatusText.setText(String.format(timeRangeFormat, start, end));
                } else if (crewSlot.finishTime != null) {
                    // With only a finish time, the draft's scheduled date serves as the start.
                    final String start = DateUtils2.formatDateTime(toLocalTime(startDate));
                    final String end = DateUtils2.formatDateTime(toLocalTime(crewSlot.finishTime));
                    timeStatusText.setText(String.format(timeRangeFormat, start, end));
                }
            }
        }

        /**
         * Gives tap feedback: the time text turns the primary color, then goes back to the
         * secondary color after 100 ms.
         */
        private void highlightTimeStatus(Context context) {
            final int colorAccent = ContextCompat.getColor(context, R.color.primary_text_color);
            final int colorDefault = ContextCompat.getColor(context, R.color.secondary_text_color);
            timeStatusText.setTextColor(colorAccent);
            // The reset is posted to the view's message queue, so it runs on the main thread.
            timeStatusText.postDelayed(() -> setTimeTextColor(colorDefault), 100);
        }

        private void setTimeTextColor(int colorDefault) {
            timeStatusText.setTextColor(colorDefault);
        }

        /**
         * The button is shown only when a bundle check exists and allows manual selection. The
         * check is captured at bind time and tested again on click, and the slot is read at click
         * time from the position given at bind.
         */
        private void bindRemoveButton(int position) {
            final OrderBundleCheck orderDraft = OrderManager.getInstance().getBundleCheck();
            removeButton.setVisibility(orderDraft != null && orderDraft.isManualSelectAllowed() ? View.VISIBLE : View.GONE);
            removeButton.setOnClickListener(view -> {
                if (listener != null && orderDraft != null && orderDraft.isManualSelectAllowed()) {
                    CrewSlot crewSlot = items.get(position);
                    listener.onItemRemoveRequested(crewSlot);
                }
            });
        }

        /**
         * A tap does nothing without a bundle check or when manual selection is forbidden;
         * otherwise it flashes the text and then reports the slot captured at bind.
         */
        private void bindTimeClick(CrewSlot crewSlot, Context context) {
            final OrderBundleCheck orderDraft = OrderManager.getInstance().getBundleCheck();
            timeStatusClickable.setOnClickListener(view -> {
                if (orderDraft == null || !orderDraft.isManualSelectAllowed()) return;
                highlightTimeStatus(context);
                if (listener != null) {
                    listener.onItemSelected(crewSlot);
                }
            });
        }

        /**
         * Every row but the last shows the divider. The last uses INVISIBLE, keeping its space:
         * with 3 items, positions 0 and 1 show it and position 2 does not.
         */
        private void bindDivider(int position) {
            if (items != null) {
                if (items.size() > 0) {
                    if (position != items.size() - 1) {
                        divider.setVisibility(View.VISIBLE);
                    } else {
                        divider.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        private void showSetTimeIcon() {
            setTimeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent));
        }

        /**
         * With an order draft, the date is converted through TimeManager into the draft's service
         * class zone; without a draft it is returned unchanged.
         */
        private Date toLocalTime(Date date) {
            Date result = date;
            OrderDraft draft = OrderManager.getInstance().getOrderDraft();
            if (draft != null) {
                result = TimeManager.getInstance().calendarInZone(date, draft.getServiceClass()).getTime();
            }
            return result;
        }
    }

    /**
     * Receives time-selection taps and removal requests for a slot; both calls are made only while
     * manual selection is allowed.
     */
    public interface JaldaToListener {
        void onItemSelected(CrewSlot crewSlot);

        void onItemRemoveRequested(CrewSlot crewSlot);
    }

    /**
     * Ключ кэша иконки: хэш пути к изображению, либо случайный, если пути нет.
     */
    static class TechIconKey implements Key {
        /**
         * The String.hashCode of the image path, so equal paths give equal keys, though different
         * paths can collide. Without a path, a random UUID's hash makes each key differ from the
         * others.
         */
        private final int hash;

        TechIconKey(CrewType crewType) {
            final String idStr = (crewType == null || TextUtils.isEmpty(crewType.getImgPath())) ?
                    UUID.randomUUID().toString() :
                    crewType.getImgPath();
            this.hash = idStr.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Integer.SIZE counts bits (32), so the buffer is 32 bytes long: the hash fills the
            // first four, the other 28 stay zero, and all 32 go into the digest.
            messageDigest.update(ByteBuffer.allocate(Integer.SIZE).putInt(this.hash).array());
        }

        @Override
        public boolean equals(Object o) {
            // equals and hashCode use only the hash, which Glide needs for matching memory-cache
            // keys.
            return o instanceof TechIconKey && this.hash == ((TechIconKey) o).hash;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
