package addresses.presenter;

import android.view.MotionEvent;
import android.view.View;

import app.model.HistoryAddress;

import app.ui.base.Callback;

import kotlin.jvm.functions.Function1;

import callbacks.UnitCallback;

import java.util.List;

import kotlin.Unit;

import streams.ContentSubject;

import order_map.DisplayingAddress;
import order_map.GeoPosition;

import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapWrapper;

/**
 * View contract for the favorite-address screen. User actions come back through the handler
 * setters, not through return values, so a presenter must install its handlers before it expects
 * any events.
 */
public interface FavoriteView2 {
    void updateBackground();
    void setLoading(boolean isLoading);
    void resetScroll();
    void setNameAndAddress(String name, String address);

    void setOpenSearchClickHandler(UnitCallback<Unit> openSearchClickHandler);
    void setShowMapClickHandler(UnitCallback<Unit> showMapClickHandler);
    void setHideSearchClickHandler(UnitCallback<Unit> hideSearchClickHandler);
    void setActionButtonClickHandler(UnitCallback<Unit> action);
    String getAddressText();

    TopBarView getTopBar();
    View getBackgroundView();
    View getSearchFields();
    View getMarkerView();
    void setTopBarTitle(String titleId);
    void showSearchFields();
    void hideSearchFields();
    void setActionButtonText(String text);
    void setActionButtonVisible(boolean visible);
    void setGeocodeEnabled(boolean enabled);
    void setSearchEnabled(boolean searchEnabled);

    ContentSubject<String> getAddressChangeObservable();

    void clearFocus();

    void showPinOnMap();
    void hidePinOnMap();
    void showKeyboard();
    void hideKeyboard();
    void showConfirmDialog(
        String headerText, String message, UnitCallback<Unit> onConfirmClickHandler
    );

    void bindRecentItem(GeoPosition geoPosition, boolean useFullAddress);
    /**
     * The callback takes an Integer and returns Unit, in Kotlin function form.
     */
    void setRecentItemListener(Function1<? super Integer, Unit> callback);
    void showRecentItems(List<? extends HistoryAddress> items);
    void showSuggestions(List<? extends DisplayingAddress> items);
    void setSuggestionHandlers(Function1<? super Integer, Unit> callback, Function1<? super Integer, Unit> onTouch);
    void showEmptyState();
    void clearAddressFields();
    void setAddressChangeListener(FavoriteAddressEditTextView.AddressEditListener addressEditListener);

    void onMapTouch(MotionEvent event);
    void setMapTouchHandler(Function1<? super MotionEvent, Unit> mapTouchHandler);
    void setDoneHandler(UnitCallback<Unit> doneHandler);
    void setBackHandler(UnitCallback<Unit> backHandler);
    void showMap();
    void showAddress(Callback data);
    /**
     * The geocoding result is delivered through the listener, not returned.
     */
    void geocodePoint(MapWrapper.MapPoint point, FavoriteEditListener listener);
    /**
     * Takes nine arguments in a fixed order: six strings, then the enable flags for the city,
     * street and pod fields.
     */
    void fillFields(String name, String city, String street, String pod, String podezd, String doborEntery, boolean cityEnabled, boolean streetEnabled, boolean podEnabled);
    /**
     * The handlers follow the field order name, address, pod, podezd; swapping two of them wires
     * edits to the wrong field.
     */
    void setFieldChangeHandlers(
        Function1<? super String, Unit> onNameChanged,
        Function1<? super String, Unit> onAddressChanged,
        Function1<? super String, Unit> onPodChanged,
        Function1<? super String, Unit> onPodezdChanged
    );
    void setCanGeocodeFromMapPosition(boolean enabled);
    void setMapTouchListener(MapViewTouchableLayer.TouchListener buttonInterceptListener);
    void enableDragging();
    void setDragInAction(boolean enabled);
    void setSaveButtonEnabled(boolean enabled);
    void setPinInitial(int initial);
    void setScrollEventHandler(UnitCallback<Unit> scrollHandler);
    void setSearchViewsVisible(boolean visible);
    View getNameEditView();
}
