/*
 * Shows the crew slots of the current order bundle check in a list, lets the user pick or remove a
 * slot, and offers the nearest available time when the check fails. Order state lives in the
 * OrderManager singleton: onReadyToShow subscribes to remote changes and calls
 * updateOrderVisibility, which loads the draft on an io thread and hands the result to
 * applyOrderState and showOrder on the main thread. A Listener set by the host receives the
 * submit-button state, the chosen slot and the next screen state. All subscriptions sit in one
 * CompositeDisposable that is cleared when the view leaves its window.
 */
package app.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.rx.schedulers.DebugLogger;
import order.OrderManager;
import app.time.TimeManager;
import app.util.DateUtils2;

import com.bumptech.glide.Glide;


import app.timezone.DriverTrack;

import androidx.transition.AutoTransition;

import order_map.OrderScreenState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ui.dialog.AppDialogFragment;
import ui.widgets.OverScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundleCheck;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.view.adapters.JaldaToAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

public class JaldaToMenuView extends OverScrollView implements JaldaToAdapter.JaldaToListener {

    /**
     * Holds the remote-change subscription and every draft load; it is cleared, not disposed, on
     * detach, so it can take new subscriptions on the next onReadyToShow.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private TextView titleView;
    private TextView workTimeView;
    private ConstraintLayout rootView;
    private Button techAvailabilityTimeButton;
    private ProgressBar progressBar;
    private RecyclerView techRecyclerView;

    private JaldaToAdapter techAdapter;

    private Group availableStatusGroup;
    /**
     * May stay null; every use below checks it first, so the view works without a host, just
     * without notifications.
     */
    private Listener listener;

    @Override
    public void onItemSelected(CrewSlot crewSlot) {
        // Reports the slot before switching the screen state, so the host already has the
        // selection when it moves to choosing the work time.
        if (listener != null) {
            listener.onTechSelected(crewSlot);
            listener.onCrewGroupSelected(OrderScreenState.SELECTING_WORK_TIME);
        }
    }

