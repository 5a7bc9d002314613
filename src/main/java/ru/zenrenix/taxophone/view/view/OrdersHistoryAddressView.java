/*
 * Renders one taxi order's route card: an optional date and order-number header, the driver-move
 * time, the departure, the intermediate stops, the arrival, the route icons and the total amount.
 * The data comes from either an OrdersHistoryItem or an Order2. When both are set, the history
 * item wins in every update method that picks between them. Callers set the display type and the
 * data through the setters, which only store them, then call onReadyToShow. That method runs the
 * update methods in a fixed order, but only once the view is laid out. The DisplayType chosen
 * decides which blocks appear and how icons, margins and background look.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import ui.widgets.OverScrollView;

import order.OrderManager;

import app.order3.Order2;

import app.time.TimeManager;

import app.util.DateUtils2;
import app.util.DeviceUtils;

import app.address2.AddressItem;
import app.address2.AddressBeforeCreating;

import language.LanguageManager;

import app.order.payment.PaymentManager;

import orderhistory.OrderHistoryManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

/**
 * Scrollable card whose child views are inflated and bound once in the constructor. Every later
 * method writes into those bound fields, so the layout must supply each id looked up in bindViews.
 */
public class OrdersHistoryAddressView extends OverScrollView {

    /**
     * LIST adds the date header, order id, consumer name and total amount. LIST and DETAIL show
     * the driver-move row. DETAIL uses the rounded background. STATUS uses a white padded
     * background, hides the destination icon when there is no arrival, and collapses empty stop
     * times instead of only hiding them.
     */
    public enum DisplayType {
        LIST,
        DETAIL,
        STATUS,
    }

    private ConstraintLayout mRootLayout;
    private TextView mConsumerName;
    private TextView mOrderIdView;
    private TextView mDriverMoveTitle;
    private TextView mOrderItemHeader;

    private TextView mDepartureTitle;
    private TextView mDepartureSubtitle;
    private TextView mDeparturePlaceholder;
    private TextView mArrivalTitle;
    private TextView mArrivalSubtitle;
    private TextView mArrivalPlaceholder;
    private TextView mTotalAmount;
    private LinearLayout mStopsBlock;
    private TextView mDriverMoveTime;
    private TextView mDepartureTime;
    private TextView mArrivalTime;
    private ImageView mDepartureIcon;
    private ImageView mDestinationIcon;
    private ImageView mDriverMoveIcon;
    private TextView mCancelLabel;

    /**
     * Stays null until setDisplayType is called. With null, none of the LIST, DETAIL or STATUS
     * branches match, so updateTotalAmount takes its non-LIST path and updateDriverMove and
     * updateOrderHeader hide their rows.
     */
    private DisplayType mDisplayType;
    /**
     * History-based source. Checked before mUpdatedOrder in updateStops, updateDepartureAddress
     * and updateArrivalAddress, so it takes priority when both are set.
     */
    private OrdersHistoryItem mOrdersHistoryItem;
    /**
     * Order-based source, used for addresses only when no history item is set. Its presence also
     * switches icons to centred, padded images in STATUS and in the stop rows.
     */
    private Order2 mUpdatedOrder;

    /**
     * Inflation and binding happen here, so every view field is set before any setter runs.
     * setUpdatedOrder depends on this, because it touches mRootLayout at once.
     */
    public OrdersHistoryAddressView(Context context) {
        super(context);
        initView();
    }

    public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Formats with the current app locale and the pattern supplied by PaymentManager. For example,
     * a pattern such as "%.2f" turns 150.5 into "150.50", or "150,50" under a locale that uses a
     * decimal comma. It is used for orders that are not recent; recent ones go through
     * formatCurrency instead.
     */
    private String formatSum(double sum) {
        LanguageManager languageManager = LanguageManager.getInstance();
        Locale locale = languageManager.getCurrentLocale();
        String sumFormat = PaymentManager.getInstance().getSumFormat();
        Object[] objs = {sum};
        return String.format(locale, sumFormat, objs);
    }

