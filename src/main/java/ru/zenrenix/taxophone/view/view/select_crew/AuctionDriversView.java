/*
 * Shows the driver offers for the current order as a scrolling list, with a progress spinner while
 * no offers exist, and passes user taps on to its listener. On onReadyToShow, updateDrivers reads
 * the offers from the current order, keeps the unexpired ones, refreshes their distances, sorts
 * them by price and gives a copy to the adapter. The expiry and removal paths rebuild the
 * adapter's list without one entry. The adapter reports rows by position, and these are turned
 * into crew ids before they reach the listener. The host should call release when the view is
 * discarded, to clear the adapter's subscriptions and stop the spinner animation.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.crew.CrewManager;
import app.crew3.OrderListUtils;
import app.order.payment.PaymentManager;
import order.OrderManager;
import app.order3.Order;
import app.time.TimeManager;
import utils.DateUtils;
import app.util.DeviceUtils;
import app.util.GeoUtils;
import app.rx.schedulers.DebugLogger;

import app.crew5.AssignedCrew;

import clientinfo.ClientInfoRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils3;
import ru.zenrenix.taxophone.view.adapters.AuctionDriversAdapter;

import ui.widgets.OverScrollView;

@SuppressWarnings({"ALL", "FieldCanBeLocal"})
public class AuctionDriversView extends OverScrollView
                                implements AuctionDriversAdapter.AuctionDriversListener {

    // Callbacks to the host. The int ids passed to onCrewAccepted and onCrewSelected come from
    // getCrewIdAt, so they are -1 when the tapped position has no matching row.
    public interface AuctionDriversListener {

        void onCrewAccepted(int crewId);
        void onCrewSelected(int crewId);
        void onCancelRequested();
        void onBeforeCrewRemoved();
        void onCrewListChanged();
        void onNewCrewsShown();
    }

    // The adapter holds the list that is shown. Every method here reads the current crews back
    // from it instead of keeping a second copy.
    private final AuctionDriversAdapter adapter = new AuctionDriversAdapter();
    private AuctionDriversListener listener;
    private TextView title;
    private View progress;
    // Non-null only while the spinner animation runs. The start and stop methods use it as a
    // guard, so repeated showProgress calls never stack animations.
    private AnimationUtils3 progressAnimation;
    private RecyclerView driversList;
    private TextView message;
    private View progressBack;
    private View blackBackground;

    // Stays false until a list has been handed to the adapter once. updateDrivers calls
    // notifyNewCrews before setting this flag, so the first load of offers plays no sound.
    private boolean driversLoaded = false;
    private boolean activityPaused;
    // The crew the user last accepted, taken from the adapter's list at the moment of the tap. It
    // stays null until an accept happens while a listener is set.
    private AssignedCrew acceptedCrew;

    public AuctionDriversView(Context context) {
        super(context);
        setup();
    }

    // Compares the offer's parsed expiration time with the current time, rounded down by
    // TimeManager. before is strict, so an offer whose expiry equals the rounded now already
    // counts as expired.
    private boolean isCrewActive(AssignedCrew assignedcrew) {
        Date expirationDate = DateUtils.parseDate(assignedcrew.getExpirationTime());
        Date roundedNow = TimeManager.getInstance().roundDownDate(new Date());
        return roundedNow.before(expirationDate);
    }

    // Turns an adapter row position into that row's crew id. It returns -1 for a null list or a
    // position out of range; for example, position 3 in a list of three returns -1.
    private int getCrewIdAt(int position) {
        List<AssignedCrew> crews = adapter.getCrews();
        if (crews != null && position >= 0 && position < crews.size()) {
            AssignedCrew crew = crews.get(position);
            return crew.getCrewId();
        }

        return -1;
    }

    // Order matters: the layout must be inflated before findViews can resolve ids, and the views
    // must exist before listeners and the adapter are bound. The view starts with the spinner
    // shown because no offers are loaded yet.
    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_drivers_view, this, true);
        findViews();
        bindListeners();
        setupOverScroll(driversList);
        showProgress();
    }

    private void bindListeners() {
        title.setText(R.string.auction_drivers_title);
        adapter.setListener(this);

        driversList.setLayoutManager(new LinearLayoutManager(getContext()));
        driversList.setAdapter(adapter);

        message.setText(R.string.auction_drivers_msg);
        // A tap on the black background is handled the same way as a cancel request.
        blackBackground.setOnClickListener(this::onCancelClick);
    }

    private void findViews() {
        title = findViewById(R.id.auction_drivers_title);
        progress = findViewById(R.id.auction_drivers_progress);
        driversList = findViewById(R.id.auction_drivers_recycler);
        message = findViewById(R.id.auction_drivers_msg);
        progressBack = findViewById(R.id.auction_drivers_progress_back);
        blackBackground = findViewById(R.id.auction_drivers_black_background);
    }

    // True when there is no current order or the order is unassigned.
    private boolean isOrderIdle() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder == null || currentOrder.isUnassigned();
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancelRequested();
        }
    }

    // True when any crew in the argument is missing, by equals, from the adapter's current list. A
    // null argument is treated as empty and so gives false.
    private boolean hasNewCrews(List<AssignedCrew> crews) {
        if (crews == null) {
            crews = new ArrayList<>();
        }

        List<AssignedCrew> currentCrews = adapter.getCrews() != null ? adapter.getCrews() : new ArrayList<>();
        for (AssignedCrew crew : crews) {
            if (!currentCrews.contains(crew)) {
                return true;
            }
        }

        return false;
    }

    // Plays the sound and tells the listener only when the view is attached, the activity is not
    // paused, the device is not silenced and a list was loaded before. Any exception is logged and
    // not rethrown, so the caller's list update goes on.
    private void notifyNewCrews() {
        try {
            if (!isAttachedToWindow() || activityPaused || DeviceUtils.isSilentMode() || !driversLoaded) {
                return;
            }

            playAuctionSound();

            if (listener != null) {
                listener.onNewCrewsShown();
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }
    }

    // Looks up the raw resource named "auction" at runtime. When it exists, the method builds an
    // android.resource URI from its package, type and entry names. When it does not exist,
    // getIdentifier returns 0 and the default notification sound is used.
    private void playAuctionSound() {
        final Resources resources = getContext().getResources();
        final int soundId = resources.getIdentifier("auction", "raw", getContext().getPackageName());

        final Uri uri;
        if (soundId != 0) {

            uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(soundId))
                    .appendPath(resources.getResourceTypeName(soundId))
                    .appendPath(resources.getResourceEntryName(soundId))
                    .build();

        } else {

            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        }

        RingtoneManager.getRingtone(getContext(), uri).play();
    }

    private void showProgress() {
        startProgressAnimation();
        progressBack.setVisibility(VISIBLE);
        progress.setVisibility(VISIBLE);
    }

    // Offers shown: the wait for them is over.
    private void hideProgress() {
        stopProgressAnimation();
        progressBack.setVisibility(GONE);
        progress.setVisibility(GONE);
    }

    private void startProgressAnimation() {
        if (progressAnimation != null) {
            return;
        }

        progressAnimation = AnimationUtils.createProgressAnimation(progress);
        progressAnimation.start();
    }

    private void stopProgressAnimation() {
        if (progressAnimation == null) {
            return;
        }

        // The end listener is cleared before cancel so that no end callback runs for a cancelled
        // animation. The field is then set to null so the next start builds a fresh animation.
        progressAnimation.setOnEndListener(null);
        progressAnimation.cancel();
        progressAnimation = null;
    }

    @Override
    public void onAuctionExpired(int crewId) {
        if (listener != null) {
            listener.onBeforeCrewRemoved();
        }

        List<AssignedCrew> currentCrews = adapter.getCrews();
        if (currentCrews == null) {
            currentCrews = new ArrayList<>();
        }

        List<AssignedCrew> actualCrews = new ArrayList<>();
        int size = currentCrews.size();
        for (int i=0; i<size; ++i) {

            if (i == crewId) {
                continue;
            }

            actualCrews.add(currentCrews.get(i));
        }

        if (!actualCrews.isEmpty()) {
            driversList.setVisibility(VISIBLE);
        } else {
            // INVISIBLE hides the list but keeps its layout space.
            driversList.setVisibility(INVISIBLE);
        }

        if (hasNewCrews(currentCrews)) {
            notifyNewCrews();
        }

        adapter.setCrews(actualCrews);
        adapter.notifyDataSetChanged();

        driversLoaded = true;
        if (listener != null) {
            listener.onCrewListChanged();
        }
    }

    @Override
    public void onRejectClicked(int crewId) {
        if (listener != null) {
            listener.onCrewSelected(getCrewIdAt(crewId));
        }
    }

    @Override
    public void onReadyToShow() {
        updateDrivers();
    }

    @Override
    public void onAcceptClicked(int crewId) {
        if (listener != null) {

            List<AssignedCrew> currentCrews = adapter.getCrews() != null ? new ArrayList<>(adapter.getCrews()) : new ArrayList<>();
            if (crewId >= 0 && crewId < currentCrews.size()) {
                acceptedCrew = currentCrews.get(crewId);
            }

            listener.onCrewAccepted(getCrewIdAt(crewId));
        }
    }

    // Requires the order manager to allow crews. After that, the client info, the crew type and
    // the preliminary info must all exist, and both the client and the crew type must have auction
    // orders enabled. The crew type is looked up with the current order's getPassengers value when
    // an order exists, and otherwise the current crew type is used.
    public boolean isAuctionAvailable() {
        boolean orderRequirementsSatisfied = OrderManager.getInstance().isCrewAllowed();

        if (orderRequirementsSatisfied) {

            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            CrewType selectedCrewType;
            if (currentOrder != null) {
                selectedCrewType = CrewManager.getInstance().getCrewTypeById(currentOrder.getPassengers());
            } else {
                selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
            }
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            orderRequirementsSatisfied = info != null && selectedCrewType != null && preliminaryInfo != null &&
                    info.isUseAuctionOrders() && selectedCrewType.isUseAuctionOrders();
        }

        return orderRequirementsSatisfied;
    }

    // With an order, the auction can start only if the order is valid, idle and has no active bid,
    // and its state is "new" or "driver_refused"; a null state gives false. With no order, a
    // secure card being enabled or isAuctionAvailable is enough, together with the idle check.
    public boolean isAuctionStartable() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        boolean isAuctionStartable;

        if (order != null) {
            AssignedCrew winnerCrew = order.getActiveBid();
            isAuctionStartable = order.isValid() && isOrderIdle() && winnerCrew == null;

            if (order.getState() != null) {
                isAuctionStartable = isAuctionStartable && ((order.getState().equals("new") || order.getState().equals("driver_refused")));
            } else {
                isAuctionStartable = false;
            }

        } else {
            PaymentManager paymentManager = PaymentManager.getInstance();
            isAuctionStartable = (paymentManager.isSecureCardEnabled() || isAuctionAvailable()) && isOrderIdle();
        }

        return isAuctionStartable;
    }

    // With no offers, the list is hidden and the spinner is shown. With offers, the list is shown
    // and the spinner is hidden. driversLoaded is set only after the new-crew check, so the first
    // load stays silent.
    private void updateDrivers() {
        List<AssignedCrew> crews = getDrivers();

        if (crews == null || crews.isEmpty()) {
            driversList.setVisibility(INVISIBLE);
            showProgress();
        } else {
            driversList.setVisibility(VISIBLE);
            hideProgress();
        }

        if (hasNewCrews(crews)) {
            notifyNewCrews();
        }

        // The adapter gets its own copy, so later changes to the list returned by getDrivers do
        // not reach the displayed rows.
        adapter.setCrews(crews != null ? new ArrayList<>(crews) : null);
        adapter.notifyDataSetChanged();

        driversLoaded = true;
    }

    // Keeps every entry whose crew id differs from the argument, so duplicates of that id are all
    // removed. Unlike onAuctionExpired, it makes no listener calls and leaves the spinner as it
    // is.
    public void removeCrewWithId(long crewId) {
        List<AssignedCrew> crews = adapter.getCrews();
        if (crews == null) {
            crews = new ArrayList<>();
        }

        List<AssignedCrew> actualCrews = new ArrayList<>();
        int size = crews.size();
        for (int i=0; i<size; ++i) {
            AssignedCrew assignedCrew = crews.get(i);
            if (assignedCrew.getCrewId() != crewId) {
                actualCrews.add(assignedCrew);
            }
        }

        if (!actualCrews.isEmpty()) {
            driversList.setVisibility(VISIBLE);
        } else {
            driversList.setVisibility(INVISIBLE);
        }

        if (hasNewCrews(crews)) {
            notifyNewCrews();
        }

        adapter.setCrews(actualCrews);
        adapter.notifyDataSetChanged();

        driversLoaded = true;
    }

    // Returns null when there is no order, the order is invalid or it has no offers. Otherwise it
    // returns the unexpired offers sorted by the price comparator, which can be an empty list when
    // every offer has expired.
    private List<AssignedCrew> getDrivers() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null || !order.isValid()) {
            return null;
        }

        List<AssignedCrew> crews = order.getOffers();
        if (crews == null || crews.isEmpty()) {
            return null;
        }

        List<AssignedCrew> filteredCrews = new ArrayList<>();
        for (AssignedCrew crew : crews) {
            if (isCrewActive(crew)) {
                filteredCrews.add(crew);
            }
        }

        // Distances are refreshed on the filtered list, so expired offers are not processed.
        GeoUtils.updateDistances(filteredCrews, true, true);
        Collections.sort(filteredCrews, OrderListUtils.getPriceComparator());

        return filteredCrews;
    }

    // Clears the adapter's subscriptions and stops the spinner animation. The host should call
    // this when it discards the view.
    public void release() {
        adapter.clearDisposables();
        stopProgressAnimation();
    }

    /** Whether the offer list holds any driver. */
    public boolean hasDrivers() {
        List<AssignedCrew> crews = adapter.getCrews();
        return crews != null && !crews.isEmpty();
    }

    public AssignedCrew getAcceptedCrew() {
        return acceptedCrew;
    }

    public View getBlackBackground() {
        return blackBackground;
    }

    // While the flag is true, notifyNewCrews plays no sound and sends no callback.
    public void setActivityPaused(boolean paused) {
        activityPaused = paused;
    }

    public  void setListener(AuctionDriversListener listener) {
        this.listener = listener;
    }
}