    public boolean handleBack() {
        // Back is consumed only while the view is shown and a listener exists; otherwise false
        // lets the caller handle it.
        if (listener != null && isShown()) {
            listener.onCrewGroupSelected(OrderScreenState.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            return true;
        }
        return false;
    }

    public interface Listener {
        void setSubmitEnabled(boolean enabled);

        void onTechSelected(CrewSlot crewSlot);

        void onCrewGroupSelected(OrderScreenState orderScreenState);
    }

    public JaldaToMenuView(Context context) {
        super(context);
        initView();
    }

    /**
     * findViews must run first because showTitle and initRecyclerView use the fields it sets, and
     * the adapter must exist before initRecyclerView attaches it.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_list_view, this, true);

        findViews();
        showTitle();
        initTechAdapter();
        initRecyclerView();
    }

    private void initTechAdapter() {
        techAdapter = new JaldaToAdapter();
        techAdapter.setListener(this);
    }

    private void beginRootTransition() {
        // Animates only a visible view; a hidden one just takes the new layout. The duration is
        // the platform short animation time.
        if (isShown()) {
            Transition transition = new AutoTransition();
            transition.setDuration(getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            transition.setInterpolator(new AccelerateDecelerateInterpolator());

            TransitionManager.beginDelayedTransition(rootView, transition);
        }
    }

    private void showTechAvailabilityMessage() {
        TextView techAvailabilityMsg = ((TextView) findViewById(R.id.tech_availability_msg));
        techAvailabilityMsg.setText(R.string.special_transport_create_order_tech_availability_msg);

        TextView techAvailabilityComment = ((TextView) findViewById(R.id.tech_availability_comment));
        techAvailabilityComment.setText(R.string.special_transport_create_order_tech_availability_comment);
    }

    private void showTechAvailabilityTime(OrderBundleCheck order) {
        techAvailabilityTimeButton.setText(formatOrderTime(order));
        // The lambda captures this bundle check, so a later click uses the check that was shown,
        // not whatever OrderManager holds then.
        techAvailabilityTimeButton.setOnClickListener(view -> onTechTimeClick(order, view));
    }

    private void initRecyclerView() {
        techRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        techRecyclerView.setAdapter(techAdapter);
    }

    private void showTitle() {
        titleView.setText(R.string.special_transport_create_order_header_title);
    }

    private void updateTechList(List<CrewSlot> crewSlots) {
        techAdapter.setItems(crewSlots);
        techAdapter.notifyDataSetChanged();
    }

    /**
     * The transition starts before the list and availability group change, so both changes are
     * animated together.
     */
    private void showOrder(OrderBundleCheck order) {
        beginRootTransition();

        List<CrewSlot> crewSlots = order.getGroups();
        updateTechList(crewSlots);
        updateTechAvailability(order);
    }

    private void findViews() {
        titleView = findViewById(R.id.view_title);
        workTimeView = findViewById(R.id.work_time);
        rootView = findViewById(R.id.root_view);
        techAvailabilityTimeButton = findViewById(R.id.tech_availability_time);
        progressBar = findViewById(R.id.load_progressbar);
        techRecyclerView = findViewById(R.id.tech_list_recycler);
        availableStatusGroup = findViewById(R.id.available_status_view_group);

        // The availability group starts hidden and is shown only by updateTechAvailability.
        availableStatusGroup.setVisibility(View.GONE);
    }

    /**
     * Returns an empty string for a null check, a missing service or an IllegalArgumentException,
     * which is logged; otherwise a range starting at the shifted nearest time and lasting the
     * service duration in minutes.
     */
    private String formatOrderTime(OrderBundleCheck bundleCheck) {
        if (bundleCheck == null) return "";
        try {
            Calendar calendar = getOrderCalendar(bundleCheck);
            WorkType service = OrderManager.getInstance().getService();

            if (service == null) {
                return "";
            }

            int durationMinutes = service.getDuration();

            final Date date = calendar.getTime();

            return DateUtils2.formatTimeRange(date, durationMinutes, false);
        } catch (IllegalArgumentException e) {
            DebugLogger.getInstance().logException(e);
            return "";
        }
    }

    private Calendar getOrderCalendar(OrderBundleCheck bundleCheck) throws IllegalArgumentException {
        Calendar c = bundleCheck.getNearestAvailableCalendar();
        final DriverTrack tariffZone = bundleCheck.getNearestAvailableTimeValue();
        // The calendar is changed in place and returned, so each call adds the shift to whatever
        // calendar getNearestAvailableCalendar returns.
        final DriverTrack currentZone = OrderManager.getInstance().getOrderDraft().getServiceClass();
        // Shift the time by the offset difference between the two zones
        if (!currentZone.equals(tariffZone)) {
            // For example, with offsets of 180 and 240 minutes the difference is 180 - 240 = -60,
            // so the time moves back one hour; equal zones leave it untouched.
            final int zoneOffsetDiff = currentZone.getOffsetMinutes() - tariffZone.getOffsetMinutes();
            c.add(Calendar.MINUTE, zoneOffsetDiff);
        }
        return c;
    }

    private void onTechTimeClick(OrderBundleCheck bundleCheck, View view) {
        try {
            final Calendar c = getOrderCalendar(bundleCheck);
            final Calendar minDate = MenuSelectPreOrderView.PickerBounds.getMinDate();
            final Calendar maxDate = MenuSelectPreOrderView.PickerBounds.getMaxDate(false);
            // Both bounds are inclusive; a time outside them makes the click do nothing, with no
            // message.
            if (c != null && c.compareTo(minDate) >= 0 && c.compareTo(maxDate) <= 0) {
                OrderManager.getInstance().getOrderDraft().setScheduledDate(c.getTime());
                // The work time text is refreshed and the draft invalidated before reloading, so
                // the reload sees the new scheduled date.
                updateWorkTimeText();
                OrderManager.getInstance().invalidateDraft();

                updateOrderVisibility();
            }
        } catch (IllegalArgumentException e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    /**
     * Runs on the main thread via observeOn; applyOrderState sets submit state and hides progress
     * before the list and availability group are redrawn.
     */
    private void onOrderLoaded(OrderBundleCheck order) throws Exception {
        applyOrderState(order);
        showOrder(order);
    }

    private void onOrderLoadError(Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
        // A null check leaves the submit state as it was and only hides the progress bar.
        applyOrderState(null);
        showError(throwable);
    }

    private void onOrderChangedRemotely(OrderBundleCheck order) throws Exception {
        // The pushed order is not used; the user is only told that parameters changed, and OK
        // restores them from the stored bundle check.
        showParamsChangedDialog();
    }

    private void updateOrderVisibility() {
        // When the check has crew slots, or nothing is known yet, the draft is reloaded; the
        // result arrives later through onOrderLoaded or onOrderLoadError.
        if (hasAvailableTechs()) {
            availableStatusGroup.setVisibility(View.GONE);

            Disposable disposable = OrderManager.getInstance().loadOrderDraft()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onOrderLoaded, this::onOrderLoadError);

            disposables.add(disposable);
        } else {
            // Reached only when hasAvailableTechs found a ready bundle check with an empty slot
            // list, so clearOrder has a check to reset.
            availableStatusGroup.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            updateTechList(null);
            clearOrder();

            if (listener != null) {
                // With no slots to choose, submitting is allowed.
                listener.setSubmitEnabled(true);
            }
        }
    }

    /**
     * Returns true when there is no bundle check or OrderManager is not ready, so an unknown state
     * still triggers a load; only a ready check with no groups gives false.
     */
    private boolean hasAvailableTechs() {
        OrderBundleCheck lastLoadedDraft = OrderManager.getInstance().getBundleCheck();
        boolean isReady = lastLoadedDraft != null && OrderManager.getInstance().isReady();

        if (lastLoadedDraft == null || !isReady) {
            return true;
        }

        return !lastLoadedDraft.getGroups().isEmpty();
    }

    private void applyOrderState(OrderBundleCheck bundleCheck) {
        // A null check, as on load error, leaves the submit state unchanged; progress is hidden in
        // both cases.
        if (listener != null && bundleCheck != null) {
            listener.setSubmitEnabled(bundleCheck.isSuccess());
        }
        progressBar.setVisibility(View.GONE);
    }

    private void showError(Throwable error) {
        DebugLogger.getInstance().logException(error);
    }

    private String getDateTimeString() {
        Date date = OrderManager.getInstance().getOrderDraft().getScheduledDate();
        // An unscheduled draft or a missing service gives an empty string, which is then passed to
        // formatForDisplay.
        if (date == null) return "";

        WorkType service = OrderManager.getInstance().getService();

        if (service == null) {
            return "";
        }

        final DriverTrack zone = OrderManager.getInstance().getOrderDraft().getServiceClass();

        int durationMinutes = service.getDuration();

        return DateUtils2.formatTimeRange(
                TimeManager.getInstance().calendarInZone(date, zone).getTime(), durationMinutes, true
        );
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void clearOrder() {
        OrderBundleCheck unready = OrderManager.getInstance().getBundleCheck();
        // Marks the stored check as successful with no groups and no nearest time, so later reads
        // see an empty, non-failed state.
        unready.setSuccess(true);
        unready.setGroups(new ArrayList<>());
        unready.clearNearestAvailableTime();
    }

    private void updateWorkTimeText() {
        workTimeView.setText(DateUtils2.formatForDisplay(getDateTimeString()));
    }

    private void showParamsChangedDialog() {
        if (getContext() instanceof AppCompatActivity) {
            new AppDialogFragment.Builder((AppCompatActivity) getContext())
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.special_transport_params_changed_msg)
                    .setFirstButton(R.string.app_ok, this::onParamsDialogOk)
                    .setCancelable(true)
                    .show(AppDialogFragment.Builder.randomTag());
        }
    }

    private void subscribeOrders() {
        Disposable disposable = OrderManager.getInstance().getAddressSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderChangedRemotely, DebugLogger.getInstance()::logException);

        disposables.add(disposable);
    }

    private void updateTechAvailability(OrderBundleCheck orderBundleCheck) {
        // On success or null the group is hidden; on failure with an empty nearest time its
        // visibility is left as it was.
        if (orderBundleCheck == null || orderBundleCheck.isSuccess()) {
            availableStatusGroup.setVisibility(View.GONE);
        } else {
            String nearestAvailableTime = orderBundleCheck.getNearestAvailableTime();

            if (!TextUtils.isEmpty(nearestAvailableTime)) {
                availableStatusGroup.setVisibility(View.VISIBLE);

                showTechAvailabilityMessage();
                showTechAvailabilityTime(orderBundleCheck);
            }
        }
    }

    /**
     * Copies start time and duration from the stored bundle check back into the draft and service;
     * a null start time or a zero duration is skipped.
     */
    private void restoreOrderParams() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderManager mOrderManager = OrderManager.getInstance();
        OrderBundleCheck orderDraft = orderManager.getBundleCheck();

        if (orderDraft != null) {
            // The start time string is parsed only when present; a null parse result also leaves
            // the scheduled date unchanged.
            Calendar startTime = orderDraft.getStartTime() != null ? DateUtils2.parseCalendar(orderDraft.getStartTime()) : null;
            Integer duration = orderDraft.getDuration() != 0 ? orderDraft.getDuration() : null;

            if (startTime != null) {
                mOrderManager.getOrderDraft().setScheduledDate(startTime.getTime());
            }

            if (duration != null) {
                orderManager.getService().setDuration(duration);
            }
        }
    }

