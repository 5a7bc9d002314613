package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import app.address2.AddressBeforeCreating;
import app.model.HistoryAddress;
import ui.dialog.AppDialogFragment;
import auth.AuthManager;
import callbacks.ActivityCallbacks;
import clientinfo.ClientInfoRepository;
import contacts.ContactInfoHolder;
import app.crew.CrewManager;
import app.dialogs.InvoiceRequestDialog;
import app.dialogs.RoadEventDialog;
import dialogs.RoadEventViewDialog;
import app.dialogs.SelectCrewDialog;
import app.order3.OrderDraft;
import geo.GeoUtils;
import app.history.HistoryRepository;
import json.JsonDataObject;
import app.location.nearby.LocationState;
import app.rx.schedulers.DebugLogger;
import map.MapServiceHelper;
import app.util.MathUtils;
import order.OrderManager;
import order_map.GeoPosition;
import order_map.MapLayer;
import order_map.MapMarkerDescriptor;
import order_map.OrderFlowStep;
import order_map.OrderScreenState;
import order_map.PinType;
import app.orders.OrderListManager;
import orders.CurrentOrderProvider;
import app.order.payment.PaymentManager;
import app.promo.PromoManager;
import push2.PushNotificationHandler;
import velvadex.RoadEvent;
import app.events.VirtualServiceManager;
import app.session.SessionManager;
import app.map.MapSettings;
import app.repository.StateRepository;
import transit.Route;
import transit.Stop;
import transport.RouteManager;
import validation.ValidationStatus;
import zones.City;
import zones.Company;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRecord;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils2;
import ru.zenrenix.taxophone.view.activities.base.OrderChecksActivity;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypesSwitch;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * Main map screen. It switches the map, pin and bottom menu between order-flow steps and handles
 * marker taps, crew selection, order creation replies and route-transport loading. Rx
 * subscriptions are collected in disposables5.
 */
