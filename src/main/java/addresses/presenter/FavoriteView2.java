/*
 * Declares the view operations a FavoritePresenter drives once it has the view through setView:
 * top bar and loading state, the favourites list and its empty state, address suggestions, the
 * address edit form, error display, and an embedded map with its pin, drag handling and lifecycle.
 * The presenter pushes data in through show and set methods and gets user actions back through
 * handlers it registers, typed as Kotlin functions or listener interfaces.
 */
package addresses.presenter;

import android.view.MotionEvent;
import android.view.View;

import app.model.HistoryAddress;

import app.ui.base.Callback;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.Unit;

import streams.ContentSubject;

import order_map.DisplayingAddress;
import order_map.GeoPosition;

import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

public interface FavoriteView2 {
    void setLoading(boolean isLoading);
    void setTopBarTitle(String title);
    void setupTopBar(Callback onBackClick);

    /**
     * These handlers are Kotlin Function0 values, so a Java lambda passed here must end by
     * returning Unit.INSTANCE.
     */
    void setOpenSearchClickHandler(Function0<Unit> openSearchClickHandler);
    void setShowMapClickHandler(Function0<Unit> showMapClickHandler);
    void setHideSearchClickHandler(Function0<Unit> hideSearchClickHandler);
    void setActionButtonClickHandler(Function0<Unit> action);
    String getAddressText();

    TopBarView getTopBar();
    View getBackgroundView();
    View getSearchFields();
    View getSearchInput();
    View getNameEditView();
    void focusNameField();
    void setActionButtonText(String text);
    void setActionButtonVisible(boolean visible);
    void showSearchProgress(boolean show);
    void setLayoutListenerEnabled(boolean enabled);

    /**
     * Unlike the set...Handler methods, this hands out a ContentSubject of String rather than
     * taking a callback.
     */
    ContentSubject<String> getAddressChangeObservable();

    void clearFocusFields();

    void showEmptyList();
    /**
     * The wildcard type lets a list of any HistoryAddress subtype be passed directly.
     */
    void showFavorites(List<? extends HistoryAddress> items);
    /**
     * Both callbacks take the item position: the first opens the favorite, the second removes it.
     */
    void setFavoriteHandlers(Function1<? super Integer, Unit> callback, Function1<? super Integer, Unit> removed);
    /**
     * The callback receives an Integer and returns Unit, like the two handlers of
     * setFavoriteHandlers.
     */
    void setRecentItemListener(Function1<? super Integer, Unit> callback);
    void showSuggestions(List<? extends DisplayingAddress> items);
    void setAddressChangeListener(FavoriteAddressEditTextView.AddressEditListener addressEditListener);
    void setAddress(String address, String subtitle);
    /**
     * Takes nine arguments in a fixed order: six strings, then the flags that show the entrance,
     * apartment and comment fields.
     */
    void showAddressEdit(String addressTitle, String addressSubtitle, String name, String entrance, String apartment,
                         String comment, boolean showEntranceField, boolean showApartmentField, boolean showCommentField);
    /**
     * The handlers follow the field order name, entrance, apartment, comment; a null handler
     * leaves its field unwatched.
     */
    void setTextChangeHandlers(
        Function1<? super String, Unit> onNameChanged,
        Function1<? super String, Unit> onEntranceChanged,
        Function1<? super String, Unit> onApartmentChanged,
        Function1<? super String, Unit> onCommentChanged
    );
    /**
     * Pairs a message with one action: its label and the Function0 to run for it.
     */
    void showError(String message, String actionText, Function0<Unit> onAction);
    void hideError();

    /**
     * The geocoding result is delivered through the edit listener, not returned.
     */
    void initMapView(MapViewBase.MapViewListener placeHandler, FavoriteEditListener editListener);
    void showMapMode();
    /**
     * The boolean chooses between an animated and an immediate move.
     */
    void moveMapToPoint(GeoPosition geoPosition, boolean animate);
    /**
     * The handler receives MotionEvents, while dispatchMapTouch takes an event from the caller.
     */
    void setDragHandler(Function1<? super MotionEvent, Unit> handler);
    void dispatchMapTouch(MotionEvent event);
    void setCanGeocodeFromMapPosition(boolean enabled);
    void setMapTouchListener(MapViewTouchableLayer.TouchListener buttonInterceptListener);
    void setDragInAction(boolean enabled);
    void enableSuggestedLayout();
    void refreshScrollState();
    void updateScrollState();
    void setPinInitial(int initial);
    void setPinMode(boolean pinMode);
    void showPinThen(Function0<Unit> action);
    void hidePinThen(Function0<Unit> action);
    void refreshPin();
    void setScrollEventHandler(Function0<Unit> scrollHandler);
    void setSearchViewsVisible(boolean visible);
    void onMapResume();
    void onMapPause();
    void onMapStop();
    void releaseMapView();
}