    private void refreshWorkTime() {
        updateWorkTimeText();
    }

    @Override
    protected void onReadyToShow() {
        // The subscription is added on each call and removed only by clearing on detach.
        subscribeOrders();
        showProgress();
        // The load is asynchronous, so the submit state computed below uses the cached bundle
        // check and may be replaced when the load finishes.
        updateOrderVisibility();
        updateWorkTimeText();

        if (listener != null) {
            boolean hasNoTechs = !hasAvailableTechs();
            if (hasNoTechs) {
                listener.setSubmitEnabled(true);
            } else {
                OrderBundleCheck orderBundleCheck = OrderManager.getInstance().getBundleCheck();

                if (orderBundleCheck != null) {
                    List<CrewSlot> CrewSlot = orderBundleCheck.getGroups();
                    boolean isEnabled = orderBundleCheck.isSuccess() && !CrewSlot.isEmpty();

                    listener.setSubmitEnabled(isEnabled);
                } else {
                    listener.setSubmitEnabled(false);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending loads and remote updates so no callback reaches a detached view.
        disposables.clear();
        updateTechList(new ArrayList<>());
        // Drops Glide's in-memory image cache along with the emptied list.
        Glide.get(getContext()).clearMemory();

        if (listener != null) {
            listener.setSubmitEnabled(true);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // On regaining focus the submit state follows only the cached check's success flag.
        if (focus) {
            OrderBundleCheck order = OrderManager.getInstance().getBundleCheck();
            if (order != null) {
                if (listener != null) {
                    order.getGroups();
                    listener.setSubmitEnabled(order.isSuccess());
                }
            }
        }
    }

    @Override
    public void onItemRemoveRequested(CrewSlot crewSlot) {
        OrderManager orderManager = OrderManager.getInstance();
        // Setting ready first makes hasAvailableTechs judge by the slot list instead of returning
        // true by default.
        orderManager.setReady(true);

        OrderBundleCheck unready = orderManager.getBundleCheck();

        if (unready == null) {
            return;
        }

        List<CrewSlot> CrewSlots = unready.getGroups();

        // Removal needs a non-empty list and a non-null slot; otherwise nothing changes and no
        // reload starts.
        if (!CrewSlots.isEmpty() && crewSlot != null) {
            orderManager.removeExtra(crewSlot);
            showProgress();
            updateOrderVisibility();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called from the params-changed dialog's OK button.
     */
    public void onParamsDialogOk() {
        restoreOrderParams();
        refreshWorkTime();
    }

    /**
     * Shows progress and reloads the draft; the progress bar is hidden when the load ends or when
     * no slots remain.
     */
    public void reloadOnResume() {
        showProgress();
        updateOrderVisibility();
    }
}
