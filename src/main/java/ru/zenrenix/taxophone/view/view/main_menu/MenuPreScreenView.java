/*
 * A pre-screen panel with a departure field, a button to the main screen, an add-favourite button
 * and up to three suggested addresses. In CAN_USE_DESTINATION mode, onReadyToShow loads favourite
 * and recent addresses on the io scheduler. It merges them, then builds AddressView rows on the
 * main thread; in any other mode it clears the rows. After each rebuild, a one-shot layout
 * listener reports the panel height to PreScreenListener. refreshAddresses works separately: it
 * sizes the container from a saved-address query. Every subscription goes into one
 * CompositeDisposable, which is cleared on detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import ui.widgets.OverScrollView;

import order_map.DisplayingAddress;

import order_map.PointType;

import auth.AuthManager;

import app.address2.AddressBeforeCreating;

import app.events.VirtualServiceManager;

import app.model.HistoryAddress;

import app.rx.schedulers.DebugLogger;

import city.City;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

public class MenuPreScreenView extends OverScrollView {

    @Keep
    public enum DisplayType {
        CAN_USE_DESTINATION,
        NOT_USE_DESTINATION
    }

    public interface PreScreenListener {
        void onHeightChanged(int newHeight);

        void onDepartureClicked();

        void onAddressSelected(AddressBeforeCreating address, boolean isPrecise);

        void onMainScreenClicked();

        void onFavoriteAdded();
    }

    /**
     * Cleared rather than disposed on detach, so a reattached view can add new subscriptions.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private CompoundSimpleTextView departureView;
    private ImageButton mainScreenButton;
    private Button favoriteButton;
    private PreScreenListener listener;
    private DisplayType displayType;
    /**
     * Set only by onAddressesLoaded. Until then it is 0, and applyContainerHeight and
     * applyBottomMargin both do nothing.
     */
    private int addressesHeight;
    /**
     * Written by mergeAddresses on the io thread and read afterwards by applyAddresses on the main
     * thread.
     */
    private boolean hasSavedAddresses;

    private LinearLayout addressContainer;

    public MenuPreScreenView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_pre_screen_view, this, true);
        findViews();
        setupFavoriteButton();
        setupMainButtonIcon();
        bindClickListeners();
    }

    private void setupFavoriteButton() {
        favoriteButton.setText(R.string.pre_screen_add_favorite);

        // Posting defers the layout request until the button's message queue runs it.
        favoriteButton.post(this::requestFavoriteLayout);

        favoriteButton.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getAccentTintedDrawable(R.drawable.icon_favorite_inactive), null, null, null);
        Drawable icon = BitmapUtils.getAccentTintedDrawable(R.drawable.icon_favorite_inactive);
        favoriteButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    private void setupMainButtonIcon() {
        // Builds a state list for the arrow icon from the accent and accent_darken colours.
        Drawable iconState = BitmapUtils.createStateListFromResources(R.drawable.ic_attrs_more,
                R.color.accent,
                R.color.accent_darken);
        mainScreenButton.setImageDrawable(iconState);
    }

    private void bindClickListeners() {
        departureView.setOnClickListener(this::onDepartureClick);
        mainScreenButton.setOnClickListener(this::onMainScreenClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
    }

    private void findViews() {
        departureView = findViewById(R.id.pre_screen_open_departure);
        mainScreenButton = findViewById(R.id.pre_screen_open_main_screen);
        favoriteButton = findViewById(R.id.pre_screen_add_favorite);
        addressContainer = findViewById(R.id.pre_screen_address_container);
    }

    private void onDepartureClick(View view) {
        if (listener != null) {
            listener.onDepartureClicked();
        }
    }

    private void onMainScreenClick(View view) {
        if (listener != null) {
            listener.onMainScreenClicked();
        }
    }

    private void onFavoriteClick(View view) {
        if (listener != null) {
            listener.onFavoriteAdded();
        }
    }

    /**
     * A null address or a missing listener is ignored; the address's precision flag is passed on
     * with it.
     */
    private void onAddressClick(DisplayingAddress addressToDisplay, View view) {
        if (addressToDisplay != null && listener != null) {
            listener.onAddressSelected(new AddressBeforeCreating(addressToDisplay),
                    addressToDisplay.isPrecise());
        }
    }

    private void requestFavoriteLayout() {
        favoriteButton.requestLayout();
    }

    /**
     * Recent addresses are filtered to the active city. If any remain, the result is the first one
     * plus up to two favourites; if none remain, the result is just the favourites, cut to three.
     * For example, with 5 favourites and 4 recents of which 2 are available, the result is
     * [recent0, fav0, fav1]; with no recents available, it is fav0 to fav2.
     */
    private List<HistoryAddress> mergeAddresses(SavedAddressesProvider provider, List favouriteAddresses, List recentAddresses) throws Exception {
        List<HistoryAddress> result = new ArrayList<>();
        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        List<HistoryAddress> filteredHistory = provider.filterAvailable(recentAddresses, activeCity);
        hasSavedAddresses = !filteredHistory.isEmpty();
        if (hasSavedAddresses) {
            result.addAll(filteredHistory.subList(0, 1));
        }
        if (hasSavedAddresses) {
            // The result always holds one recent address at this point, so max is always 2 here.
            int max = getMaxAddressCount(result);
            result.addAll(favouriteAddresses.subList(0, Math.min(max, favouriteAddresses.size())));
        } else {
            if (favouriteAddresses.size() > 3) {
                return favouriteAddresses.subList(0, 3);
            }
            return favouriteAddresses;
        }
        return result;
    }

    private void applyAddresses(List addresses) throws Exception {
        // The add-favourite button is offered only when no recent address is available and the
        // user holds an access token.
        if (!hasSavedAddresses && AuthManager.getInstance().hasAccessToken()) {
            favoriteButton.setVisibility(VISIBLE);
        } else {
            favoriteButton.setVisibility(GONE);
        }
        setAddresses(addresses);
    }

    private int getMaxAddressCount(List<HistoryAddress> result) {
        // Returns 3 when nothing has been added yet and 2 otherwise, which keeps the list at three
        // entries.
        return result.isEmpty() ? 3 : 2;
    }

    private Single<List<HistoryAddress>> getSelectCountAllRequest() {
        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        // With an active city whose id is above 0, addresses are queried by that id as a string;
        // otherwise all saved addresses are loaded.
        if (activeCity != null && activeCity.getId() > 0) {
            return SavedAddressesProvider.getInstance().loadAddressesByQuery(String.valueOf(activeCity.getId()));
        }

        return SavedAddressesProvider.getInstance().loadSavedAddresses();
    }

    private void onAddressesLoaded(List addresses) throws Exception {
        if (addresses != null) {
            int visibleCount = Math.min(addresses.size(), 3);
            // The cast binds to getDimension, so the pixel height is truncated before it is
            // multiplied. For example, 150.5 px with 5 addresses gives 150 × 3 = 450.
            addressesHeight = (int) getContext().getResources().getDimension(R.dimen.address_vew_height) * visibleCount;
            applyContainerHeight();
            applyBottomMargin();
        }
    }

    @Override
    protected void onReadyToShow() {
        setupDepartureView();
        loadAddresses();
    }

    private void loadAddresses() {
        // A null display type takes the else branch too, so rows are cleared unless the mode is
        // CAN_USE_DESTINATION.
        if (displayType == DisplayType.CAN_USE_DESTINATION) {
            SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
            // zip waits for both Singles. If either fails, or mergeAddresses throws, the error is
            // only logged and the current rows stay unchanged.
            Disposable disposable = Single.zip(
                            provider.getFavouriteAddresses(),
                            provider.getRecentAddresses(),
                            (favourites, recents) -> mergeAddresses(provider, favourites, recents)
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::applyAddresses,
                            DebugLogger.getInstance()::logException
                    );

            disposables.add(disposable);
        } else {
            addressContainer.removeAllViews();
        }
    }

    private void observeLayout() {
        addressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs once for each setAddresses call.
                addressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A measure spec of 0 is UNSPECIFIED with size 0, so the container measures itself
                // at its natural size.
                addressContainer.measure(0, 0);
                int totalHeight = AnimationUtils.getTopOffset(MenuPreScreenView.this);
                // With three or more rows, the negative bottom margin is applied and its dimension
                // is added to the height that is reported.
                if (addressContainer.getChildCount() >= 3) {
                    applyBottomMargin();
                    totalHeight += (int) MenuPreScreenView.this.getResources()
                            .getDimension(R.dimen.pre_screen_bottom_negative_margin);
                }
                if (listener != null) {
                    listener.onHeightChanged(totalHeight);
                }
            }
        });
    }

    private void applyContainerHeight() {
        ViewGroup.LayoutParams params = addressContainer.getLayoutParams();
        // Skipped when the container has no layout params or the height has not been computed yet.
        if (params != null && addressesHeight > 0) {
            params.height = addressesHeight;
            addressContainer.setLayoutParams(params);
            addressContainer.requestLayout();
        }
    }

    private void setupDepartureView() {
        departureView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
        departureView.setDisplayMode(CompoundSimpleTextView.DisplayMode.PRE_SCREEN);
        departureView.setInteractable(true);
        // The departure view's own onReadyToShow runs 500 ms after its type and mode are set.
        departureView.postDelayed(() -> departureView.onReadyToShow(), 500);
    }

    private void applyBottomMargin() {
        if (addressesHeight > 0) {
            // The parent must supply MarginLayoutParams for this cast.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (params != null) {
                params.bottomMargin = (int) getResources().getDimension(R.dimen.pre_screen_bottom_negative_margin);
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    private void setAddresses(List<HistoryAddress> addresses) {
        // A null or empty list just clears the rows. Otherwise the rows are rebuilt from scratch,
        // and null entries are skipped.
        if (addresses != null && !addresses.isEmpty()) {
            addressContainer.removeAllViews();
            for (HistoryAddress historyAddr : addresses) {
                if (historyAddr != null) {
                    AddressView addressView = new AddressView(getContext());
                    addressView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    DisplayingAddress displayingAddress = new DisplayingAddress(historyAddr);
                    addressView.setSuggestedDisplayingAddress(displayingAddress);
                    addressView.setDisplayingType(PointType.SUGGESTED);
                    addressView.setOnClickListener(createAddressClickListener(displayingAddress));

                    // The row's onReadyToShow is posted, so it runs later, after addView has
                    // placed the row in the container.
                    addressView.post(addressView::onReadyToShow);
                    addressContainer.addView(addressView);
                }
            }
        } else {
            addressContainer.removeAllViews();
        }
        // Runs on both paths, so a height is reported even when there are no rows.
        observeLayout();
    }

    private OnClickListener createAddressClickListener(DisplayingAddress addressToDisplay) {
        return (v) -> {
            onAddressClick(addressToDisplay, v);
        };
    }

    public void setListener(PreScreenListener preScreenListener) {
        this.listener = preScreenListener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Sets only the container height and bottom margin from the result; the rows themselves are
     * not rebuilt.
     */
    public void refreshAddresses() {
        Disposable disposable = getSelectCountAllRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onAddressesLoaded,
                        DebugLogger.getInstance()::logException
                );

        disposables.add(disposable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The field is final and never null. Clearing it disposes every pending load, so no
        // callback touches the views after detach.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

}
