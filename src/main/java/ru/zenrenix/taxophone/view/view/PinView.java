/*
 * Draws the pin shown over the map while an order point is picked: a round point icon, an
 * expandable address bubble with a label, title and subtitle, and two progress spinners. The point
 * type (0 to 4) picks the icon from pinIcons and the address, which comes from the OrderManager
 * draft in CREATE_ORDER mode or from an Order2 work copy in UPDATE_ORDER mode; type 4 borrows
 * lastPointType for address and label. refresh copies that address into the bubble unless
 * geocoding is running, then recomputes the icon, schedules the progress reset and updates the
 * label. For type 0, refreshPoint may swap the icon for a bitmap showing the estimated minutes. A
 * separate ValueAnimator lifts and drops the pin and queues actions until it ends.
 */
package ru.zenrenix.taxophone.view.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.address2.AddressBeforeCreating;
import app.crew.CrewManager;
import app.util.DisplayUtils;
import app.rx.schedulers.DebugLogger;
import order.OrderManager;
import app.order3.Order2;
import app.order3.OrderDraft;
import app.orders.OrderListManager;
import app.time.TimeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import ui.widgets.OverScrollView;

public class PinView extends OverScrollView {

    // Indexed by point type: departure, arrival, stop, favorite, forbidden
    private static final Drawable[] pinIcons =
            new Drawable[]{
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_departure_for_pin),
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_arrival_for_pin),
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_stop),
                    BitmapUtils.getAccentTintedDrawable(R.drawable.icon_favorites),
                    BitmapUtils.getAccentTintedDrawable(R.drawable.ic_forbidden)
            };

    /**
     * Container whose width is changed on collapse and whose translationY is changed by lift, drop
     * and setRaised.
     */
    private ConstraintLayout pinRoot;
    private View clickableArea;
    private ImageView pinPoint;
    private ImageView pinPointRound;
    private TextView addressTitle;
    private TextView addressSupTitle;
    private TextView addressSubtitle;
    private ImageView editIcon;
    private ProgressBar requestProgress;
    private ProgressBar crewsRequestProgress;
    private View pinBackground;

    /**
     * True after showAddress, false after hideAddressWithCallback; read by isExpanded,
     * setCompactMode and showHint.
     */
    private boolean expanded;
    /**
     * Gates touches through isTouchBlocked and decides whether setOnClickListener attaches
     * anything; only the two-argument constructor reads it from attributes, otherwise it keeps the
     * false default until setInteractable.
     */
    private boolean interactable;
    /**
     * While true, refresh leaves the shown address text as it is.
     */
    private boolean geocodeInProgress;
    /**
     * Set by showCrewsRequest; while true, refreshPoint(false) returns early for type 0 so the
     * crews spinner stays in place of the point.
     */
    private boolean waitingForTime;
    private boolean needToShowTimeInPin = true;

    /**
     * Screen width read once at construction; three quarters of it is the size handed to
     * AnimationUtils when the bubble expands or collapses.
     */
    private final int animationSize = DisplayUtils.getScreenWidth();

    /**
     * -1 means no time in the pin; otherwise refreshPoint leaves a value from 1 to 15, which
     * createPinDrawable renders.
     */
    private int minutes;
    /**
     * Last type other than 4 passed to setPoint; addresses and labels use it whenever the current
     * type is 4.
     */
    private int lastPointType;
    private int pointType;
    private DisplayType displayType;
    private boolean showPencil;
    /**
     * Address source in UPDATE_ORDER mode; while null, getAddressForUpdatingOrder returns null and
     * refresh changes nothing.
     */
    private Order2 updatedOrderWorkCopy;
    // Raising and lowering of the pin while the map moves under it.
    private ValueAnimator liftAnimator;
    /**
     * Target of the latest lift, drop or setRaised, so during an animation it can differ from the
     * current translation.
     */
    private boolean raised;
    /**
     * Actions queued by runAfterAnimation; onLiftEnd runs and clears them.
     */
    private final List<Runnable> afterAnimation = new ArrayList<>();

    /**
     * Without attributes, readAttributes is skipped, so interactable stays false and no touch
     * listener is installed.
     */
    public PinView(Context context) {
        super(context);
        this.minutes = -1;
        this.lastPointType = 0;
        this.pointType = 0;
        this.displayType = DisplayType.CREATE_ORDER;
        this.showPencil = true;
        setupViews();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.minutes = -1;
        this.lastPointType = 0;
        this.pointType = 0;
        this.displayType = DisplayType.CREATE_ORDER;
        this.showPencil = true;
        readAttributes(context, attrs);
        setupViews();
    }

    /**
     * Inflates the time layout for the current minutes and turns it into a bitmap, so the number
     * becomes the pin icon.
     */
    private Drawable createPinDrawable() {
        View view = createTimeView(minutes);
        Bitmap bitmap = BitmapUtils.viewToBitmap(view);
        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    private View createTimeView(int minutes) {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is only drawn into a bitmap, never attached.
        View view = inflater.inflate(R.layout.layout_pin_view_time, null);
        TextView timeValue = view.findViewById(R.id.time_value);
        timeValue.setText(String.valueOf(minutes));
        TextView timeUnit = view.findViewById(R.id.time_unit);
        timeUnit.setText(R.string.pin_view_minutes_abbr);
        return view;
    }

    private void setupViews() {
        // Inflates into this view itself; findViews and setupUpLayer depend on those children
        // existing.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_view, this, true);
        findViews();
        setupUpLayer();
    }

    private void findViews() {
        this.pinPointRound = this.findViewById(R.id.pre_screen_position_pin_point_round);
        this.pinRoot = this.findViewById(R.id.pre_screen_position_pin_root);
        this.pinPoint = this.findViewById(R.id.pre_screen_position_pin_point);
        this.addressTitle = this.findViewById(R.id.pre_screen_position_pin_address_title);
        this.addressSupTitle = this.findViewById(R.id.pre_screen_position_pin_address_sup_title);
        this.addressSubtitle = this.findViewById(R.id.pre_screen_position_pin_address_subtitle);
        this.clickableArea = this.findViewById(R.id.clickable_area);
        this.editIcon = this.findViewById(R.id.pre_screen_position_pin_edit);
        this.requestProgress = this.findViewById(R.id.pre_screen_position_request_progress);
        this.crewsRequestProgress =
                this.findViewById(R.id.pre_screen_crews_request_in_progress);
        this.pinBackground = this.findViewById(R.id.pre_screen_position_pin_background);
    }

    private void readAttributes(@NonNull Context context, @NonNull AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PinView);
        // Index 0 is the first attribute of the PinView styleable; when unset the pin is
        // interactable.
        this.interactable = typedArray.getBoolean(0, true);
        typedArray.recycle();
        setupTouchListener();
    }

    /**
     * Hides the request spinner; the pencil returns only when showPencil is true, and its alpha is
     * restored because setShowPencil sets it to 0.
     */
    private void resetProgressState() {
        if ((this.editIcon.getAlpha() != 1.0F) && this.showPencil) {
            this.editIcon.setAlpha(1.0F);
        }
        this.requestProgress.setVisibility(View.INVISIBLE);
        if (this.showPencil) {
            this.editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs posted after the text is set, so getLineCount reflects the laid-out subtitle; one line
     * uses small text with the smallest bottom padding, two lines use micro text, and any other
     * count leaves sizes as they are.
     */
    private void adjustSubtitleSize() {
        int lineCount = this.addressSubtitle.getLineCount();
        if (lineCount == 1) {
            int smallTextSize = ((int) this.getResources().getDimension(R.dimen.small_text_size));
            this.addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            this.addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            this.addressSubtitle.setPadding(
                    0, 0, 0, ((int) this.getResources().getDimension(R.dimen.smallest_margin)));
        } else if (lineCount == 2) {
            int microTextSize =
                    ((int) this.getResources().getDimension(R.dimen.micro_text_size));
            this.addressSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, microTextSize);
            this.addressSupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, microTextSize);
            this.addressSubtitle.setPadding(
                    0,
                    0,
                    0,
                    ((int) this.getResources().getDimension(R.dimen.really_smallest_margin)));
        }
    }

    /**
     * Returning true consumes the event, so a non-interactable pin swallows every touch; when
     * interactable it returns false and normal handling goes on.
     */
    private boolean isTouchBlocked(View v, MotionEvent event) {
        return !this.interactable;
    }

    /**
     * True only when showing time is enabled and the draft's first point exists and has a
     * location.
     */
    private boolean isTimeShownInPin() {
        if (!this.needToShowTimeInPin) {
            return false;
        }

        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return false;
        }

        AddressBeforeCreating addressFrom = orderDraft.getFirstPoint();
        return (addressFrom != null) && addressFrom.hasLocation();
    }

    private void setupUpLayer() {
        ImageView upLayer = this.findViewById(R.id.pre_screen_position_pin_up_layer);
        upLayer.setImageDrawable(BitmapUtils.getAccentTintedDrawable(R.drawable.pre_screen_position_pin_up_layer));
    }

    private void setupTouchListener() {
        this.setOnTouchListener(this::isTouchBlocked);
    }

    /**
     * Maps the effective type to an address: 0 the draft's first point, 1 its last point, 2 the
     * point from getNextPoint at the OrderManager stop error index, 3 the saved-addresses current
     * address, anything else null; with no draft it is always null.
     */
    @Nullable
    private AddressBeforeCreating getAddressForCreatingOrder() {
        OrderDraft currentDraft = OrderManager.getInstance().getOrderDraft();
        // The forbidden point type (4) falls back to the last real point type
        int effectivePointType;
        if (this.pointType == 4) {
            effectivePointType = this.lastPointType;
        } else {
            effectivePointType = this.pointType;
        }

        if (currentDraft == null) {
            return null;
        }

        if (effectivePointType == 0) {
            return currentDraft.getFirstPoint();
        } else if (effectivePointType == 1) {
            return currentDraft.getLastPoint();
        } else if (effectivePointType == 2) {
            int stopIndex = OrderManager.getInstance().getStopErrorIndex();
            return currentDraft.getNextPoint(stopIndex);
        } else if (effectivePointType == 3) {
            return SavedAddressesProvider.getInstance().getCurrentAddress();
        } else {
            return null;
        }
    }

    /**
     * The display type chooses between the draft and the work copy.
     */
    @Nullable
    private AddressBeforeCreating getCurrentAddress() {
        return this.displayType == DisplayType.CREATE_ORDER ? getAddressForCreatingOrder() : getAddressForUpdatingOrder();
    }

    /**
     * The label resource is a format string with one integer; with intermediate points the number
     * is stopErrorIndex + 1, so index 0 shows 1, and with no draft or no intermediate points it is
     * 1.
     */
    private String getStopAddressLabel() {
        String value = getContext().getString(R.string.stop_address_label);
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return String.format(value, 1);
        }

        if (!orderDraft.getIntermediatePoints().isEmpty()) {
            int stopErrorIndex = OrderManager.getInstance().getStopErrorIndex();
            return String.format(value, stopErrorIndex + 1);
        }

        return String.format(value, 1);
    }

    /**
     * Used when the sup title is hidden: sets the subtitle's bottom padding to small_margin and
     * the sup title's top margin to smallest_margin.
     */
    private void adjustSubtitleMargin() {
        this.addressSubtitle.setPadding(
                this.addressSubtitle.getPaddingStart(),
                this.addressSubtitle.getPaddingTop(),
                this.addressSubtitle.getPaddingLeft(),
                (int) this.getResources().getDimension(R.dimen.small_margin));
        ViewGroup.MarginLayoutParams params =
                ((ViewGroup.MarginLayoutParams) this.addressSupTitle.getLayoutParams());
        // With no layout params yet, only the padding change applies.
        if (params != null) {
            params.topMargin =
                    ((int) this.getResources().getDimension(R.dimen.smallest_margin));
            this.addressSupTitle.setLayoutParams(params);
            this.addressSupTitle.requestLayout();
        }
    }

    /**
     * Only acts for type 0; the scale type check makes the FIT_CENTER switch and padding happen
     * once, while the drawable is rebuilt on every call from the current minutes.
     */
    private void setupDefaultPinIcon() {
        if (this.pointType == 0) {
            if (this.pinPoint.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                int pinPadding =
                        ((int) this.getContext().getResources().getDimension(R.dimen.pre_screen_position_pin_padding));
                this.pinPoint.setPadding(pinPadding, pinPadding, pinPadding, pinPadding);
                this.pinPoint.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            this.pinPoint.setImageDrawable(createPinDrawable());
        }
    }

    /**
     * Hook from OverScrollView; the pin fills itself in through refresh.
     */
    @Override
    public void onReadyToShow() {
        refresh();
    }

    /**
     * With no current address nothing changes, not even the icon or the label.
     */
    public void refresh() {
        AddressBeforeCreating address = this.getCurrentAddress();
        if (address != null) {
            if (!this.geocodeInProgress) {
                this.setAddress(address);
            }
            // Non-forced, so a pending crews request keeps its spinner.
            this.refreshPoint(false);
            this.scheduleProgressReset();
            this.updateAddressLabel();
        }
    }

    /**
     * Returns 1 without a crew type, without preliminary info or when parsing fails, and 16 when
     * the cost has no source time; 16 is above the 15-minute limit in refreshPoint, so no time is
     * shown. Otherwise the difference from now is cut to whole minutes: 600000 ms gives 600 s and
     * then 10 minutes, and a past time gives 0 or less.
     */
    public int getEstimatedMinutes() {
        CrewType currentCrewType = CrewManager.getInstance().getCurrentCrewType();
        if (currentCrewType == null) {
            return 1;
        }

        OrderPreliminaryInfo preliminaryInfo =
                OrderManager.getInstance().getPreliminaryInfoValue();
        if (preliminaryInfo == null) {
            return 1;
        }

        String estimatedSourceTime = preliminaryInfo.findCost(currentCrewType).getEstimatedSourceTime();
        if ((estimatedSourceTime == null) || estimatedSourceTime.isEmpty()) {
            return 16;
        }

        try {
            // Locale.US keeps parsing of the fixed digit pattern independent of the device locale.
            SimpleDateFormat format =
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date sourceTime = format.parse(estimatedSourceTime);
            // The parsed time is adjusted by TimeManager.subtractHoursOffset before it is compared
            // with the device clock.
            Date estimatedSourceTimeWithOffset =
                    TimeManager.getInstance().subtractHoursOffset(sourceTime);
            Date now = new Date();
            return ((int) (estimatedSourceTimeWithOffset.getTime() - now.getTime()) / 1000) / 60;
        } catch (ParseException exception) {
            DebugLogger.getInstance().logException(exception);
            return 1;
        }
    }

    /**
     * Clears the wait before the refresh, so the spinner goes away and the icon comes back.
     */
    public void cancelWaitingForTime() {
        this.waitingForTime = false;
        this.refreshPoint(false);
    }

    public void hideAddress(boolean animate) {
        this.hideAddressWithCallback(animate, null);
    }

    /**
     * Texts are cleared on both paths. Without animation the parts are hidden at once and the root
     * shrinks to the round point's width, or to pin_min_size when that width is still 0 before
     * layout; the callback then runs synchronously. With animation, AnimationUtils.collapsePin
     * gets the callback.
     */
    public void hideAddressWithCallback(boolean animate, @Nullable Callback callback) {
        this.expanded = false;
        this.addressSupTitle.setText(null);
        this.addressTitle.setText(null);
        this.addressSubtitle.setText(null);
        if (!animate) {
            this.addressTitle.setVisibility(View.GONE);
            this.addressSubtitle.setVisibility(View.GONE);
            this.requestProgress.setVisibility(View.GONE);
            this.editIcon.setVisibility(View.GONE);
            this.pinBackground.getLayoutParams().width = this.pinPointRound.getWidth();
            this.pinBackground.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = this.pinRoot.getLayoutParams();
            layoutParams.width = this.pinPointRound.getWidth() == 0
                    ? ((int) this.getResources().getDimension(R.dimen.pin_min_size))
                    : this.pinPointRound.getWidth();
            this.pinRoot.setLayoutParams(layoutParams);
            this.pinRoot.requestLayout();
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        // For example, a 1080 px wide screen gives 810.
        int dimension = (int) (animationSize * 0.75F);
        AnimationUtils.collapsePin(
                this.pinBackground,
                this.addressTitle,
                this.addressSubtitle,
                this.requestProgress,
                this.editIcon,
                this.pinRoot,
                dimension,
                this.pinPointRound.getWidth(),
                callback
        );
    }

    /**
     * Title, subtitle and background become visible before AnimationUtils.expandPin grows from the
     * round point's width to three quarters of the screen width; the progress spinner and pencil
     * are left to showProgress and resetProgressState.
     */
    public void showAddress(Callback callback) {
        this.expanded = true;
        this.addressTitle.setVisibility(View.VISIBLE);
        this.addressSubtitle.setVisibility(View.VISIBLE);
        this.pinBackground.setVisibility(View.VISIBLE);
        int dimension = (int) (animationSize * 0.75);
        AnimationUtils.expandPin(
            this.pinBackground,
            this.addressTitle,
            this.addressSubtitle,
            this.pinRoot,
            this.pinPointRound.getWidth(),
            dimension,
            callback
        );
    }

    public void hideLayers() {
        this.findViewById(R.id.pre_screen_position_pin_up_layer).setVisibility(View.GONE);
        this.findViewById(R.id.pre_screen_position_pin_down_layer).setVisibility(View.GONE);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one; the reset runs 250 ms later.
     */
    public void scheduleProgressReset() {
        new Handler().postDelayed(this::resetProgressState, 250L);
    }

    public boolean isCollapsed() {
        return !this.expanded;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Only for type 0 while the order is pinned, crews requests are enabled, a crew has not been
     * reported missing and the order is not active; the point is hidden by alpha and
     * waitingForTime stays true until refreshPoint(true) or cancelWaitingForTime.
     */
    public void showCrewsRequest() {
        if (this.pointType == 0
                && OrderManager.getInstance().isOrderPinned()
                && OrderListManager.getInstance().isCrewsRequestEnabled()
                && !OrderManager.getInstance().isNoCrewFound()
                && !OrderManager.getInstance().isActive()) {
            this.pinPoint.setAlpha(0.0F);
            this.crewsRequestProgress.setVisibility(View.VISIBLE);
            this.minutes = -1;
            this.waitingForTime = true;
        }
    }

    /**
     * Labels follow the effective type; type 0 reads differently for a delivery crew, and any type
     * outside 0 to 3 hides the sup title and adjusts the subtitle spacing instead.
     */
    public void updateAddressLabel() {
        int effectivePointType;
        if (this.pointType == 4) {
            effectivePointType = this.lastPointType;
        } else {
            effectivePointType = this.pointType;
        }

        switch (effectivePointType) {
            case 0:
                this.addressSupTitle.setText(
                        CrewManager.getInstance().isDeliveryCrew()
                                ? R.string.delivery_addr_label
                                : R.string.departure_address_label
                );
                this.addressSupTitle.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.addressSupTitle.setText(R.string.arrival_address_label);
                this.addressSupTitle.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.addressSupTitle.setText(this.getStopAddressLabel());
                this.addressSupTitle.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.addressSupTitle.setText(R.string.favorite_address_label);
                this.addressSupTitle.setVisibility(View.VISIBLE);
                break;
            default:
                this.adjustSubtitleMargin();
                this.addressSupTitle.setText(null);
                this.addressSupTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The pencil becomes INVISIBLE, not GONE, so the spinner takes its place without shifting the
     * layout.
     */
    public void showProgress() {
        if (this.requestProgress.getAlpha() != 1.0F) {
            this.requestProgress.setAlpha(1.0F);
        }
        this.requestProgress.setVisibility(View.VISIBLE);
        this.editIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Type 0 gives the first address copy, 1 the last address, 2 the address after the index from
     * getPaymentType, with -1 giving null; types 3 and above give null.
     */
    @Nullable
    public AddressBeforeCreating getAddressForUpdatingOrder() {
        if (this.updatedOrderWorkCopy == null) {
            return null;
        }

        int effectivePointType;
        if (this.pointType == 4) {
            effectivePointType = this.lastPointType;
        } else {
            effectivePointType = this.pointType;
        }
        if (effectivePointType == 0) {
            return this.updatedOrderWorkCopy.getFirstAddressCopy();
        }
        if (effectivePointType == 1) {
            return this.updatedOrderWorkCopy.getLastAddress();
        }
        if (effectivePointType != 2) {
            return null;
        }
        int paymentStopNum = this.updatedOrderWorkCopy.getPaymentType();
        if (paymentStopNum == -1) {
            return null;
        }
        return this.updatedOrderWorkCopy.getAddressAfter(paymentStopNum);
    }

    /**
     * Boxes the current minutes, so -1 means no time is shown.
     */
    public Integer getMinutesTag() {
        return this.minutes;
    }

    /**
     * Unless blocked by a pending crews request, this clears the spinner and recomputes minutes as
     * max(estimate, 1): an estimate of 7 keeps 7 and shows the time icon, 20 becomes -1 and shows
     * the plain icon, and -3 becomes 1.
     */
    public void refreshPoint(boolean force) {
        if (this.waitingForTime && !force && this.pointType == 0) {
            return;
        }

        this.pinPoint.setAlpha(1.0F);
        this.crewsRequestProgress.setVisibility(View.GONE);
        this.waitingForTime = false;

        // Arrival time is shown in the pin only when it is at most 15 minutes
        OrderDraft draft;
        AddressBeforeCreating address;
        // Thanks to short-circuiting, draft, address and minutes are assigned only when every
        // earlier check passes; any failing check leaves minutes at -1.
        if (!OrderManager.getInstance().isOrderPinned()
                || OrderManager.getInstance().isActive()
                || (draft = OrderManager.getInstance().getOrderDraft()) == null
                || (address = draft.getFirstPoint()) == null
                || !address.hasLocation()
                || ((this.minutes = Math.max(this.getEstimatedMinutes(), 1)) > 15.0F)) {
            this.minutes = -1;
        }

        // Reapplies the same type so the icon matches the new minutes.
        this.setPoint(this.pointType);
    }

    /**
     * Stops (type 2) get the larger stroke; the point drawable must be a GradientDrawable for the
     * cast, and a null drawable is skipped.
     */
    public void updatePointStroke(int pointType) {
        int strokeWidth =
                ((int) this.getResources().getDimension(R.dimen.pin_point_round_stroke_width));
        if (pointType == 2) {
            strokeWidth = (int) this.getResources()
                    .getDimension(R.dimen.pin_point_round_large_stroke_width);
        }

        GradientDrawable pointBackgroundDrawable =
                ((GradientDrawable) this.pinPointRound.getDrawable());
        if (pointBackgroundDrawable != null) {
            pointBackgroundDrawable.setStroke(
                    strokeWidth,
                    ContextCompat.getColor(this.getContext(), R.color.accent)
            );
        }
    }

    /**
     * A null address clears title and subtitle; an empty title keeps the previous title text,
     * while an empty subtitle clears it; coordinate-only addresses show a fixed string instead of
     * their title.
     */
    public void setAddress(@Nullable AddressBeforeCreating address) {
        if (address == null) {
            this.addressTitle.setText(null);
            this.addressSubtitle.setText(null);
        } else {
            if (!TextUtils.isEmpty(address.getTitle())) {
                this.addressTitle.setText(address.getTitle());
                this.addressTitle.setText(
                        address.isOnlyCoordinates()
                                ? this.getResources().getString(R.string.address_view_only_coordinates)
                                : address.getTitle()
                );
            }
            if (!TextUtils.isEmpty(address.getSubtitle())) {
                this.addressSubtitle.setText(address.getSubtitle());
            } else {
                this.addressSubtitle.setText(null);
            }
        }

        // Posted so the subtitle is laid out and its line count is known.
        this.addressSubtitle.post(this::adjustSubtitleSize);
    }

    /**
     * Only selects the address source; refresh must be called to show the change.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
    }

    /**
     * Touch blocking follows at once, but a click listener already attached stays and one offered
     * while false was dropped.
     */
    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setNeedToShowTimeInPin(boolean needToShowTimeInPin) {
        this.needToShowTimeInPin = needToShowTimeInPin;
    }

    /**
     * The listener goes to the inner clickable area, not to this view, and is ignored when the pin
     * is not interactable at call time.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (this.interactable) {
            this.clickableArea.setOnClickListener(listener);
        }
    }

    /**
     * The time icon is used only for type 0 with time shown and minutes set; otherwise the icon
     * comes from pinIcons, so the type must be 0 to 4. The CENTER scale type and small_margin
     * padding are applied once, and type 4 leaves lastPointType as it was.
     */
    public void setPoint(int pointType) {
        if ((pointType == 0) && this.isTimeShownInPin() && (this.minutes != -1)) {
            this.setupDefaultPinIcon();
        } else {
            if (this.pinPoint.getScaleType() != ImageView.ScaleType.CENTER) {
                this.pinPoint.setScaleType(ImageView.ScaleType.CENTER);
                int smallMargin =
                        ((int) this.getContext().getResources().getDimension(R.dimen.small_margin));
                this.pinPoint.setPadding(
                        smallMargin,
                        smallMargin,
                        smallMargin,
                        smallMargin
                );
            }
            this.pinPoint.setImageDrawable(pinIcons[pointType]);
        }
        if (pointType != 4) {
            this.lastPointType = pointType;
        }

        this.pointType = pointType;
    }

    public boolean isGeocodeInProgress() {
        return this.geocodeInProgress;
    }

    /** Raises the pin while the map is dragged under it. */
    public void lift() {
        animateLift(true);
    }

    /** Puts the pin back down onto the map. */
    public void drop() {
        animateLift(false);
    }

    /**
     * Covers only the lift animator, not the bubble animations in AnimationUtils.
     */
    public boolean isAnimating() {
        return this.liftAnimator != null && this.liftAnimator.isRunning();
    }

    /** Runs the action when the running lift or drop ends, or now when none runs. */
    public void runAfterAnimation(Runnable action) {
        if (isAnimating()) {
            this.afterAnimation.add(action);
        } else {
            action.run();
        }
    }

    /** Stops the lift or drop where it is, then runs the action. */
    public void stopAnimation(Runnable action) {
        if (this.liftAnimator != null) {
            this.liftAnimator.cancel();
        }
        action.run();
    }

    /** Jumps the running lift or drop to its end. */
    public void finishAnimation() {
        if (this.liftAnimator != null) {
            this.liftAnimator.end();
        }
    }

    /**
     * Cancelling first runs queued actions; the pin then moves without animation.
     */
    public void setRaised(boolean raised) {
        if (this.liftAnimator != null) {
            this.liftAnimator.cancel();
        }
        this.raised = raised;
        this.pinRoot.setTranslationY(raised ? getLiftHeight() : 0F);
    }

    /** A compact pin shows no address bubble. */
    public void setCompactMode(boolean compact) {
        if (compact && this.expanded) {
            hideAddress(false);
        }
    }

    /** Opens the address bubble so the client sees what the pin stands for. */
    public void showHint() {
        if (!this.expanded) {
            showAddress(null);
        }
    }

    /**
     * Negative moves the pin up by half the round point's height, so a 48 px point rises 24 px;
     * before layout the height is 0 and the pin does not move.
     */
    private float getLiftHeight() {
        return -this.pinPointRound.getHeight() / 2F;
    }

    /**
     * Skips only when already at the target and idle; a call during an animation restarts from the
     * current translation, so reversing midway continues from where the pin is, over 200 ms.
     */
    private void animateLift(boolean up) {
        if (this.raised == up && !isAnimating()) {
            return;
        }
        this.raised = up;
        // The old animator is still liftAnimator while cancelling, so its end runs onLiftEnd and
        // flushes queued actions before the new animation is stored.
        if (this.liftAnimator != null) {
            this.liftAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(this.pinRoot.getTranslationY(), up ? getLiftHeight() : 0F);
        animator.setDuration(200L);
        animator.addUpdateListener(animation -> this.pinRoot.setTranslationY((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onLiftEnd(animation);
            }
        });
        this.liftAnimator = animator;
        animator.start();
    }

    /**
     * Ends of animators already replaced are ignored; the queue is copied and cleared first
     * because liftAnimator is null while the actions run, so they may start a new lift or queue
     * more actions.
     */
    private void onLiftEnd(Animator animation) {
        if (animation != this.liftAnimator) {
            return;
        }
        this.liftAnimator = null;
        List<Runnable> actions = new ArrayList<>(this.afterAnimation);
        this.afterAnimation.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    /**
     * Hides the pencil by alpha whatever the value; only resetProgressState with showPencil true
     * brings the alpha back.
     */
    public void setShowPencil(boolean showPencil) {
        this.showPencil = showPencil;
        this.editIcon.setAlpha(0.0F);
    }

    public void setUpdatedOrderWorkCopy(Order2 updatedOrderWorkCopy) {
        this.updatedOrderWorkCopy = updatedOrderWorkCopy;
    }

    /**
     * CREATE_ORDER reads addresses from the OrderManager draft, UPDATE_ORDER from the work copy.
     */
    public enum DisplayType {
        CREATE_ORDER,
        UPDATE_ORDER
    }

    /**
     * Passed to AnimationUtils, or called synchronously when the bubble is hidden without
     * animation.
     */
    public interface Callback {
        void onComplete();
    }
}