    private void initView() {
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById in bindViews can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_history_address_view, this, true);
        bindViews();
    }

    private void bindViews() {
        mRootLayout = findViewById(R.id.root);
        mConsumerName = findViewById(R.id.order_consumer);
        mDriverMoveTitle = findViewById(R.id.driver_move_title);
        mOrderIdView = findViewById(R.id.order_item_id);
        mOrderItemHeader = findViewById(R.id.order_item_header);
        mDepartureTitle = findViewById(R.id.departure_title);
        mDepartureSubtitle = findViewById(R.id.departure_subtitle);
        mDeparturePlaceholder = findViewById(R.id.departure_placeholder);
        mArrivalTitle = findViewById(R.id.arrival_title);
        mArrivalSubtitle = findViewById(R.id.arrival_subtitle);
        mArrivalPlaceholder = findViewById(R.id.arrival_placeholder);
        mTotalAmount = findViewById(R.id.total_amount);
        mStopsBlock = findViewById(R.id.stops_block);
        mDriverMoveTime = findViewById(R.id.driver_move_time);
        mDepartureTime = findViewById(R.id.departure_time);
        mArrivalTime = findViewById(R.id.arrival_time);
        mDepartureIcon = findViewById(R.id.departure_icon);
        mDestinationIcon = findViewById(R.id.destination_icon);
        mDriverMoveIcon = findViewById(R.id.driver_move_icon);
        mDestinationIcon = findViewById(R.id.destination_icon);
        mCancelLabel = findViewById(R.id.cancel_label);
    }

    /**
     * Changes visibility only when it actually differs. It is run through post, so the change
     * happens on a later pass of the UI thread, after the drawable swap made in updateIcons.
     */
    private void hideDestinationIcon() {
        if (mDestinationIcon.getVisibility() != View.GONE) {
            mDestinationIcon.setVisibility(View.GONE);
        }
    }

    private void showDestinationIcon() {
        if (mDestinationIcon.getVisibility() == View.GONE) {
            mDestinationIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in two stages. First, from the history item's arrival address, the destination icon is
     * cleared and hidden in STATUS when that address is empty, and shown with the arrival drawable
     * otherwise. Second, a ConstraintSet copied from the root moves the guideline. LIST and DETAIL
     * replace both drawables with createTintedDrawable versions and put the guideline at
     * small_margin. STATUS with an updated order pads both icons, then either shows the
     * destination icon with the guideline at smallest_margin or clears and hides it. Nothing else
     * in this second stage changes in STATUS without an updated order.
     */
    private void updateIcons() {
        mDepartureIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_departure));

        if (mOrdersHistoryItem != null) {
            AddressItem arrivalAddress = mOrdersHistoryItem.getArrivalAddress();
            if (arrivalAddress != null) {
                // This branch is reached in every display type when the history item has an
                // arrival address. LIST and DETAIL then overwrite the arrival drawable below with
                // the createTintedDrawable version.
                if (new AddressBeforeCreating(arrivalAddress).isEmptyAddress() &&
                        mDisplayType == DisplayType.STATUS) {
                    // The drawable is cleared at once, while the GONE change is posted, so the
                    // icon stops drawing immediately even before it collapses.
                    mDestinationIcon.setImageDrawable(null);
                    mDestinationIcon.post(this::hideDestinationIcon);
                } else {
                    mDestinationIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_arrival));
                    mDestinationIcon.post(this::showDestinationIcon);
                }
            }
        }

        ConstraintLayout layout = findViewById(R.id.root);
        ConstraintSet set = new ConstraintSet();
        // Cloning copies the root's current constraints, so applying the set changes only the
        // guideline and keeps every other constraint.
        set.clone(layout);
        if (mDisplayType == DisplayType.LIST || mDisplayType == DisplayType.DETAIL) {
            mDepartureIcon.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_departure, R.color.accent));
            mDestinationIcon.setImageDrawable(BitmapUtils.createTintedDrawable(R.drawable.ic_arrival, R.color.accent));
            int topPadding = (int) getResources().getDimension(R.dimen.small_margin);
            set.setGuidelineBegin(R.id.guideline, topPadding);
            set.applyTo(layout);
        } else if (mDisplayType == DisplayType.STATUS) {
            mDepartureIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_departure));
            if (mUpdatedOrder != null) {
                int dimension = (int) getResources().getDimension(R.dimen.small_margin);
                mDepartureIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mDepartureIcon.setPaddingRelative(dimension, dimension, dimension, dimension);

                AddressBeforeCreating lastAddr = mUpdatedOrder.getLastAddress();
                // A null or empty last address counts as "no destination". The icon is then
                // hidden, and the guideline keeps whatever position it had.
                if (lastAddr != null && !lastAddr.isEmptyAddress()) {
                    mDestinationIcon.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.ic_arrival));
                    mDestinationIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mDestinationIcon.setPaddingRelative(dimension, dimension, dimension, dimension);

                    mDestinationIcon.post(this::showDestinationIconIfHidden);

                    int topMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
                    set.setGuidelineBegin(R.id.guideline, topMargin);
                    set.applyTo(layout);
                } else {
                    mDestinationIcon.setImageDrawable(null);
                    mDestinationIcon.post(this::hideDestinationIconIfVisible);
                }
            }
        }
        set.applyTo(layout);
    }

    /**
     * Used by the STATUS path of updateIcons. Like showDestinationIcon, it sets VISIBLE only when
     * the icon is currently GONE.
     */
    private void showDestinationIconIfHidden() {
        if (mDestinationIcon.getVisibility() == View.GONE) {
            mDestinationIcon.setVisibility(View.VISIBLE);
        }
    }

    private void hideDestinationIconIfVisible() {
        if (mDestinationIcon.getVisibility() != View.GONE) {
            mDestinationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the trailing margin: rightMargin in left-to-right layouts and
     * leftMargin in right-to-left ones. A null view is ignored.
     */
    private void setEndMargin(View view, int margin) {
        if (view != null) {
            // The cast requires the parent to give this view MarginLayoutParams; with any other
            // params type it throws ClassCastException.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            boolean isLeftToRight = DeviceUtils.isLtr();
            if (isLeftToRight) {
                layoutParams.rightMargin = margin;
            } else {
                layoutParams.leftMargin = margin;
            }

            // The margin is changed in place. Setting the params back and requesting layout makes
            // the new margin take effect on the next layout pass.
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Only LIST shows a price, and only where the order manager says costs are shown.
     * Otherwise the amount is INVISIBLE, so it still reserves its space. Other display types drop
     * the amount with GONE and give the departure title a trailing margin in its place.
     */
    private void updateTotalAmount() {
        if (mDisplayType == DisplayType.LIST) {
            // In LIST the amount sits at the trailing end, so the departure title needs no extra
            // margin of its own.
            setEndMargin(mDepartureTitle, 0);
            if (OrderManager.getInstance().isOrderConfirmed()) {
                // Returning here leaves the amount's earlier text and visibility untouched when
                // there is no history item, for example when only an updated order is shown.
                if (mOrdersHistoryItem == null) {
                    return;
                }
                // Recent orders go through PaymentManager.formatCurrency; older ones go through
                // formatSum's locale-plus-pattern formatting.
                if (OrderManager.getInstance().isOrderRecent()){
                    double sum = mOrdersHistoryItem.getTotalSum();
                    String formattedSum = PaymentManager.getInstance().formatCurrency(sum);
                    mTotalAmount.setText(formattedSum);
                } else {
                    mTotalAmount.setText(formatSum(mOrdersHistoryItem.getTotalSum()));
                }
                mTotalAmount.setVisibility(View.VISIBLE);
            } else {
                mTotalAmount.setText(null);
                mTotalAmount.setVisibility(View.INVISIBLE);
            }
        } else {
            int endMargin = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
            setEndMargin(mDepartureTitle, endMargin);
            mTotalAmount.setText(null);
            mTotalAmount.setVisibility(View.GONE);
            // The non-LIST path also gives the root its bottom margin between blocks, which LIST
            // never sets here.
            updateBottomMargin();
        }
    }

    /**
     * LIST changes neither padding nor background. It keeps the layout's own background, or the
     * white one set earlier by setUpdatedOrder.
     */
    private void updateBackground() {
        if (mDisplayType == DisplayType.STATUS) {
            int topMargin = (int) getResources().getDimension(R.dimen.small_margin);
            mRootLayout.setPaddingRelative(0, topMargin, 0, 0);
            mRootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (mDisplayType == DisplayType.DETAIL) {
            mRootLayout.setBackgroundResource(R.drawable.round_corners_background);
        }
    }

    private void updateBottomMargin() {
        // The params stay null until the view is attached to a parent, and in that case nothing
        // changes.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mRootLayout.getLayoutParams();
        if (layoutParams != null) {
            int bottomMargin = (int) getResources().getDimension(R.dimen.order_history_blocks_margin);
            // setMargins replaces all four margins: start, top and end become 0, and only the
            // bottom keeps a value.
            layoutParams.setMargins(0, 0, 0, bottomMargin);
            mRootLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Rebuilds the stop rows from the chosen source on every call. Stops from an updated order are
     * converted to AddressItem, and null entries are skipped. When the chosen list is empty, the
     * block becomes GONE. This includes an order whose stops are all null. It also happens when no
     * source is set.
     */
    private void updateStops() {
        List<AddressItem> addresses = null;

        if (mOrdersHistoryItem != null) {
            addresses = mOrdersHistoryItem.getStopsAddress();
            if (addresses.isEmpty()) {
                mStopsBlock.setVisibility(View.GONE);
                return;
            }
        } else if (mUpdatedOrder != null) {
            List<AddressBeforeCreating> addressesBeforeCreating = mUpdatedOrder.getIntermediateAddresses();
            if (addressesBeforeCreating.isEmpty()) {
                mStopsBlock.setVisibility(View.GONE);
                return;
            }
            addresses = new ArrayList<>();
            for (AddressBeforeCreating addressBeforeCreating : addressesBeforeCreating) {
                if (addressBeforeCreating != null) {
                    addresses.add(new AddressItem(addressBeforeCreating, true));
                }
            }
        }

        if (addresses != null) {
            if (!addresses.isEmpty()) {
                mStopsBlock.setVisibility(View.VISIBLE);

                if (mStopsBlock.getChildCount() > 0) {
                    // Old rows are removed first, so calling onReadyToShow again replaces the
                    // stops instead of appending duplicates.
                    mStopsBlock.removeAllViews();
                }

                int size = addresses.size();
                for (int index = 0; index < size; index++) {
                    AddressItem address = addresses.get(index);
                    if (address != null) {
                        View singleAddressView = getSingleAddressView();
                        if (singleAddressView != null) {
                            TextView addressPlaceholder = singleAddressView.findViewById(R.id.address_placeholder);
                            TextView addressTitle = singleAddressView.findViewById(R.id.address_title);
                            TextView addressSubtitle = singleAddressView.findViewById(R.id.address_subtitle);
                            TextView stopTimeStart = singleAddressView.findViewById(R.id.stop_time_start);
                            TextView stopTimeEnd = singleAddressView.findViewById(R.id.stop_time_end);

                            // The full address is built with a space separator and trimmed, and
                            // one trailing comma is dropped. For example, "Main St 5," becomes
                            // "Main St 5". The length check keeps a title that is only ",".
                            String titleText = address.buildFullAddress(AddressItem.AddressType.ARRIVAL, " ").trim();
                            if (titleText.length() > 1 && titleText.endsWith(",")) {
                                titleText = titleText.substring(0, titleText.length() - 1);
                            }
                            // With a subtitle, the stop uses the title and subtitle pair and
                            // clears the placeholder. Without one, only the placeholder line is
                            // filled. Either way, an empty title falls back to buildDisplayTitle.
                            if (!TextUtils.isEmpty(address.getSubtitle())) {
                                if (titleText.isEmpty()) {
                                    titleText = AddressItem.buildDisplayTitle(address, AddressItem.AddressType.ARRIVAL, ", ");
                                }
                                addressPlaceholder.setText(null);
                                addressTitle.setText(titleText);
                                addressSubtitle.setText(address.getSubtitle());
                            } else {
                                if (titleText.isEmpty()) {
                                    titleText = AddressItem.buildDisplayTitle(address, AddressItem.AddressType.ARRIVAL, ", ");
                                }
                                addressTitle.setText(null);
                                addressSubtitle.setText(null);
                                addressPlaceholder.setText(titleText);
                            }
                            // The row is added before its layout params are read below. It was
                            // inflated without a parent, so its params are null until addView
                            // gives it LinearLayout defaults.
                            mStopsBlock.addView(singleAddressView);

                            String stopTimeISOFormat = address.getStopTime();
                            if (stopTimeISOFormat != null && !stopTimeISOFormat.isEmpty()) {
                                // The end time is the start time plus the stop duration in
                                // seconds, e.g. 10:00 with 300 s gives 10:05. Like the departure
                                // and arrival times, the start time gets the hours offset
                                // applied.
                                Calendar stopTime = DateUtils2.parseIso(stopTimeISOFormat);
                                stopTime.setTime(TimeManager.getInstance().applyHoursOffset(stopTime.getTime()));
                                int stopTimeDuration = address.getStopDuration();
                                Calendar stopEndTime = Calendar.getInstance();
                                stopEndTime.setTime(stopTime.getTime());
                                stopEndTime.add(Calendar.SECOND, stopTimeDuration);

                                stopTimeStart.setText(DateUtils2.formatTime(stopTime));
                                stopTimeEnd.setText(DateUtils2.formatTime(stopEndTime));

                                stopTimeStart.setVisibility(View.VISIBLE);
                                stopTimeEnd.setVisibility(View.VISIBLE);
                            } else {
                                // Without a stop time, the rows still get "00:00" as text. STATUS
                                // collapses them with GONE, while LIST and DETAIL use INVISIBLE,
                                // so the row keeps the same height and alignment as rows that do
                                // show times.
                                stopTimeStart.setText("00:00");
                                stopTimeEnd.setText("00:00");
                                int visibility = mDisplayType == DisplayType.STATUS ? View.GONE : View.INVISIBLE;
                                stopTimeStart.setVisibility(visibility);
                                stopTimeEnd.setVisibility(visibility);
                            }

                            // Every row but the last gets a bottom gap. For example, three stops
                            // give gaps after rows 0 and 1 only, so the block ends flush.
                            if (index < size - 1) {
                                // The cast holds because addView without explicit params gives the
                                // child LinearLayout.LayoutParams.
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) singleAddressView.getLayoutParams();
                                int bottomMargin = (int) getResources().getDimension(R.dimen.smallest_margin);
                                layoutParams.setMargins(0, 0, 0, bottomMargin);
                                singleAddressView.setLayoutParams(layoutParams);
                            }
                        }
                    }
                }
            } else {
                mStopsBlock.setVisibility(View.GONE);
            }
        } else {
            mStopsBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one stop row with no parent, so the row root has no layout params until it is
     * added. The row's icon gets a start margin, and with an updated order it is also centred and
     * padded like the STATUS route icons. It returns null when no inflater service is available,
     * and updateStops then skips that stop.
     */
    private View getSingleAddressView() {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View singleAddressView = inflater.inflate(R.layout.layout_order_history_detail_single_address, null);
            ImageView addressIcon = singleAddressView.findViewById(R.id.address_icon);
            int startMargin = (int) getResources().getDimension(R.dimen.small_margin);

            AnimationUtils.setMargin(addressIcon, startMargin, AnimationUtils.Side.START);
            if (mUpdatedOrder != null) {
                int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
                addressIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addressIcon.setPaddingRelative(padding, padding, padding, padding);
            }

            return singleAddressView;
        } else {
            return null;
        }
    }

    /**
     * Sets the departure time and cancel label from the history item's state. A finished order
     * shows the client-inside time and hides the label. An aborted order shows the finish time and
     * shows the canceled label. In any other state, both are left as they were. The address comes
     * from the history item, or else from the updated order's first address; a null address leaves
     * the texts unchanged.
     */
    private void updateDepartureAddress() {
        if (mOrdersHistoryItem != null) {
            TimeManager timeManager = TimeManager.getInstance();
            if (mOrdersHistoryItem.isFinished()) {
                String departureTimeISOFormat = mOrdersHistoryItem.getClientInsideTime();
                if (departureTimeISOFormat != null && !departureTimeISOFormat.isEmpty()) {
                    Calendar departureTime = DateUtils2.parseIso(departureTimeISOFormat);
                    Date trimmedTime = timeManager.applyHoursOffset(departureTime.getTime());
                    departureTime.setTime(trimmedTime);
                    mDepartureTime.setText(DateUtils2.formatTime(departureTime));
                } else {
                    mDepartureTime.setText(null);
                }
                mCancelLabel.setText(null);
                mCancelLabel.setVisibility(View.GONE);
            } else if (mOrdersHistoryItem.isAborted()) {
                String canceledTimeISOFormat = mOrdersHistoryItem.getFinishTimeIso();
                if (canceledTimeISOFormat != null && !canceledTimeISOFormat.isEmpty()) {
                    Calendar canceledTime = DateUtils2.parseIso(canceledTimeISOFormat);
                    Date time = timeManager.applyHoursOffset(canceledTime.getTime());
                    canceledTime.setTime(time);
                    mDepartureTime.setText(DateUtils2.formatTime(canceledTime));
                } else {
                    mDepartureTime.setText(null);
                }
                mCancelLabel.setVisibility(View.VISIBLE);
                mCancelLabel.setText(R.string.order_history_item_canceled_label);
            }
        }
        AddressItem addressItem = null;
        if (mOrdersHistoryItem != null) {
            addressItem = mOrdersHistoryItem.getDepartureAddress();
        } else if (mUpdatedOrder != null) {
            addressItem = mUpdatedOrder.getFirstAddress();
        }
        if (addressItem != null) {
            // With a subtitle, the comma-joined full address goes in the title, with
            // buildDisplayTitle as the fallback. Without a subtitle, the placeholder line takes
            // the full address, or the raw title when that is empty.
            if (!TextUtils.isEmpty(addressItem.getSubtitle())) {
                String titleText = addressItem.buildFullAddress(AddressItem.AddressType.DEPARTURE, ", ");
                String subtitleText = addressItem.getSubtitle();
                if (titleText.isEmpty()) {
                    titleText = AddressItem.buildDisplayTitle(addressItem, AddressItem.AddressType.DEPARTURE, ", ");
                }
                mDeparturePlaceholder.setText(null);
                mDepartureTitle.setText(titleText);
                mDepartureSubtitle.setText(subtitleText);
            } else {
                String titleText = addressItem.buildFullAddress(AddressItem.AddressType.DEPARTURE, ", ");
                if (titleText.isEmpty()) {
                    titleText = addressItem.getTitle();
                }
                mDepartureTitle.setText(null);
                mDepartureSubtitle.setText(null);
                mDeparturePlaceholder.setText(titleText);
            }
        }
    }

    /**
     * Shows the arrival time only for finished history orders that have a finish time, and clears
     * it otherwise. The history path fills the texts but leaves visibility alone. The
     * updated-order path also sets visibility.
     */
    private void updateArrivalAddress() {
        if (mOrdersHistoryItem != null) {
            String arrivalTimeISOFormat = mOrdersHistoryItem.getFinishTimeIso();
            TimeManager timeManager = TimeManager.getInstance();
            // Aborted orders also carry a finish time, but the time is cleared for them. That time
            // is shown on the departure row instead, next to the cancel label.
            if (arrivalTimeISOFormat != null && !arrivalTimeISOFormat.isEmpty() && mOrdersHistoryItem.isFinished()) {
                Calendar arrivalTime = DateUtils2.parseIso(arrivalTimeISOFormat);
                Date trimmedTime = timeManager.applyHoursOffset(arrivalTime.getTime());
                arrivalTime.setTime(trimmedTime);
                mArrivalTime.setText(DateUtils2.formatTime(arrivalTime));
            } else {
                mArrivalTime.setText(null);
            }
        }
        AddressItem address = null;
        if (mOrdersHistoryItem != null) {
            address = mOrdersHistoryItem.getArrivalAddress();
            if (address != null) {
                if (!TextUtils.isEmpty(address.getSubtitle())) {
                    String titleText = address.buildFullAddress(AddressItem.AddressType.ARRIVAL, " ");
                    if (titleText.isEmpty()) {
                        titleText = AddressItem.buildDisplayTitle(address, AddressItem.AddressType.ARRIVAL, ", ");
                    }
                    mArrivalPlaceholder.setText(null);
                    mArrivalTitle.setText(titleText);
                    mArrivalSubtitle.setText(address.getSubtitle());
                } else {
                    mArrivalTitle.setText(null);
                    mArrivalSubtitle.setText(null);
                    // Unlike the other placeholder paths, this one has no fallback. An empty full
                    // address leaves the placeholder empty.
                    mArrivalPlaceholder.setText(address.buildFullAddress(AddressItem.AddressType.ARRIVAL, " "));
                }
            }
        } else if (mUpdatedOrder != null) {
            AddressBeforeCreating addr = mUpdatedOrder.getLastAddress();
            if (addr != null) {
                address = new AddressItem(addr, true);
            }

            // An updated order's last address needs a non-empty title to count. Otherwise all
            // three arrival lines are cleared and made GONE.
            if (address != null && address.getTitle() != null && !address.getTitle().isEmpty()) {
                if (!TextUtils.isEmpty(address.getSubtitle())) {
                    mArrivalPlaceholder.setText(null);
                    mArrivalPlaceholder.setVisibility(View.GONE);

                    String titleText = address.buildFullAddress(AddressItem.AddressType.ARRIVAL, " ");
                    String subtitleText = address.getSubtitle();
                    if (titleText.isEmpty()) {
                        titleText = AddressItem.buildDisplayTitle(address, AddressItem.AddressType.ARRIVAL, ", ");
                    }
                    mArrivalTitle.setText(titleText);
                    mArrivalSubtitle.setText(subtitleText);

                    mArrivalTitle.setVisibility(View.VISIBLE);
                    mArrivalSubtitle.setVisibility(View.VISIBLE);
                } else {
                    mArrivalTitle.setText(null);
                    mArrivalSubtitle.setText(null);

                    String titleText = address.buildFullAddress(AddressItem.AddressType.ARRIVAL, " ");
                    if (titleText.isEmpty()) {
                        titleText = address.getTitle();
                    }
                    mArrivalPlaceholder.setText(titleText);
                    mArrivalPlaceholder.setVisibility(View.VISIBLE);

                    // INVISIBLE rather than GONE keeps the space of the title and subtitle pair
                    // while only the placeholder line shows.
                    mArrivalTitle.setVisibility(View.INVISIBLE);
                    mArrivalSubtitle.setVisibility(View.INVISIBLE);
                }
            } else {
                mArrivalPlaceholder.setText(null);
                mArrivalTitle.setText(null);
                mArrivalSubtitle.setText(null);

                mArrivalPlaceholder.setVisibility(View.GONE);
                mArrivalTitle.setVisibility(View.GONE);
                mArrivalSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only LIST and DETAIL with a history item can show the driver-move row, and only when the
     * moving time is present. Like the other times, that time gets the hours offset applied before
     * formatting.
     */
    private void updateDriverMove() {
        if ((mDisplayType == DisplayType.LIST || mDisplayType == DisplayType.DETAIL) && mOrdersHistoryItem != null) {
            String driverMoveTimeISOFormat = mOrdersHistoryItem.getMovingSourceAddressTime();
            if (driverMoveTimeISOFormat != null && !driverMoveTimeISOFormat.isEmpty()) {
                TimeManager timeManager = TimeManager.getInstance();
                Calendar driverMoveTime = DateUtils2.parseIso(driverMoveTimeISOFormat);
                Date trimmedTime = timeManager.applyHoursOffset(driverMoveTime.getTime());
                driverMoveTime.setTime(trimmedTime);
                mDriverMoveTime.setText(DateUtils2.formatTime(driverMoveTime));
                mDriverMoveTime.setVisibility(View.VISIBLE);
                mDriverMoveTitle.setText(R.string.driver_move_title);
                mDriverMoveTitle.setVisibility(View.VISIBLE);
                mDriverMoveIcon.setVisibility(View.VISIBLE);
            } else {
                mDriverMoveTime.setText(null);
                mDriverMoveTitle.setText(null);
                mDriverMoveTitle.setVisibility(View.GONE);
                mDriverMoveIcon.setVisibility(View.GONE);
            }
        } else {
            mDriverMoveTitle.setText(null);
            mDriverMoveTime.setText(null);
            mDriverMoveTitle.setVisibility(View.GONE);
            mDriverMoveTime.setVisibility(View.GONE);
            mDriverMoveIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Only LIST with a history item gets the header. The header shows the creation date, shifted
     * by the hours offset and formatted by OrderHistoryManager. The consumer name appears only
     * when it is non-empty and the employee id is positive. The order id is shown only when the
     * history is loaded; otherwise it is cleared and hidden. Every other case clears and hides all
     * three.
     */
    private void updateOrderHeader() {
        if (mOrdersHistoryItem != null && mDisplayType == DisplayType.LIST) {
            OrderHistoryManager orderHistoryManager = OrderHistoryManager.getInstance();
            TimeManager timeManager = TimeManager.getInstance();
            String orderCreateTime = mOrdersHistoryItem.getCreateTime();
            Date date = orderHistoryManager.parseDate(orderCreateTime);
            String header = orderHistoryManager.formatDate(timeManager.applyHoursOffset(date));
            mOrderItemHeader.setText(header);
            mOrderItemHeader.setVisibility(View.VISIBLE);

            String serverOrderId = orderHistoryManager.getOrderLabel(mOrdersHistoryItem);
            mOrderIdView.setText(serverOrderId);

            String employeeName = mOrdersHistoryItem.getEmployeeName();
            if (!TextUtils.isEmpty(employeeName) && mOrdersHistoryItem.getEmployeeId() > 0) {
                mConsumerName.setText(employeeName);
                mConsumerName.setVisibility(View.VISIBLE);
            } else {
                mConsumerName.setText(null);
                mConsumerName.setVisibility(View.GONE);
            }

            if (OrderHistoryManager.getInstance().isHistoryLoaded()) {
                mOrderIdView.setText(orderHistoryManager.getOrderLabel(mOrdersHistoryItem));
                mOrderIdView.setVisibility(View.VISIBLE);
            } else {
                mOrderIdView.setText(null);
                mOrderIdView.setVisibility(View.GONE);
            }
        } else {
            mConsumerName.setText(null);
            mConsumerName.setVisibility(View.GONE);
            mOrderItemHeader.setText(null);
            mOrderIdView.setText(null);
            mOrderIdView.setVisibility(View.GONE);
            mOrderItemHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReadyToShow() {
        // Nothing is drawn until isViewLaidOut reports true and one data source is set. The caller
        // must call this again after changing data or display type, since the setters do not
        // refresh.
        if (isViewLaidOut()) {
            if (mOrdersHistoryItem != null || mUpdatedOrder != null) {
                updateBackground();
                updateOrderHeader();
                updateDriverMove();
                updateDepartureAddress();
                updateStops();
                updateArrivalAddress();
                // updateIcons runs after the address updates, and updateTotalAmount runs last. So
                // the guideline change, the departure title's end margin and the root's bottom
                // margin come after all text has been filled.
                updateIcons();
                updateTotalAmount();
            }
        }
    }

    /**
     * Stores the mode only; it takes effect on the next onReadyToShow.
     */
    public void setDisplayType(DisplayType displayType) {
        mDisplayType = displayType;
    }

    /**
     * Stores the item only. Once set, it overrides mUpdatedOrder as the source of addresses and
     * stops.
     */
    public void setOrdersHistoryItem(OrdersHistoryItem ordersHistoryItem) {
        mOrdersHistoryItem = ordersHistoryItem;
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        mUpdatedOrder = updatedOrder;
        // The white background is applied at once, before onReadyToShow. This is safe only because
        // the constructors have already bound mRootLayout. DETAIL and STATUS later set their own
        // background in updateBackground, while LIST keeps this white one.
        mRootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
    }
}