public class MainActivity extends OrderChecksActivity implements MainMenuView.MainMenuCallbacks,
        MapViewBase.MapViewListener, MapViewTouchableLayer.TouchListener, RoadEventDialog.RoadEventDialogListener,
        ActivityCallbacks, SelectCrewDialog.SelectCrewListener, InvoiceRequestDialog.InvoiceRequestListener,
        CrewTypesSwitch.SelectionListener {

    private MainMenuView mainMenuView;
    private MapViewBase mapView;
    private PinView pinView;
    private ConstraintLayout bottomLayout;
    private Button actionButton;
    private View bottomPanel;
    private TextView ordersBadge;
    private ProgressBar loadingProgressBar;
    private View errorView;
    private View crewsLoadingView;
    private TextView firstHintText;
    private TextView messageTextView;
    private CrewTypesSwitch crewTypesSwitch;
    private x8.b_2 loadSubscription;
    private x8.b_2 pollDisposable;
    private x8.b_2 clientDisposable;
    private x8.b_2 heightSubscription;
    private boolean formatBalances;
    private boolean addressEmpty;
    private boolean initialLoadDone;
    private CrewType selectedCrewType;
    private boolean errorDialogShown;
    private SelectCrewDialog selectCrewDialog;
    private City pendingPoint;
    private Handler geocodeHandler2;
    private Runnable geocodeRunnable2;
    private Runnable hideRunnable2;
    private static RouteInfo routeInfo;
    private boolean pendingRefresh;

    /**
     * Markers are matched to road events by getTimeoutMillis(). A value of -1 means the marker
     * type could not be read. Every offer with an equal timeout opens its own dialog, so duplicate
     * timeouts show several dialogs.
     */
    private void showRoadEventDialogs(MapMarkerDescriptor markerDescriptor) {
        // Если по тапу на маркер получить тип маркера не удалось.
        if (markerDescriptor == null || markerDescriptor.getTimeoutMillis() == -1L) {
            return;
        }

        List<RoadEvent> offers = StateRepository.getInstance().getOffers();
        if (offers.isEmpty()) {
            return;
        }
        for (RoadEvent offer : offers) {
            if (offer == null) {
                continue;
            }
            if (offer.getTimeoutMillis() == markerDescriptor.getTimeoutMillis()) {
                // Покажем соответствующий дорожному событию диалог.
                RoadEventViewDialog dialog = new RoadEventViewDialog();
                dialog.setRoadEvent(offer);
                dialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
            }
        }

    }

    private void restoreDisplayingType() {
        if (mainMenuView != null && mainMenuView.getDisplayingType() == null) {
            if (!hasActiveOrder()) {
                mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            }
        }
    }

    private void loadCachedItems() {
        PromoManager promoManager = PromoManager.getInstance();
        List items = promoManager.getPromos();
        if (items == null || items.isEmpty()) {
            return;
        }

        x8.b_2 subscription = u8.f_2.U(items)
                .E(page -> buildRouteRequests(promoManager, page))
                .X(w8.a_2.a())
                .m0(MainActivity::onRouteListLoaded, DebugLogger.getInstance()::logException);

        disposables5.b(subscription);
    }

    private static void onRouteListLoaded(List ignored) throws Exception {
        // Method left intentionally empty
    }

    private void onTransportLoaded(RouteManager routeManager, List ignored) throws Exception {
        applyPendingRoute();
        hideTransportLoading();
        hideFirstPanelViews();
        checkTransportLoadError();
        routeManager.updateRoutes();
        showStopsBusesAddresses();
    }

    private void onRouteLoadError(Throwable throwable) throws Exception {
        hideTransportLoading();
        hideFirstPanelViews();
        showLayoutMessageById(R.string.route_transport_load_error);
        checkTransportLoadError();
        DebugLogger.getInstance().logException(throwable);
    }

    private void openPaymentOptions(View view) {
        if (mainMenuView != null) {
            mainMenuView.switchToState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
        }
    }

    private void showMainScreenState() {
        if (mapView != null) {
            OrderManager.getInstance().copyStops();
            mapView.allowGeocoding();
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setMarkersDisplayingType(MapLayer.MAIN_SCREEN_CREWS);

            refreshMapIfNeeded();

            int stopPointsCount = OrderManager.getInstance().getOrderDraft().getStopCount();
            boolean hasValidRoute = OrderManager.getInstance().isOrderRoutable2();
            boolean isScheduledOrder = OrderManager.getInstance().isOrderScheduled();

            // Cost is shown as indeterminate only for a scheduled order that has at least one stop
            // or a routable route.
            mainMenuView.setIndeterminateCostState(
                    isScheduledOrder && (stopPointsCount >= 1 || hasValidRoute)
            );

            mainMenuView.refreshMenuViews();
        }

        // If the pin is expanded, the address is hidden through the pin and the menu refresh runs
        // in its callback. If the pin is already collapsed, the panel is hidden directly.
        if (mainMenuView != null && mainMenuView.isAddressPanelShown()) {
            if (!pinView.isCollapsed()) {
                pinView.hideAddressWithCallback(true, this::onMenuRefresh);
            } else {
                mainMenuView.hideAddressPanel();

            }
        }

        if (pinView != null) {
            if (!MapSettings.getInstance().isAllowed(true)) {
                pinView.setPoint(4);
            } else {
                pinView.setNeedToShowTimeInPin(true);
            }
            pinView.refresh();
        }
        updatePinState2();

        AnimationUtils2.setVisibleAnimated(actionButton, false, null);
        if (!OrderManager.getInstance().isRouteEmpty()) {
            AnimationUtils2.setVisibleAnimated(pinView, false, null);
        }

        // With an empty route the bottom layout fades in and the location button updates
        // afterwards. Otherwise it slides out by the crew-type offset and is forced INVISIBLE so
        // it takes no touches.
        if (OrderManager.getInstance().isRouteEmpty()) {
            AnimationUtils2.setVisibleAnimated(bottomLayout, true, this::updateLocationButton);
        } else {

            AnimationUtils2.slideOut(bottomLayout, computeCrewTypeOffset());
            bottomLayout.setVisibility(View.INVISIBLE);

        }

        setCrewsButtonMargin(computeCrewTypeOffset());

        updateMapControls();

        MapServiceHelper.getInstance().setCityMode(false);

        boolean bookingAvailable = isBookingAvailable();

        if (bookingAvailable && !CurrentOrderProvider.getInstance().isActive()) {
            AnimationUtils2.setVisibleAnimated(bottomPanel, true, null);
        }

        // A pending point triggers a refresh one second later.
        if (pendingPoint != null) {
            scheduleRefresh(1000L);
        }
    }

    /**
     * These calls run in this order: mark checks, select, force, then mark selected. A null point
     * is ignored.
     */
    private void saveRoutePoint(City point) {
        if (point != null) {
            VirtualServiceManager.getInstance()
                    .markAddressChecks(point);

            VirtualServiceManager.getInstance()
                    .setSelectedAddress(point);

            VirtualServiceManager.getInstance()
                    .setForced(true);

            VirtualServiceManager.getInstance()
                    .markAddressSelected(point);
        }
    }

    private void selectNearestPoint() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft == null) {
            return;
        }
        AddressBeforeCreating startPoint = orderDraft.getFirstPoint();
        if (startPoint == null) {
            return;
        }

        // The empty provider string only serves to build a Location for the containment check.
        Location startLocation = new Location("");
        startLocation.setLatitude(startPoint.getLatitude());
        startLocation.setLongitude(startPoint.getLongitude());

        List<Company> companies = VirtualServiceManager.getInstance().getServices();
        City nearestPoint = null;

        // Cities are checked in order and the last city that contains the first point wins. It is
        // not the geometrically nearest one. If no city matches, nothing is selected.
        for (Company company : companies) {
            if (company == null || company.getCities() == null) {
                continue;
            }
            for (City point : company.getCities()) {
                if (point == null) {
                    continue;
                }
                if (GeoUtils.isLocationInCity(startLocation, point, true)) {
                    nearestPoint = point;
                }
            }

        }

        if (nearestPoint != null) {
            onCitySelected(nearestPoint);
        }

    }

    /**
     * From API 23 on, this returns true only when both fine and coarse location are granted. Below
     * API 23 it is always true.
     */
    private boolean hasLocationPermission2() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            hasPermission = fineLocation && coarseLocation;
        }

        return hasPermission;
    }

    private static u8.v_2 fetchGpayPayment(String query, GpayTransaction token) throws Exception {
        return PaymentManager.getInstance().fetchPaymentOptionsAsync(query);
    }

    private void startPositionUpdates() {
        if (AuthManager.getInstance().hasAccessToken()) {
            // Count updates are throttled to 500 ms and delivered on the scheduler from w8.a_2
            // before the news icon is touched. Without a token, only the crews loading view is
            // hidden.
            x8.b_2 newsIconSubscription = HistoryRepository.getInstance()
                    .getCountObservable()
                    .n(500L, TimeUnit.MILLISECONDS)
                    .S(w8.a_2.a())
                    .X(count -> setNewsIconVisible((int) count), DebugLogger.getInstance()::logException);
            disposables5.b(newsIconSubscription);
        } else {
            crewsLoadingView.setVisibility(View.GONE);
        }
    }

    private void onCrewTypeChanged(CrewType crewType) {
        // The snackbar appears only when an earlier type existed and its id differs. This does not
        // apply in transport mode or with an active order. selectedCrewType is always refreshed
        // from CrewManager, whatever the argument was.
        if (crewType != null && !RouteManager.getInstance().isTransportMode()
                && !CurrentOrderProvider.getInstance().isActive()) {
            if (selectedCrewType != null && !selectedCrewType.getTypeId().equals(crewType.getTypeId())) {
                showCrewTypeChangedSnackbar(snackbarAnchor);
            }
        }
        selectedCrewType = CrewManager.getInstance().getCurrentCrewType();
    }

    private boolean hasStoredValue() {
        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        return !TextUtils.isEmpty(repository.getCurrentClientName());
    }

    private void onPositionChanged(HistoryAddress address) throws Exception {
        if (address == null) return;

        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft == null) return;

        // The history address replaces the last point of the draft. A null address or a null draft
        // makes this a no-op.
        draft.setLastPoint(new AddressBeforeCreating(address));

        if (mapView != null) {
            mapView.onResumeMap();
        }

        if (mainMenuView != null) {
            mainMenuView.onReadyToShow();
            AnimationUtils2.setVisibleAnimated(
                    pinView, OrderManager.getInstance().isRouteEmpty(), null
            );
        }
    }

    private static u8.v_2 loadPaymentOptions(PaymentRecord paymentRecord) throws Exception {
        return OrderManager.getInstance().createOrderAsync()
                .C(t9.a_2.b());
    }

    private final x8.a_2 disposables5 = new x8.a_2();

    /**
     * The map centre of the active address is used when it has coordinates. Otherwise the current
     * location is used. If neither exists, the map stays where it is. canAnimate is not read here.
     */
    private void restoreSelectedAddress(boolean canAnimate) {
        City selected = VirtualServiceManager.getInstance().getActiveAddress();
        if (selected != null && selected.getMapCenter() != null && selected.getMapCenter().hasCoordinates()) {
            GeoPosition position = new GeoPosition(selected.getMapCenter().getLatitude(), selected.getMapCenter().getLongitude());
            moveMapToPoint(position);
        } else {
            GeoPosition current = LocationState.getInstance().getCurrentPosition();
            if (current != null) {
                moveMapToPoint(current);
            }
        }
    }

    private void updateRequirementsBadge() {
        GradientDrawable shape = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.requirements_count_background);

        if (shape != null) {
            int accentColor = ContextCompat.getColor(this, R.color.accent);

            shape.setColor(accentColor);
            ordersBadge.setBackground(shape);
            ordersBadge.postInvalidate();
        }
    }

    /**
     * The network error dialog shows when checking is off or null, when both inputs are valid but
     * the work status is not Ok, and not when either input is invalid under checking. A valid Ok
     * state only checks whether the app version is supported.
     */
    private void checkOrderRequirements(JsonDataObject mailEntity, ContactInfoHolder userProfile, Boolean shouldCheckRequirements) {
        boolean propsVisible = ValidationStatus.isValid(mailEntity);
        boolean summaryVisible = ValidationStatus.isValid(userProfile);

        if (shouldCheckRequirements != null && shouldCheckRequirements) {
            if (propsVisible && summaryVisible) {
                if (mailEntity.getWorkStatus() == JsonDataObject.WorkStatus.Ok) {
                    if (!SessionManager.getInstance().isAppVersionSupported(getApplicationContext())) {
                        showDeprecatedVersionDialog();
                    }
                    return;
                }
            } else {
                return;
            }
        }

        showNetworkErrorDialog(this);
    }

    private void refreshPin() {
        if (pinView != null) {
            pinView.refresh();
        }
    }

    private void handleOrderResponse(OrderForCreatingResponse entry) throws Exception {
        // The progress dialog is hidden first so it closes on every branch, including the ones
        // that throw.
        toggleProgressDialog(false, null);

        // Code 135 saves the response and resumes the map, then always ends in an exception. If
        // data is null it returns quietly. If data has no route info, the exception carries only
        // the message. Otherwise it carries the data as well, so onRouteInfoReceived can read
        // getRouteInfo() from it.
        if (entry.code == 135) {
            OrderManager.getInstance().saveCreateOrderResponse(entry);

            if (mapView != null) {
                mapView.onResumeMap();
            }

            if (entry.data == null || entry.data.getRouteInfo() == null) {
                if (entry.data == null) {
                    return;
                }

                throw new OrderForCreatingResponse.OrderCreatingException(entry.data.message);
            }

            throw new OrderForCreatingResponse.OrderCreatingException(
                    entry.data.message,
                    entry.data
            );
        }

        // Codes 140 and 122 open the same funds dialog and differ only in its first flag. Both
        // then throw so the creation chain stops. Any other code falls through and returns
        // normally.
        if (entry.code == 140) {
            showInsufficientFundsDialog(true, hasActiveClient(), false, createFundsCallback());
            throw new OrderForCreatingResponse.OrderRejectedException();
        }

        if (entry.code == 122) {
            showInsufficientFundsDialog(false, hasActiveClient(), false, createFundsCallback());
            throw new OrderForCreatingResponse.OrderRejectedException();
        }

        // Code 112 shows the cannot-cancel dialog, then ends the chain with a conflict exception.
        if (entry.code == 112) {
            showCannotCancelOrderDialog();
            throw new OrderForCreatingResponse.OrderConflictException();
        }
    }

    private void refreshNearestPoint(boolean forceUpdate) {
        // The draft is cleared before the first address is read. An empty first address stops
        // here, before any map change.
        OrderManager.getInstance().clearDraft();

        City lastLocation = VirtualServiceManager.getInstance().getActiveAddress();
        AddressBeforeCreating user = OrderManager.getInstance().getFirstAddress();

        if (user == null || user.isEmptyAddress()) {
            return;
        }

        City nearPoint = LocationState.getInstance().findPointForLocation(user, true);
        if (nearPoint != null) {
            onCitySelected(nearPoint);
        }

        if (mapView != null) {
            // The map stays unlocked when there is no new point, no previous point, or the same
            // id. It is locked only when the active point really changed.
            boolean isRoute = nearPoint == null
                    || lastLocation == null
                    || nearPoint.getId() == lastLocation.getId();

            mapView.setMapLocked(!isRoute);
            mapView.allowGeocoding();
            mapView.onResumeMap();
        }
    }

    private void switchToPreScreen() {

        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.PRE_SCREEN);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.DEPARTURE);
            mapView.moveToCrewOrDeparture(PinType.DEPARTURE);
        }
        if (pinView != null) {
            pinView.setPoint(0);
        }
    }

    private boolean hasCurrentRoute() {
        return LocationState.getInstance().getLocation() != null;
    }

    private boolean hasActiveOrder() {
        PushNotificationHandler handler = PushNotificationHandler.getInstance();
        return handler.isFamilyAccessOpened();
    }

    private void refreshPinView2() {
        pinView.refresh();
    }

    /**
     * Errors accepted by shouldSuppressError are filtered out, then the stream has a 3000 ms
     * operator applied.
     */
    private yb.a_2 withLoadTimeout(u8.f_2 flow) throws Exception {
        return flow
                .C((a9.h_2<Throwable>) throwable -> shouldSuppressError(throwable))
                .q(3000L, TimeUnit.MILLISECONDS);
    }

    private void togglePaymentDisplay() {
        // Until balances are formatted, the request is stored in hideRunnable2 to run later rather
        // than being shown now.
        if (!formatBalances) {
            hideRunnable2 = this::showPaymentOptions;
            return;
        }

        if (mainMenuView != null) {
            // This toggles the payment view. If it is already showing, the pre-order view is
            // reset. Otherwise the payment state opens.
            if (mainMenuView.getDisplayingType() == OrderFlowStep.SELECTING_PAYMENT_OPTIONS) {
                mainMenuView.resetPreOrderView();
            } else {
                mainMenuView.switchToState(OrderScreenState.SELECTING_PAYMENT_OPTIONS);
            }
        }
    }

    private void removeRoutePoint(MapMarkerDescriptor markerDescriptor) {
        if (markerDescriptor == null || markerDescriptor.getPositionValue() == null) {
            return;
        }

        // A zero latitude or a zero longitude is treated as no position. Either one alone is
        // enough to skip the marker.
        if (markerDescriptor.getPositionValue().latitude == 0.0 || markerDescriptor.getPositionValue().longitude == 0.0) {
            return; // Если координаты 0-е ничего не делаем.
        }

        // Both sides are rounded to 6 decimal places, about 0.1 m, before the exact == comparison.
        // Without this, tiny float differences between the marker and the stored stop would never
        // match.
        LatLng distinctPosition = new LatLng(
                MathUtils.round(markerDescriptor.getPositionValue().latitude, 6),
                MathUtils.round(markerDescriptor.getPositionValue().longitude, 6)

        );

        List<AddressBeforeCreating> stops = OrderManager.getInstance().getStopsList();
        if (stops == null || stops.isEmpty()) {
            return;
        }

        int size = stops.size();

        for (int index = 0; index < size; index++) {
            AddressBeforeCreating stop = stops.get(index);
            if (stop == null) {
                continue;
            }

            // The copy is rounded so the stored stop in the list keeps its original coordinates.
            AddressBeforeCreating formatterStop = new AddressBeforeCreating(stop);
            formatterStop.setLatitude(MathUtils.round(formatterStop.getLatitude(), 6));
            formatterStop.setLongitude(MathUtils.round(formatterStop.getLongitude(), 6));

            if (distinctPosition.longitude == formatterStop.getLongitude() &&
                    distinctPosition.latitude == formatterStop.getLatitude()) {
                // The error index is one less than the list position, so a match on index 0 stores
                // -1. Only the first matching stop is used.
                OrderManager.getInstance().setStopErrorIndex(index - 1);
                return;
            }

        }
    }

    private void checkClientInfo() {
        ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = clientInfoRepository.getCurrentClient();

        if (clientInfo != null) {
            String existingToken = PromoManager.getInstance().getSavedToken();
            String newToken = clientInfo.getInviteReferralCode();
            // The cached promo is cleared only when the client has no invite code but a saved
            // token exists.
            if ((newToken == null || newToken.isEmpty()) && existingToken != null && !existingToken.isEmpty()) {
                PromoManager.getInstance().clearCache();
            }
        }
    }

    private void refreshPinAfterGeocode() {
        AnimationUtils2.setVisibleAnimated(
                pinView,
                OrderManager.getInstance().isRouteEmpty(), null
        );
    }

    private u8.v_2 createOrderObservable(PaymentManager paymentManager, OrderForCreatingResponse orderForCreatingResponse) throws Exception {
        return paymentManager.checkOrderPayment()
                .x(this::withLoadTimeout)
                .C(t9.a_2.b());
    }

    private Handler actionHandler;

    private void logError5(Throwable throwable) {
        DebugLogger.getInstance().logException(throwable);
    }

    private void switchToArrivalScreen() {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.SELECTING_ARRIVAL_ADDRESS);
        }
        if (mapView != null) {
            mapView.setAddressTypeToSelectByMoving(PinType.ARRIVAL);
            mapView.moveToCrewOrDeparture(PinType.ARRIVAL);
        }
        if (pinView != null) {
            pinView.setPoint(2);
        }

    }

    /**
     * Route transport is disabled when the client is missing or does not use it. It is also
     * disabled when both stops and routes are empty. Both checks can fire, which shows the message
     * twice. Nothing runs without an access token.
     */
    private void checkTransportLoadError() {
        if (AuthManager.getInstance().hasAccessToken()) {
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo == null || !clientInfo.isUseRouteTransport()) {
                disableRouteTransport();
                showLayoutMessageById(R.string.route_transport_load_error);
            }

            RouteManager manager = RouteManager.getInstance();

            List<Stop> stops = manager.getStops();
            List<Route> routes = manager.getRoutes();

            if ((stops == null || stops.isEmpty()) &&
                    (routes == null || routes.isEmpty())) {
                disableRouteTransport();
                showLayoutMessageById(R.string.route_transport_load_error);
            }
        }
    }

    private boolean isAllaLinVector() {
        MapSettings manager = MapSettings.getInstance();
        MapSettings.MapProvider provider = manager.getMapProvider();
        return provider == MapSettings.MapProvider.DOUBLE_GIS_VECTOR;
    }

    /**
     * The else branch repeats the same test, so the hide call inside it can never run.
     */
    private void updatePinState3() {
        if (isCrewMenuActive()) {
            if (pinView != null) {
                pinView.showProgress();
            }
        } else {
            if (isCrewMenuActive()) {
                if (pinView != null) {
                    pinView.hideAddressWithCallback(false, this::refreshPinAfterGeocode);
                }
            }
        }
    }

    private void resetMainMenuVisibility() {
        if (mainMenuView != null) {
            mainMenuView.setBottomViewAnimated(true);
        }
    }

    private void showErrorDialog(String message) {
        if (!errorDialogShown) {
            errorDialogShown = true;

            // Текст ошибки находится между маркерами "^^^".
            int startIndex = message.indexOf("^^^");
            int endIndex = message.lastIndexOf("^^^");

            String formattedMessage = message.substring(startIndex + 3, endIndex);

            AppDialogFragment.Builder builder = new AppDialogFragment.Builder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(formattedMessage)
                    .setFirstButton(R.string.sp_transport_attr_error_pos_btn, this::resetOrderAndStop)
                    .setSecondButton(R.string.app_error_dialog_btn, this::resetOrderFlag)
                    .setOnDismissListener(this::resetSelectCrewFlag)
                    .setCancelable(false);

            builder.show(AppDialogFragment.Builder.randomTag());
        }
    }

    /**
     * Returns true when the id is not the current transport. Only the current transport id
     * triggers the subscribe, clear, apply and refresh sequence.
     */
    private boolean handleTransportChange(int transportId) {
        RouteManager manager = RouteManager.getInstance();
        boolean isCurrentTransport = transportId == manager.getCurrentTransportId();

        if (isCurrentTransport) {

            subscribeToOrders();

            manager.clearPending();
            applyPendingRoute();

            manager.updateRoutes();
            hideFirstPanelViews();
            checkTransportLoadError();

            hideTransportLoading();
            showStopsBusesAddresses();
        }

        return !isCurrentTransport;
    }

    private boolean isYandexMap() {
        MapSettings mapSettings = MapSettings.getInstance();
        MapSettings.MapProvider mapProvider = mapSettings.getMapProvider();
        return mapProvider == MapSettings.MapProvider.YANDEX;
    }

    private void resetGeocodeState() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.resetTimeRequest();

        geocodeHandler2 = null;
        geocodeRunnable2 = null;
    }

    private void cancelCrewSelection() {
        if (mainMenuView != null) {
            mainMenuView.resetPreOrderView();
        }
    }

    private void showWorkInProgress() {
        firstHintText.setLines(1);
        firstHintText.setGravity(Gravity.START);
        firstHintText.setText(R.string.work_in_progress_title);
        messageTextView.setText(R.string.work_in_progress_msg);
        errorView.setBackgroundResource(R.color.funds_filling_shadow_color);
        errorView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        firstHintText.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.VISIBLE);
    }

    private void clearPendingState() {
        // Crew mode 1 stops map animators and clears the shared list before marking a crew as
        // selected.
        if (OrderListManager.getInstance().getCrewMode() == 1) {
            if (mapView != null) {
                mapView.cancelAnimators();
            }
            OrderListManager.getInstance().clearShared();
            CrewManager.getInstance().setCrewSelected(true);
        }
    }

    private static yb.a_2 buildRouteRequests(PromoManager promoManager, List routeUuids) throws Exception {
        // Each uuid is processed on the scheduler from t9.a_2 and passed through attachPromo, then
        // collected into one list.
        return u8.f_2.P(routeUuids).q0(
                        t9.a_2.b())
                .V(promoManager::attachPromo)
                .w0().D();
    }

    private void refreshAfterPinLoaded() {
        if (pinView.isCollapsed()) {
            updateMapControls();
            pinView.showAddress(this::resetGeocodeState);
        }
    }

    private void onCrewPicked(Boolean showSelectCrewActivity) throws Exception {
        // The select-crew dialog is dismissed and the selected crew is cleared before
        // SelectCrewActivity opens. Its two callbacks restore the menu or reset the pre-order
        // view.
        OrderManager.getInstance().setNoCrewFound(true);
        mainMenuView.setBottomViewAnimated(true);
        OrderManager.getInstance().setDriverArrived(false);

        if (selectCrewDialog != null) {
            selectCrewDialog.dismiss();
        }

        syncOrderId();
        OrderManager.getInstance().clearSelectedCrew();
        trackCreateOrderClick();
        OrderListManager.getInstance().setFromCache(true);

        if (mapView != null) {
            mapView.setMapLocked(true);
        }

        if (mainMenuView != null) {
            mainMenuView.closeRequirements();
        }

        SelectCrewActivity.startWithCallbacks(this, this::resetMainMenuVisibility, this::cancelCrewSelection);
        toggleProgressDialog(false, null);
    }

    private void showRouteTransportLoading() {
        firstHintText.setLines(2);
        firstHintText.setGravity(Gravity.CENTER);
        firstHintText.setText(R.string.route_transport_load_msg);
        messageTextView.setText(null);
        errorView.setBackgroundResource(R.color.route_transport_shadow_color);
        errorView.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        firstHintText.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.VISIBLE);
    }

    private void cancelRouteRequest() {
        if (heightSubscription != null) {
            heightSubscription.f();
            heightSubscription = null;
        }
    }

    private static void doNothing2() throws Exception {
        // Method left intentionally empty
    }

    private void onRouteInfoReceived(OrderForCreatingResponse.OrderCreatingException exception) {
        // The route info is stored in a static field, so it is shared by all instances and
        // outlives this activity. Switching to bus uses it.
        routeInfo = exception.getErrorData().getRouteInfo();
        crewTypesSwitch.selectBus();
    }

    private void updatePinAfterLoad() {
        if (pinView.isCollapsed()) {
            updateMapControls();
            pinView.showAddress(this::resetGeocodeStateAfterPin);
        }
    }

    private void startOrderCreation() {
        // The uuid is reset and auto-select is turned off before creating, so each attempt starts
        // fresh.
        toggleProgressDialog(true, getString(R.string.progress_dialog_create_order));

        OrderManager.getInstance().resetOrderUuid();
        OrderManager.getInstance().setAutoSelectCrew(false);

        createOrder();
    }

    private void scheduleMenuReset() {
        // The menu is reset to NOTHING_SELECTED after a 1000 ms timer, with the result delivered
        // on the scheduler from w8.a_2. City mode is turned off at once, before the timer fires.
        x8.b_2 refreshSubscription = u8.b_2
                .E(1000L, TimeUnit.MILLISECONDS)
                .D(t9.a_2.b())
                .u(w8.a_2.a())
                .B(this::resetMainMenuState, DebugLogger.getInstance()::logException);

        disposables5.b(refreshSubscription);

        MapServiceHelper.getInstance().setCityMode(false);
    }

    private void resetMainMenuState() throws Exception {
        if (mainMenuView != null) {
            mainMenuView.setDisplayingType(OrderFlowStep.NOTHING_SELECTED);
            mainMenuView.onReadyToShow();
        }
    }

    private void resetGeocodeStateAfterPin() {
        pinView.setGeocodeInProgress(false);
        pinView.refresh();
        pinView.resetTimeRequest();

        geocodeHandler2 = null;
        geocodeRunnable2 = null;
    }

    private void refreshIfPending() {
        // A pending refresh is consumed once. An empty route always refreshes the map controls.
        if (OrderManager.getInstance().isRouteEmpty() || pendingRefresh) {
            pendingRefresh = false;
            updateMapControls();
        }
    }

}
