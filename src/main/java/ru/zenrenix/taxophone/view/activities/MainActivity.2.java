package ru.zenrenix.taxophone.view.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import app.address2.AddressBeforeCreating;
import auth.AuthManager;
import callbacks.ActivityCallbacks;
import city.City;
import clientinfo.ClientInfoRepository;
import app.crew.CrewManager;
import crews.AssignedCrew;
import crew.ClientCrewTypes;
import app.dialogs.InvoiceRequestDialog;
import app.dialogs.RoadEventDialog;
import app.dialogs.SelectCrewDialog;
import errors.ApiErrors;
import app.util.GeoUtils;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import map.MapServiceHelper;
import order_map.GeoPosition;
import order_map.MapMarkerDescriptor;
import order_map.OrderFlowStep;
import order_map.PinType;
import app.orders.OrderListManager;
import order.OrderManager;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import promocode.PromoStatus;
import metrics.ReferralCode;
import app.events.VirtualServiceManager;
import transport.SpecialTransportManager;
import u8.t_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.TaxophoneSwitchView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * Главная активность приложения
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuCallbacks, MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, RoadEventDialog.RoadEventDialogListener, ActivityCallbacks, SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener, CrewTypesSwitch.SelectionListener {

    private ProgressBar loadingProgressBar;
    private final x8.a_2 disposables = new x8.a_2();

    private TextView firstHintText;
    private View errorView;
    private boolean hasPendingPayment;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout bonusesLayout;
    private FrameLayout mapContainer;

    private TextView availableCrewsText;

    private MapViewBase mapView;

    private MainMenuView mainMenuView;

    private PinView pinView;

    private CrewTypesSwitch crewTypesSwitch;

    private boolean isRefreshing = false;

    private Handler handler;
    private Runnable hideRunnable;
    private TextView messageTextView;

    private x8.b_2 retryDisposable;

    private x8.b_2 ordersSubscription;

    private x8.b_2 loadSubscription;

    private Button actionButton;

    private x8.b_2 locationSubscription;

    private x8.b_2 cacheSubscription;

    private boolean isFollowingLocation = true;

    private boolean isInitialized;

    private boolean locationPending;

    private boolean initialLoadStarted;

    private boolean initialLoadDone;

    /**
     * Emits once after 1000 ms and then calls showMap on the main thread. The subscription is
     * added to the shared container so it is released together with the activity's other work.
     */
    private void startPeriodicRefresh() {
        final x8.b_2 refreshDisposable = u8.b_2.E(1000L, TimeUnit.MILLISECONDS)
                .D(t9.a_2.b())
                .u(w8.a_2.a())
                .B(this::showMap, DebugLogger.getInstance()::logException);
        disposables.b(refreshDisposable);
    }

    /**
     * Maps a pin descriptor to an address index; every unmatched or null case falls back to 0.
     */
    private int getCurrentPointIndex(MapMarkerDescriptor mapMarkerDescriptor) {
        if (mapMarkerDescriptor != null) {
            Integer position = mapMarkerDescriptor.getPosition();
            if (position != null) {
                final OrderManager orderManager = OrderManager.getInstance();
                // Position -101 resolves to the last address of the draft. With 3 addresses the
                // result is 2; with fewer than 2 addresses it is 0 rather than a negative index.
                if (position == -101) {
                    int numOfAddresses = orderManager.getOrderDraft().getAddressCount();
                    return numOfAddresses >= 2 ? numOfAddresses - 1 : 0;
                } else if (position == -103) {
                    final List<AddressBeforeCreating> addresses = orderManager.getOrderDraft().getAddresses();
                    if (addresses != null && addresses.size() > 2) {
                        final int size = addresses.size() - 1;
                        // With 4 addresses the loop checks indices 1 and 2 only. A match at index
                        // 1 returns 0, so the result counts from the first intermediate stop.
                        for (int i = 1; i < size; ++i) {
                            final AddressBeforeCreating location = addresses.get(i);
                            if (location != null && GeoUtils.sameLatLng(new LatLng(location.getLatitude(), location.getLongitude()), mapMarkerDescriptor.getPositionValue())) {
                                return i - 1;
                            }
                        }
                    }
                }
            }

        }
        // Reached when the descriptor, its position or a coordinate match is missing. A caller
        // cannot tell this fallback apart from a genuine first point.
        return 0;
    }

    private void resetLocationTracking() {
        isFollowingLocation = true;
        refreshCrewState();
        refreshLocationState();
    }

    /**
     * Errors are routed through retryOnError, and the resulting stream is delayed by 3000 ms
     * before the next attempt.
     */
    private yb.a_2 subscribeWithTimeout(final u8.f_2 errors) throws Exception {
        return errors.C((a9.h_2<Throwable>) this::retryOnError)
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * When the crew cannot be used, an empty map is emitted instead of an error, so subscribers
     * always receive a value.
     */
    private t_2<Map<OrderBundle, List<JaldaToOrder>>> getJaldaToBundles() {
        if (SpecialTransportManager.getInstance().canUseCrew()) {
            return SpecialTransportManager.getInstance().loadOrderItems();
        } else {
            return t_2.p(new HashMap<>());
        }
    }

    /**
     * Передаем {@link MotionEvent} контейнеру карты
     */
    private void forwardTouchEvent(final MotionEvent ev) {
        mapContainer.dispatchTouchEvent(ev);
    }


    /**
     * Each handle is disposed and then cleared to null, so calling this twice is harmless and
     * later null checks stay accurate.
     */
    private void cancelRetryAndPoll() {
        if (retryDisposable != null) {
            retryDisposable.f();
            retryDisposable = null;
        }

        if (ordersSubscription != null) {
            ordersSubscription.f();
            ordersSubscription = null;
        }
    }

    private CrewType getHiddenCrewType() {
        if (mainMenuView != null) {
            return mainMenuView.getSingleHiddenCrewType();
        }

        return null;
    }

    /**
     * Following is switched off first, so location updates arriving while the map is repositioned
     * are not treated as tracking. It is switched back on by resetLocationTracking 2000 ms later.
     */
    private void onLocationFound(final Location location) {
        isFollowingLocation = false;
        cancelRetryAndPoll();
        // Pending retries and the location stream are stopped before the map is moved, so they do
        // not move the map again afterwards.
        cancelLocationSubscription();

        MapServiceHelper.getInstance().cancelPending();
        MapServiceHelper.getInstance().setVisibleByDefault(true);
        if (pinView != null) {
            pinView.showCrewsRequest();
        }

        if (mapView != null) {
            mapView.markUserInteraction();
            mapView.buildLocationMarkers(location);
        }

        // The drop-off point is cleared because the departure is being rebuilt from the found
        // location.
        OrderManager.getInstance().setDropoffPoint(null);
        LocationState.getInstance().updateTimestamp();

        final GeoPosition destination = new GeoPosition();
        destination.setLatitude(location.getLatitude());
        destination.setLongitude(location.getLongitude());

        if (mapView != null) {
            // Animation after geocoding is turned off before onGeocodingFinished runs, since the
            // marker has already been placed at this location.
            mapView.setNeedToAnimateAfterGeocoding(false);
            startPeriodicRefresh();
            mapView.onGeocodingFinished(destination);
        }

        updateLocationButton(true);

        // A new Handler is created on each call, so this delayed reset cannot be removed through
        // the handler field. If the location is found twice within 2000 ms, two resets will run.
        new Handler().postDelayed(this::resetLocationTracking, 2000L);
    }

    /**
     * Nothing happens for a null result. The cost indicator is cleared only when both the info and
     * the menu exist.
     */
    private void onPreliminaryInfoLoaded(final OrderPreliminaryInfo orderPreliminaryInfo) throws Exception {
        if (orderPreliminaryInfo != null && mainMenuView != null) {
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshMenuViews();
        }
    }

    /**
     * наводим заказ параметрами полученными при переходе по диплинку
     */
    private void handleIntentData(final Intent intent) {
        if (intent == null) {
            return;
        }

        final Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        // The deep link is parsed off the main thread and the result is applied on the main
        // thread.
        final x8.b_2 deepLinkDisposable = OrderManager.getInstance().parseDeepLinkAsync(uri)
                .C(t9.a_2.b())
                .t(w8.a_2.a())
                .A(this::applyDeepLinkResult, DebugLogger.getInstance()::logException);
        disposables.b(deepLinkDisposable);
    }

    /**
     * Если есть реферальный код - запрашиваем по нему результат промокода
     */
    private void requestAddressIfNeeded() {
        if (!AuthManager.getInstance().hasAccessToken()) {
            return;
        }

        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return;
        }

        final String checkedPromoCode = PromoManager.getInstance().getSavedToken();
        final ReferralCode referralCode = AuthManager.getInstance().getProfile();
        final boolean isSessionClosed = AuthManager.getInstance().isSessionClosed();
        final boolean isReferralCodeAvailable = clientInfo.canUseReferralCodes();

        // The referral request is sent only when every condition holds: no saved promo token,
        // referral codes allowed and not yet used, no own code, a valid profile code, and an open
        // session.
        if ((checkedPromoCode == null || checkedPromoCode.isEmpty())
                && isReferralCodeAvailable
                && !clientInfo.isInviteReferralCodeUsed()
                && (clientInfo.getReferralCode() == null || clientInfo.getReferralCode().isEmpty())
                && referralCode != null
                && referralCode.isValid()
                && !isSessionClosed) {

            final x8.b_2 referralSubscription = PromoManager.getInstance()
                    .getPromoResult(referralCode.getCode())
                    .C(t9.a_2.b())
                    .t(w8.a_2.a())
                    .A(this::handleReferralOrPromo, DebugLogger.getInstance()::logException);
            disposables.b(referralSubscription);
        }
    }

    private void disposeOrderSubscription() {
        if (loadSubscription != null) {
            loadSubscription.f();
            loadSubscription = null;
        }
    }

    private void refreshMapSelection() {
        setPanelsVisibility(false);
    }

    /**
     * A departure is taken from the location only when auto update is on and deep links are
     * disabled, so that a deep-link address is not overwritten.
     */
    private void onLocationUpdated(final Location location) {
        if (MapServiceHelper.getInstance().isAutoUpdate()) {
            if (mainMenuView != null) {
                mainMenuView.postMainContainerUpdate(true);
            }

            if (!PromoManager.getInstance().isDeepLinkEnabled()) {
                startPeriodicRefresh();
                updateDepartureFromLocation(location);
            }
        }
        // Cleared on every update, whether or not auto update is on.
        initialLoadStarted = false;
    }

    /**
     * Dragging is disabled and the indeterminate cost state is cleared, so the menu does not keep
     * showing a loading cost.
     */
    private void onLoadError(final Throwable throwable) throws Exception {
        DebugLogger.getInstance().logException(throwable);
        if (mainMenuView != null) {
            mainMenuView.setDraggingEnabled(false);
            mainMenuView.setIndeterminateCostState(false);
            mainMenuView.refreshMenuViews();
        }
    }

    /**
     * The cache is cleared on every call, even when no address is then restored.
     */
    private void restoreSavedAddress() {
        final long id = SavedAddressesProvider.getInstance().getServerTime();
        SavedAddressesProvider.getInstance().clearCache();

        final boolean activeOrderExist = OrderManager.getInstance().isOrderLinked()
                && !SpecialTransportManager.getInstance().isActive();

        // A server value of 0 or less means there is nothing to restore. Restoring also requires a
        // linked order outside special transport.
        if (id > 0L && activeOrderExist) {
            final x8.b_2 addressDisposable = SavedAddressesProvider.getInstance()
                    .getAddressById(id)
                    .C(t9.a_2.b())
                    .t(w8.a_2.a())
                    .e(1000L, TimeUnit.MILLISECONDS)
                    .A(this::onPositionChanged, DebugLogger.getInstance()::logException);

            disposables.b(addressDisposable);
        }
    }

    private void selectArrivalByMap() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.moveToCrewOrDeparture(PinType.ARRIVAL);
        }

        if (pinView != null) {
            pinView.setPoint(1);
        }
    }

    private void cancelLocationSubscription() {
        if (locationSubscription != null) {
            locationSubscription.f();
            locationSubscription = null;
        }
    }

    /**
     * Прячем индикатор загрузки и подписи
     */
    private void hideFirstPanelViews() {
        // All four views must already be bound, because none of them is checked for null.
        errorView.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        firstHintText.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
    }

    private void updateDisplayState() {
        if (mainMenuView != null) {
            if (CrewManager.getInstance().isBusesCrew()) {
                mainMenuView.setDisplayingType(OrderFlowStep.BUS_SELECTED);
            } else {
                mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            }
            mainMenuView.onReadyToShow();
        }

        // The address is hidden only while the pin is expanded.
        if (pinView != null && !pinView.isCollapsed()) {
            pinView.hideAddress(false);
        }

        scheduleRefresh(500L);
        onMainScreenShown();
    }

    private void showOrderPanelContent() {
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Подготавливаем {@link #bonusesLayout} для отображения
     */
    private void updateBonusesVisibility() {
        if (bonusesLayout != null) {
            final int visibility = (AuthManager.getInstance().hasAccessToken()) ? View.VISIBLE : View.GONE;
            bonusesLayout.setVisibility(visibility);
        }
    }

    /**
     * Настраиваем и отображаем кнопку с количеством бонусов
     */
    private void updateBonusesPanel() {
        if (bonusesLayout == null) {
            return;
        }

        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        final boolean isBonusPanelAvailable = isCrewCallAllowed();

        if (!isBonusPanelAvailable) {
            AnimationUtils.animateVisibility(bonusesLayout, false, null);
            return;
        }

        AnimationUtils.animateVisibility(bonusesLayout, true, null);

        final View bonusButton = bonusesLayout.findViewById(R.id.bonuses_clickable);
        final TaxophoneSwitchView switchButton = bonusesLayout.findViewById(R.id.taxophone_checkbox_switch);
        final View backView = bonusesLayout.findViewById(R.id.bonuses_back);

        // clientInfo is dereferenced here without a null check, so this method needs a current
        // client whenever crew calls are allowed.
        final double availableBonuses = clientInfo.getBonusBalance();
        final TextView bonusesTitle = bonusesLayout.findViewById(R.id.bonuses_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesTitle.setFirstBaselineToTopHeight(0);
        }
        bonusButton.setOnClickListener(this::onBonusButtonClick);
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // Bonuses are locked when a minimum balance is enforced and that minimum is at least the
        // balance. For example, a minimum of 100 with a balance of 100 locks them.
        if (clientInfo.isUseMinBalanceForUseBonus()
                && clientInfo.getMinBalanceForUseBonus() >= clientInfo.getBonusBalance()) {

            switchButton.setEnabled(false);
            switchButton.setClickable(false);
            backView.setEnabled(false);
            backView.setClickable(false);
            setBonusIconTint(false);
            // The listener is removed before anything else can change the checked state, so no
            // order-mode change is fired while the switch is locked.
            switchButton.setOnCheckedChangeListener(null);
            if (clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitle.setText(String.format(paymentManager.getCurrency(), availableBonuses));
                bonusesTitle.setVisibility(View.VISIBLE);
            } else {
                bonusesTitle.setText(null);
                bonusesTitle.setVisibility(View.GONE);
            }
            setBonusesLayoutConstraints(true);
        } else {
            switchButton.setEnabled(true);
            switchButton.setClickable(true);
            backView.setEnabled(true);
            backView.setClickable(true);
            setBonusIconTint(true);
            if (clientInfo.isTaxophoneCanViewBalance()) {
                bonusesTitle.setText(String.format(paymentManager.getCurrency(), availableBonuses));
                bonusesTitle.setVisibility(View.VISIBLE);
            } else {
                bonusesTitle.setText(null);
                bonusesTitle.setVisibility(View.GONE);
            }
            // The checked state is set before the listener is attached, so restoring it does not
            // call applyOrderMode.
            switchButton.setChecked(hasPaymentOptions());
            switchButton.setOnCheckedChangeListener(isChecked ->
                    applyOrderMode(paymentManager, isChecked));
            setBonusesLayoutConstraints(false);
        }
    }

    private void initHandler() {
        handler = new Handler();
        hideRunnable = this::onDelayedReset;
    }

    /**
     * Вызывается через {@link #hideRunnable}
     */
    private void onDelayedReset() {
        // mainMenuView is not checked for null here, so the runnable must run only after the menu
        // is bound.
        mainMenuView.returnToMainAnimated();
        setPanelsVisibility(true);
        isRefreshing = false;
    }

    /**
     * Сбрасываем панель в первоначальное состояние
     */
    private void resetOrderPanel() {
        if (mainMenuView != null) {
            mainMenuView.resetPreOrderView();
        }
    }

    private void applySavedRoute() {
        final City addressInfo = VirtualServiceManager.getInstance().getActiveAddress();

        if (addressInfo == null) {
            return;
        }
        final City.Coordinates coordinates = addressInfo.getCoordinates();
        if (coordinates == null || !coordinates.isValid()) {
            return;
        }

        final GeoPosition geoPosition = new GeoPosition(coordinates.getLatitude(), coordinates.getLongitude());

        // The route is applied only while a location is pending or when the map is the vector
        // kind; otherwise the saved coordinates are ignored.
        if (locationPending || isAllaLinVector()) {
            initialLoadDone = true;
            LocationState.getInstance().setActive(false);
            scheduleGeocodeFromPosition(geoPosition);
        }
    }

    private void setBonusIconTint(final boolean isActive) {
        if (bonusesLayout != null) {
            final TextView bonusesTitle = bonusesLayout.findViewById(R.id.bonuses_title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bonusesTitle.setFirstBaselineToTopHeight(0);
            }
            final ImageView bonusIcon = bonusesLayout.findViewById(R.id.bonus_icon);
            int textColor;
            if (isActive) {
                bonusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.accent));
                textColor = R.color.vtm_info_text_color;
            } else {
                textColor = R.color.order_history_header_text_color;
                bonusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus_main, R.color.order_history_header_text_color));
            }
            bonusesTitle.setTextColor(ContextCompat.getColor(this, textColor));
        }
    }

    /**
     * Настраиваем переключалку типов
     */
    private void updateCrewTypesSwitch() {
        if (!AuthManager.getInstance().hasAccessToken()) {
            crewTypesSwitch.setVisibility(View.GONE);
            return;
        }

        final CrewManager crewManager = CrewManager.getInstance();
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        final boolean showSpec = crewManager.hasRegularTypes() && isJaldaToEnabled();
        final boolean showBus = clientInfo != null && clientInfo.isUseRouteTransport();
        final boolean showUsual = crewManager.hasUsualTypes();

        // The switch is shown only when at least two of the three groups are available. With one
        // group there would be nothing to switch between.
        int options = 0;

        if (showSpec) {
            options++;
        }

        if (showBus) {
            options++;
        }

        if (showUsual) {
            options++;
        }

        if (options < 2) {
            crewTypesSwitch.setVisibility(View.GONE);

            return;
        }

        // The selection is set before the visibility flags and before onReadyToShow.
        crewTypesSwitch.setSelection(currentCrewTypeMode());
        crewTypesSwitch.setShowSpec(showSpec);
        crewTypesSwitch.setShowBus(showBus);
        crewTypesSwitch.setShowUsual(showUsual);

        crewTypesSwitch.setVisibility(View.VISIBLE);
        crewTypesSwitch.onReadyToShow();
    }

    private void initBonusesButton() {
        bonusesLayout = findViewById(R.id.bonuses_button);
        final ImageView bonusIcon = bonusesLayout.findViewById(R.id.bonus_icon);
        bonusIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bonus_main));
        final TextView bonusesSupTitle = bonusesLayout.findViewById(R.id.bonuses_sup_title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bonusesSupTitle.setFirstBaselineToTopHeight(0);
        }
        bonusesSupTitle.setText(R.string.select_payment_options_bonus);
    }

    private void onReferralClicked(View view) {
        refreshMainScreen();
    }

    private void showRequestSuccess(Boolean aBoolean) throws Exception {
        hideFirstPanelViews();
        final InvoiceRequestDialog requestPaymentDialog = new InvoiceRequestDialog(InvoiceRequestDialog.InvoiceRequestState.REQUEST_SUCCESS);
        requestPaymentDialog.setListener(this);
        requestPaymentDialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * The raw values 6 and 7 are ConstraintSet.START and ConstraintSet.END. With a margin
     * requested, the clickable's end is tied to the end of bonuses_button with 0 margin; otherwise
     * it is tied to the start of the barrier with the smallest margin.
     */
    private void setBonusesLayoutConstraints(boolean addMargin) {
        int rightView, leftSide, margin;

        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(bonusesLayout);

        if (addMargin) {
            leftSide = 7;
            margin = 0;
            rightView = R.id.bonuses_button;
        } else {
            leftSide = 6;
            margin = (int) getResources().getDimension(R.dimen.smallest_margin);
            rightView = R.id.barrier;
        }

        constraintSet.connect(R.id.bonuses_clickable, 7, rightView, leftSide, margin);
        constraintSet.applyTo(bonusesLayout);
        bonusesLayout.requestLayout();
    }

    private void selectDepartureByMap() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.BUS_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
            pinView.setVisibility(View.GONE);
        }
    }

    private void updateAvailableCrewsCount() {
        if (isBookingAvailable()) {
            final List<AssignedCrew> ordersList = OrderListManager.getInstance().getOrdersList();

            if (ordersList != null) {
                if (hasSingleBusCrewType()) {
                    final List<AssignedCrew> busCrews = filterBusCrews(ordersList);
                    availableCrewsText.setText(String.valueOf(busCrews.size()));
                } else {
                    availableCrewsText.setText(String.valueOf(ordersList.size()));
                }

                // Counts under 10 get the wider padding so that one digit and two digits take up
                // similar space. The padding follows the full list size even when only bus crews
                // are shown.
                final int padding = (ordersList.size() < 10)
                        ? (int) getResources().getDimension(R.dimen.smallest_margin)
                        : (int) getResources().getDimension(R.dimen.micro_margin);

                availableCrewsText.setPadding(padding, 0, padding, 0);
            } else {
                // A null list is shown as a count of zero.
                availableCrewsText.setText("0");
            }
        }
    }

    private void initCrewTypesSwitch() {
        crewTypesSwitch = findViewById(R.id.crew_types_switch);
        crewTypesSwitch.setListener(this);
    }

    private void onBonusesClick(final View bonusesButton) {
        // The else branch repeats the check that already failed in the if, so refreshMainScreen
        // never runs from here.
        if (isCrewMenuActive()) {
            clearMenuState();
        } else {
            if (isCrewMenuActive() && mainMenuView != null) {
                refreshMainScreen();
            }
        }
    }

    private void showRequestError(Throwable throwable) throws Exception {
        hideFirstPanelViews();
        // A rejected request maps to the no-mail state; any other error maps to the generic
        // request error.
        final InvoiceRequestDialog.InvoiceRequestState requestState = (throwable instanceof ApiErrors.RequestRejectedException) ? InvoiceRequestDialog.InvoiceRequestState.NO_MAIL_ERROR : InvoiceRequestDialog.InvoiceRequestState.REQUEST_ERROR;
        final InvoiceRequestDialog errorDialog = new InvoiceRequestDialog(requestState);
        errorDialog.setListener(this);
        errorDialog.showSafely(getSupportFragmentManager(), null, this);
        DebugLogger.getInstance().logException(throwable);
    }

    private void moveMapToPoint(GeoPosition geoPosition) {
        if (mapView != null && geoPosition != null && geoPosition.hasCoordinates()) {
            mapView.moveMapToPoint(geoPosition, true);
        }
    }

    private void setCrewsButtonMargin(int marginId) {
        if (isBookingAvailable()) {
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            // The raw value 4 is ConstraintSet.BOTTOM. marginId is passed directly as a pixel
            // value.
            constraintSet.setMargin(R.id.show_available_crews_button, 4, marginId);
            constraintSet.applyTo(rootLayout);
        }
    }

    private void setBottomLayoutMargin(final int margin) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = margin;
            bottomLayout.setLayoutParams(layoutParams);
            bottomLayout.requestLayout();
        }
    }

    private void updateMapForAddressType(PinType requiredAddress) {
        // If pending points exist, the pre-order route is drawn instead of moving the map to a
        // single pin.
        final GeoPosition[] pendingTarif = OrderManager.getInstance().getPendingTariffs();

        if (mapView != null) {
            if (pendingTarif != null && pendingTarif.length > 0) {
                mapView.drawPreOrderRoute();
            } else {
                mapView.moveToCrewOrDeparture(requiredAddress);
            }
        }
    }

    private void initReferralButton() {
        actionButton.setText(R.string.fragment_referral_code_checked_button);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(this::onReferralClicked);
    }

    /**
     * Builds the same pipeline as subscribeWithTimeout: retryOnError followed by a 3000 ms delay.
     */
    private yb.a_2 subscribeWithTimeoutAndHandling(final u8.f_2 flowable) throws Exception {
        return flowable.C((a9.h_2<Throwable>) this::retryOnError)
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    private void handleReferralOrPromo(final PromoStatus promoStatus) throws Exception {
        // promoStatus.getType() must not be null here, because equals is called on it.
        if (promoStatus != null && (promoStatus.getType().equals("referral") || promoStatus.getType().equals("promo"))) {
            AuthManager.getInstance().onAppPause();
            showCodeAppliedSnackbar();
            openReferralOrPromo(promoStatus.getType());
        }
    }

    private boolean hasSingleBusCrewType() {
        boolean hasBusType = false;

        final ClientCrewTypes storedState = CrewManager.getInstance().getStoredState();
        if (storedState != null) {
            final List<CrewType> crewTypes = storedState.getCrewTypes();
            // Returns true only for exactly one stored type, and only when that type is marked
            // hidden.
            if (crewTypes != null && crewTypes.size() == 1) {
                final CrewType crewType = crewTypes.get(0);
                hasBusType = crewType != null && crewType.isHide();
            }
        }

        return hasBusType;
    }

    private void resetToNothingSelected() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
        }

        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
        }

        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private void updateBottomLayoutVisibility() {
        if (bottomLayout != null) {
            // The layout is visible when the crew menu or route calculation is active, or the
            // route is empty. Otherwise it is INVISIBLE when crew types can be shown, which keeps
            // its space, and GONE when they cannot.
            final boolean shouldBeHidden = !isCrewMenuActive() && !isRouteCalcActive() && !OrderManager.getInstance().isRouteEmpty();
            bottomLayout.setVisibility(shouldBeHidden ? (canShowCrewTypes() ? View.INVISIBLE : View.GONE) : View.VISIBLE);
        }
    }
}
