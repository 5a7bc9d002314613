/*
 * Wraps a subclass screen layout inside a shared navigation-drawer screen and drives the drawer
 * menu. initActivity inflates the given layout into the menu container, wires the drawer with its
 * header and items, and starts a background load from HistoryRepository whose Disposable is
 * released in onDestroy. Each time the drawer settles, the header is rebuilt and item visibility
 * is recomputed from singletons such as AuthManager, ClientInfoRepository, PaymentManager,
 * PromoManager, OrderManager and HistoryRepository. A tap on an item may log an analytics event,
 * posts the matching screen launch 150 ms later on the main looper and closes the drawer.
 * Subclasses adjust behaviour through the protected hooks and the screen type.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.drawerlayout.widget.DrawerLayout;

import app.analytics.Analytics;

import auth.AuthManager;

import data.cache.VtmGroupCache;

import clientinfo.ClientInfoRepository;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import company.Company;

import app.order.repository.CompanyInfo;

import ui.dialog.AppDialogFragment;

import app.history.HistoryRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;

import language.LanguageManager;

import app.rx.schedulers.DebugLogger;

import order.OrderManager;

import app.order.payment.PaymentManager;

import app.promo.PromoManager;

import routes.RouteManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import app.events.VirtualServiceManager;

import app.util.DeviceUtils;
import app.util.StringUtils;

/**
 * Subclasses must call initActivity before the drawer fields are usable: drawerLayout,
 * navigationView and the item views stay null until setupDrawer runs. setScreenType should also be
 * called so updateMenuVisibility can pick the header and become-driver rules. lockDrawerMenu and
 * unlockDrawerMenu dereference drawerLayout without a null check, so they too need initActivity
 * first.
 */
public class MenuActivity extends ConfigurationListenerActivity {

    /**
     * Each menu tap posts its screen launch with this delay, while closeDrawerMenu is called at
     * once in the same click handler. As a result the drawer has begun closing before the new
     * screen starts.
     */
    private static final long MENU_ITEM_DELAY_MILLIS = 150L;

    /**
     * Null until setupDrawer finds R.id.drawer_layout, and it stays null if the layout lacks that
     * id. Most uses in this class check it for null first.
     */
    protected DrawerLayout drawerLayout;

    private NavigationView navigationView;

    private View headerView;

    /**
     * Read by onHeaderClick: while true, a tap on the company logo calls closeDrawer. Subclasses
     * can set it to false to make the logo inert.
     */
    protected boolean closeDrawerOnClick = true;

    /**
     * The item views below are filled by bindMenuItems from navigationView, and any of them is
     * null if the drawer layout lacks its id. setupMenuItems checks the main items for null, but
     * updateMenuVisibility dereferences all of them directly.
     */
    private TextView ordersHistoryItem;
    private TextView bundlesHistoryItem;
    private TextView paymentMethodsItem;
    private TextView paymentMethodsSubtitle;
    private TextView favoritesFamilyItem;
    private TextView favoritesAddressesItem;
    private TextView myCodeItem;
    private TextView aboutCompanyItem;
    private TextView aboutCompanyName;
    private TextView tariffsItem;
    private TextView newsItem;
    private TextView newsCounter;
    private View newsContainer;
    private TextView feedbackItem;
    private TextView settingsItem;
    private TextView aboutItem;
    private TextView testItem;
    private TextView becomeDriverItem;
    /**
     * Holds the subscription made in subscribeChats. onDestroy disposes it unless it is already
     * disposed.
     */
    private Disposable loadDisposable;
    /**
     * Found in the subclass layout by setupLayout. It is null when that layout has no
     * R.id.taxi_company_logo.
     */
    protected ConstraintLayout companyLogoLayout;

    private TextView authHintView;
    private View lockProfileView;
    /**
     * Stays null until setScreenType is called. With null, updateMenuVisibility matches neither
     * header branch, so the header keeps the enabled state set by setupHeaderClick, and the
     * become-driver item stays hidden.
     */
    private ActivityKind screenType;
    /**
     * Kept so setupDrawerListener can unregister the previous instance before adding a new one.
     * setupDrawer runs again from onNewIntent, so without this the callbacks would stack up.
     */
    private DrawerLayout.DrawerListener drawerListener;

    public enum ActivityKind {MAIN_ACTIVITY, SELECT_CREW_ACTIVITY}

    /**
     * A no-op used as the default OrdersHistoryActivity.CloseListener returned by
     * getOrdersHistoryCallback.
     */
    private static void doNothing() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebinds the drawer, header, item texts and listeners for the new intent. The content
        // layout is not inflated again and subscribeChats is not repeated.
        setupDrawer();
    }

    /**
     * The order matters: setupLayout calls setContentView, and setupDrawer then finds the drawer
     * views in that content. The chats load starts only after both.
     */
    protected void initActivity(int layoutRes) {
        setupLayout(layoutRes);
        setupDrawer();
        subscribeChats();
    }


    @Override
    protected void onDestroy() {
        // loadDisposable is null if initActivity never ran, hence the null check before disposing.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        super.onDestroy();
    }

    private void showAnonymousUser() {
        // Used when AuthManager has no access token. updateUserName writes into the same view for
        // signed-in users.
        authHintView.setText(R.string.menu_top_item_user_anon);
        authHintView.setVisibility(View.VISIBLE);
    }

    /**
     * The subclass layout must contain taxi_company_logo_clickable and taxi_company_logo_image,
     * because both are dereferenced without null checks.
     */
    private void setupLayout(int layoutRes) {
        setContentView(R.layout.activity_menu);
        LinearLayout layout = findViewById(R.id.content_container);
        LayoutInflater factory = getLayoutInflater();
        // Because a root is passed, inflate attaches the new views to content_container and
        // returns that container rather than the inflated root. The lookups below still work,
        // since findViewById searches all descendants.
        View customView = factory.inflate(layoutRes, layout);

        View onClickableView = customView.findViewById(R.id.taxi_company_logo_clickable);
        companyLogoLayout = customView.findViewById(R.id.taxi_company_logo);

        String logoName = "icon_menu";
        // Looks up a drawable named icon_menu by name at runtime. getIdentifier returns 0 when the
        // build has no such resource, which selects the fallback branch.
        int resId = getResources().getIdentifier(logoName, "drawable", getPackageName());
        ImageView logoView = customView.findViewById(R.id.taxi_company_logo_image);
        if (resId != 0) {
            // A custom logo is found: the clickable background and the image padding are cleared,
            // and Glide loads the drawable as an extra_extra_large_margin square without disk
            // caching.
            onClickableView.setBackgroundResource(0);
            int logoSize = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);
            logoView.setPaddingRelative(0, 0, 0, 0);
            Glide.with(this)
                    .load(resId)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(logoSize, logoSize)
                    .into(logoView);
        } else {
            // With no custom logo, the standard icon is tinted with map_buttons_color and padded
            // by smallest_margin on every side.
            int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
            logoView.setPaddingRelative(padding, padding, padding, padding);
            Drawable logo = BitmapUtils.getTintedDrawable(R.drawable.icon_menu_standard, R.color.map_buttons_color);
            logoView.setImageDrawable(logo);
        }

        onClickableView.setOnClickListener(this::onHeaderClick);

    }

    private void onHeaderClick(View v) {
        // The logo tap depends on closeDrawerOnClick, so subclasses that clear the flag make the
        // logo do nothing.
        if (closeDrawerOnClick) {
            closeDrawer();
        }
    }

    /**
     * Calls the onDrawerOpened hook directly and then asks DrawerLayout to open the start-edge
     * drawer. If the drawer was closed, the registered listener calls the hook again once the
     * opening animation ends.
     */
    protected void closeDrawer() {
        onDrawerOpened();
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }


    /**
     * findViewById returns null for ids missing from the navigation layout. This runs inside
     * setupHeader, so the fields are rebound on every header refresh.
     */
    private void bindMenuItems() {
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        bundlesHistoryItem = navigationView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        favoritesFamilyItem = navigationView.findViewById(R.id.nav_item_favorites_family);
        favoritesAddressesItem = navigationView.findViewById(R.id.nav_item_favorites_addresses);
        myCodeItem = navigationView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = navigationView.findViewById(R.id.nav_item_about_company);
        aboutCompanyName = navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = navigationView.findViewById(R.id.nav_item_news);
        newsContainer = navigationView.findViewById(R.id.news_container);
        feedbackItem = navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = navigationView.findViewById(R.id.nav_item_about);
        becomeDriverItem = navigationView.findViewById(R.id.nav_item_become_driver);
        newsCounter = navigationView.findViewById(R.id.news_counter);
        testItem = navigationView.findViewById(R.id.nav_item_test);
    }

    private void setupDrawer() {
        // Both setupDrawer callers, initActivity and onNewIntent, reach this line, so the drawer
        // lookup and styling are reapplied each time.
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setScrimColor(getResources().getColor(R.color.black65));
            // The scrim over the content becomes the black65 colour, and the drawer elevation is
            // set to zero.
            drawerLayout.setDrawerElevation(0);
        }
        // setupDrawerListener checks drawerLayout for null itself, so it is safe to call even when
        // the layout has no drawer.
        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            // setupHeader binds the item fields that setupMenuItems then uses, so setupHeader must
            // run first. If setupHeader returns early, the items stay unbound (null on first run)
            // and setupMenuItems skips them.
            disableNavScrollBar();

            setupHeader();
            setupMenuItems();
        }
    }

    private void setupDrawerListener() {
        if (drawerLayout != null) {
            // Drops the listener from any earlier setupDrawer call so only one stays registered.
            drawerLayout.removeDrawerListener(drawerListener);
            drawerListener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                    // Forwards the open event to the protected hook so subclasses can react
                    // without registering their own listener.
                    MenuActivity.this.onDrawerOpened();
                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                    MenuActivity.this.onDrawerClosed();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Refresh the header and items while the drawer is settling
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        // setupHeader rebinds the item fields before updateMenuVisibility reads
                        // them. DrawerLayout reports STATE_SETTLING when it animates toward either
                        // open or closed, so this refresh also runs as the drawer closes.
                        setupHeader();
                        updateMenuVisibility();
                    }
                }
            };
            drawerLayout.addDrawerListener(drawerListener);
        }
    }

    /**
     * Empty hook, called by the drawer listener and by closeDrawer. Subclasses override it.
     */
    protected void onDrawerOpened() {
    }

    /**
     * Empty hook called when the drawer finishes closing.
     */
    protected void onDrawerClosed() {

    }

    private void setupHeader() {
        // Returns without touching the header when the default profile drawable cannot be
        // resolved. On the first run this also leaves every item field unbound.
        if (BitmapUtils.getDrawable(R.drawable.ic_profile_default) == null) {
            return;
        }

        if (navigationView == null) {
            return;
        }

        View header = navigationView.getHeaderView(0);
        if (header != null) {
            // The clickable header is found through the activity rather than inside header, and
            // setupHeaderClick relies on the result.
            headerView = findViewById(R.id.menu_header_clickable);
            bindHeaderViews(header);
            bindMenuItems();
            loadProfileImage(header);
            setupProfileEditIcon(header);
            updateUserRating(header);
            updateUserBonus(header);

            // A signed-in user gets text from updateUserName, which never changes the hint's
            // visibility. The view therefore keeps its layout default or the VISIBLE state left by
            // an earlier showAnonymousUser call.
            if (AuthManager.getInstance().hasAccessToken()) {
                updateUserName();

            } else {
                showAnonymousUser();
            }

            setupHeaderClick();
        }
    }

    /**
     * The bonus line is shown for a current client that may use bonuses and has a balance of zero
     * or more, so a zero balance is displayed. A missing client or a negative balance hides it.
     */
    private void updateUserBonus(View header) {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        TextView bonusView = header.findViewById(R.id.menu_header_user_bonus);
        boolean bonusVisible = client != null
                && client.isCanUseBonus()
                && client.isCanUseBonus()
                && client.getBonusBalance() >= 0.0D;

        if (bonusVisible) {
            double bonusAmount = client.getBonusBalance();
            // The currency string from PaymentManager is the format pattern, with the balance as
            // its only argument, so that string decides how the number is rendered. No locale is
            // passed, so the default locale applies.
            bonusView.setText(String.format(PaymentManager.getInstance().getCurrency(), bonusAmount));
            bonusView.setVisibility(View.VISIBLE);
        } else {
            bonusView.setVisibility(View.GONE);
        }
    }

    private void bindHeaderViews(@NonNull View header) {
        authHintView = header.findViewById(R.id.menu_header_icon_need_auth);
        lockProfileView = header.findViewById(R.id.lock_profile);
    }

    protected boolean isAccountVerified() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Returns false when no client is loaded, which keeps the family item hidden in
        // updateMenuVisibility.
        return client != null && client.isVerified();
    }

    private void updateUserName() {
        if (AuthManager.getInstance().hasAccessToken()) {
            // In taxi-offline mode the hint shows the stored code from AuthManager; otherwise it
            // shows a fixed string resource.
            if (AuthManager.getInstance().isTaxiOffline()) {
                String userName = AuthManager.getInstance().getStoredCode();
                authHintView.setText(userName);

            } else{
                authHintView.setText(R.string.activity_auth_title_after);
            }
        }
    }

    private void setupProfileEditIcon(@NonNull View header) {
        ImageView editImageView = header.findViewById(R.id.profile_edit_icon);
        Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_profile_edit);
        editImageView.setImageDrawable(drawable);
    }

    private void updateUserRating(@NonNull View header) {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        TextView ratingView = header.findViewById(R.id.menu_header_user_rating);

        // The rating is shown only for a signed-in user with a loaded client whose rating exceeds
        // 0.01. For example, 4.87 is shown, while 0.0 or 0.005 hides the view and clears its text.
        if (client != null && AuthManager.getInstance().hasAccessToken() && client.getRating() > 0.01F) {
            double rating = Math.max(0.00D, client.getRating());
            // getPriceFormat returns the pattern that String.format applies with the current app
            // locale, so the decimal separator follows LanguageManager rather than the device
            // default.
            String ratingText = StringUtils.getPriceFormat(rating);
            String ratingValue = String.format(LanguageManager.getInstance().getCurrentLocale(), ratingText, rating);

            ratingView.setText(ratingValue);
            ratingView.setVisibility(View.VISIBLE);
        } else {
            ratingView.setText(null);
            ratingView.setVisibility(View.GONE);
        }

        // The star icon is attached even when the rating view is hidden, so it is already in place
        // when the view becomes visible.
        Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_star);
        ratingView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    private void loadProfileImage(@NonNull View header) {
        int profilePictureSize = (int) getResources().getDimension(R.dimen.extra_large_margin);

        ImageView profileImageView = header.findViewById(R.id.menu_header_icon);
        // The profile photo is expected at profile.jpg in the app's internal files directory. When
        // that file is missing, the padded default icon branch is used.
        File profileFile = new File(getFilesDir(), "profile.jpg");

        if (profileFile.exists()) {
            profileImageView.setPaddingRelative(0, 0, 0, 0);
            profileImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Both Glide caches are skipped because the path never changes. A cached copy would
            // otherwise keep showing an old photo after the file is replaced. The bitmap is
            // circle-cropped to an extra_large_margin square.
            Glide.with(this)
                    .asBitmap()
                    .load(profileFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(profilePictureSize, profilePictureSize)
                    .circleCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            profileImageView.setImageBitmap(resource);
                        }
                    });
        } else {
            int iconPadding = (int) getResources().getDimension(R.dimen.menu_header_icon_padding);
            profileImageView.setPaddingRelative(iconPadding, iconPadding, iconPadding, iconPadding);
            Drawable profileDrawable = BitmapUtils.getDrawable(R.drawable.ic_profile_default);
            profileImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            profileImageView.setImageDrawable(profileDrawable);
        }
    }

    /**
     * Dispatches on the tapped view's id. closeDrawerMenu runs for every id, including
     * R.id.menu_root and the test item, which match no case, so a tap on them only closes the
     * drawer. A gated item that fails its check also just closes the drawer.
     */
    private void onMenuItemClick(View view) {
        if (view != null) {
            Handler menuItemHandler;
            switch (view.getId()) {
                case R.id.menu_header_clickable:
                    trackProfileOpen();
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openProfile, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_orders_history:
                    trackOrdersHistoryOpen();
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openOrdersHistory, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_bundles_history:
                    // Access is checked again at tap time because the client data may have changed
                    // since the item was last made visible.
                    if (hasBundlesAccess()) {
                        menuItemHandler = new Handler(Looper.getMainLooper());
                        menuItemHandler.postDelayed(this::openBundlesHistory, MENU_ITEM_DELAY_MILLIS);
                    }
                    break;
                case R.id.nav_item_payment_methods:
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openPaymentOptions, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_favorites_family:
                    // This uses the same test as the family item's visibility except for
                    // isAccountVerified.
                    if (canOpenFamily() && !isFamilyRestricted()) {
                        menuItemHandler = new Handler(Looper.getMainLooper());
                        menuItemHandler.postDelayed(this::openFamily, MENU_ITEM_DELAY_MILLIS);
                    }
                    break;
                case R.id.nav_item_favorites_addresses:
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openFavorites, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_my_code:
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openReferral, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_about_company:
                    trackCompaniesOpen();
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openTaxiCompany, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_tariffs:
                    trackTariffsOpen();
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openTariffs, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.news_container:
                    // The news container is clickable even when its title is hidden, so the tap is
                    // ignored unless newsItem is visible.
                    if (newsItem.getVisibility() == View.VISIBLE) {
                        trackNewsOpen();
                        menuItemHandler = new Handler(Looper.getMainLooper());
                        menuItemHandler.postDelayed(this::openNews, MENU_ITEM_DELAY_MILLIS);
                    }
                    break;
                case R.id.nav_item_feedback:
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openFeedbacks, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_settings:
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openSettings, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_about:
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::openAbout, MENU_ITEM_DELAY_MILLIS);
                    break;
                case R.id.nav_item_become_driver:
                    menuItemHandler = new Handler(Looper.getMainLooper());
                    menuItemHandler.postDelayed(this::onBecomeDriver, MENU_ITEM_DELAY_MILLIS);
                    break;
            }
            closeDrawerMenu();
        }
    }

    /**
     * Empty hook that a subclass overrides to act on the become-driver item.
     */
    protected void onBecomeDriver() {
    }

    protected boolean canOpenFamily() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Returns false when there is no current client.
        return client != null && client.canUseFamilyAccount();
    }

    private boolean onAboutLongClick(View view) {
        String serviceName = VirtualServiceManager.getInstance().getSelectedServiceName();
        // This hidden reset needs a non-empty selected service name and the is_cleanable boolean
        // resource set to true. Returning true consumes the long press, so no normal click
        // follows.
        if (serviceName != null && !serviceName.isEmpty() && getResources().getBoolean(R.bool.is_cleanable)) {
            confirmCacheClear(serviceName);
        }
        return true;
    }

    private void confirmCacheClear(String serviceName) {
        // Choosing yes runs clearCacheAndRestart for the given service. Choosing no, or
        // cancelling, does nothing.
        new AppDialogFragment.Builder(this)
                .setTitle("Attention")
                .setMessage("Do you wanna drop saved cache files and restart app?")
                .setFirstButton(R.string.app_yes, () -> clearCacheAndRestart(serviceName))
                .setSecondButton(R.string.app_no, null)
                .setCancelable(true)
                .show(null);
    }

    private void clearCacheAndRestart(String serviceName) {
        // Removes the VtmGroupCache group and the route cache for this service, then restarts
        // through onPhotoTaken so that state is loaded again from scratch.
        VtmGroupCache.getInstance().deleteGroup(serviceName);

        RouteManager.getInstance().clearCache(serviceName);

        onPhotoTaken();
    }

    // Relaunches the app from its launcher activity and kills the current process
    protected void onPhotoTaken() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        // If there is no package manager or no launch intent, nothing happens and the process
        // keeps running.
        if (packageManager != null) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                ComponentName componentName = launchIntent.getComponent();
                // makeRestartActivityTask builds an intent that clears the existing task and
                // starts the launcher component in a new one. exit(0) then ends the process so no
                // in-memory singletons survive.
                Intent mainIntent = Intent.makeRestartActivityTask(componentName);

                startActivity(mainIntent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    private void setupHeaderClick() {
        if (headerView != null) {
            // The header is re-enabled on every setup. updateMenuVisibility may disable it again
            // depending on screenType and active orders.
            headerView.setEnabled(true);
            headerView.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Assigns the icon, text and click handler to each bound item. An alpha of 255 means full
     * opacity and 150 gives a dimmed icon. Each companion view, such as the payment subtitle, the
     * company name or the news container, is dereferenced whenever its main item exists, so the
     * layout must provide each pair together.
     */
    private void setupMenuItems() {
        if (navigationView != null) {
            // Registers a handler on the menu's root view, so taps on empty menu space also reach
            // onMenuItemClick and close the drawer.
            navigationView.findViewById(R.id.menu_root)
                    .setOnClickListener(this::onMenuItemClick);
        }
        if (ordersHistoryItem != null) {
            setMenuIconStart(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (bundlesHistoryItem != null) {
            setMenuIconStart(bundlesHistoryItem, R.drawable.icon_history_menu, 255);
            bundlesHistoryItem.setText(R.string.bundles_history_menu_title);
            bundlesHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (paymentMethodsItem != null) {
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onMenuItemClick);
        }


        if (favoritesFamilyItem != null) {
            setMenuIconStart(favoritesFamilyItem, R.drawable.ic_family, 255);
            favoritesFamilyItem.setText(R.string.nav_item_favorites_family_msg);
            favoritesFamilyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (favoritesAddressesItem != null) {
            setMenuIconStart(favoritesAddressesItem, R.drawable.icon_favorites, 255);
            favoritesAddressesItem.setText(R.string.menu_item_favorite_addresses);
            favoritesAddressesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (myCodeItem != null) {
            setMenuIconStart(myCodeItem, R.drawable.icon_referral_code_menu_item, 255);
            myCodeItem.setText(R.string.menu_bottom_invite_friends);
            myCodeItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutCompanyItem != null) {
            setMenuIconEnd(aboutCompanyItem, R.drawable.icon_comany_menu_item, 150);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            // getCompanyName returns null when no service is selected, and setText(null) then
            // shows an empty label.
            aboutCompanyName.setText(getCompanyName());
            aboutCompanyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (tariffsItem != null) {
            setMenuIconStart(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (newsItem != null) {
            setMenuIconStart(newsItem, R.drawable.icon_news_menu, 255);
            // The news click is attached to the container rather than the title. The title text is
            // chosen later in updateMenuVisibility.
            newsContainer.setOnClickListener(this::onMenuItemClick);
        }

        if (feedbackItem != null) {
            setMenuIconStart(feedbackItem, R.drawable.ic_feedback, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(this::onMenuItemClick);
        }

        if (settingsItem != null) {
            setMenuIconStart(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutItem != null) {
            setMenuIconStart(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(this::onMenuItemClick);
            // The long press on the About item opens the cache-reset dialog.
            aboutItem.setOnLongClickListener(this::onAboutLongClick);
        }

        if (testItem != null) {
            setMenuIconStart(testItem, R.drawable.ic_test, 150);
            // updateMenuVisibility hides this item whenever it runs.
            testItem.setText("Debug item");
            testItem.setOnClickListener(this::onMenuItemClick);
        }

        if (becomeDriverItem != null) {
            setMenuIconStart(becomeDriverItem, R.drawable.ic_become_driver, 150);
            becomeDriverItem.setText(R.string.nav_item_become_driver);
            becomeDriverItem.setOnClickListener(this::onMenuItemClick);
        }
    }

    protected OrdersHistoryActivity.CloseListener getOrdersHistoryCallback() {
        // The default is a no-op listener. Subclasses override this to react when the orders
        // history screen closes.
        return MenuActivity::doNothing;
    }

    protected boolean isFamilyRestricted() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // && binds tighter than ||, so a client is restricted when absent, or when it cannot use
        // bonuses, is not an individual with an employee name, and driver mode is off or
        // isGpayEnabledForClient is true. For example, a client that can use bonuses is never
        // restricted.
        return client == null || !client.isCanUseBonus() && !client.isIndividualWithEmployeeName() && (!PaymentManager.getInstance().isDriverMode() || PaymentManager.getInstance().isGpayEnabledForClient());
    }

    /**
     * Passed to FamilyActivity as its callback. It is empty here for subclasses to override.
     */
    protected void onFamilyChanged() {

    }

    private boolean isReferralAvailable() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // A shareable code needs a loaded client allowed to use referral codes, plus visible promo
        // in PromoManager.
        return clientInfo != null && clientInfo.canUseReferralCodes() && PromoManager.getInstance().isPromoVisible();
    }

    protected boolean hasBundlesAccess() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Gates both the bundles item's visibility and its tap.
        return clientInfo != null && clientInfo.canUseJaldaTo();
    }

    private boolean isPaymentAvailable() {
        // Payment options need at least one available client and prepaid payment allowed by
        // PaymentManager.
        return ClientInfoRepository.getInstance().hasAvailableClients() && PaymentManager.getInstance().isPrepaidAllowed();
    }

    /**
     * setCompoundDrawables uses the bounds set here instead of the intrinsic size. The bounds run
     * from iconPadding to iconSize, so with a size of 24 and a padding of 8 a 16 by 16 icon is
     * drawn offset by 8. The slots are absolute, so in RTL the icon goes in the right slot to stay
     * at the start.
     */
    private void setMenuIconStart(TextView menuItem, @DrawableRes int iconRes, int alpha) {
        int iconSize = (int) MenuActivity.this.getResources().getDimension(R.dimen.menu_item_size);
        int iconPadding = (int) MenuActivity.this.getResources().getDimension(R.dimen.menu_item_icon_margin);

        if (iconRes > 0 && menuItem != null) {
            Drawable icon = BitmapUtils.getTintedDrawable(iconRes, R.color.order_history_header_icon_color);
            if (icon != null) {
                // Alpha is set only for dimmed icons, so the drawable keeps its own alpha at 255.
                if (alpha < 255) {
                    icon.setAlpha(alpha);
                }

                icon.setBounds(
                        iconPadding,
                        iconPadding,
                        iconSize, iconSize);

                if (DeviceUtils.isRtl()) {
                    menuItem.setCompoundDrawables(null, null,
                            icon, null);
                } else {
                    menuItem.setCompoundDrawables(
                            icon, null,
                            null, null
                    );
                }
            }
        }
    }

    /**
     * The icon goes in the same start slot as setMenuIconStart, but with taller bounds. With a
     * size of 24, a padding of 8 and a vertical margin of 4, the bounds are left 8, top 4, right
     * 24 and bottom 30, giving 16 by 26. It is tinted with the text colour, and iconRes is not
     * range-checked.
     */
    private void setMenuIconEnd(TextView menuItem, @DrawableRes int iconRes, int alpha) {
        int iconSize = (int) MenuActivity.this.getResources().getDimension(R.dimen.menu_item_size);
        int iconPadding = (int) MenuActivity.this.getResources().getDimension(R.dimen.menu_item_icon_margin);
        int paddingVert = (int) MenuActivity.this.getResources().getDimension(R.dimen.smallest_margin);

        if (menuItem != null) {
            Drawable icon = BitmapUtils.getTintedDrawable(iconRes, R.color.order_history_header_text_color);
            if (icon != null) {
                icon.setBounds(
                        iconPadding,
                        paddingVert,
                        iconSize, (int) (iconSize * 1.25));

                if (DeviceUtils.isRtl()) {
                    menuItem.setCompoundDrawables(
                            null,
                            null,
                            icon,
                            null
                    );
                } else {
                    menuItem.setCompoundDrawables(
                            icon,
                            null,
                            null,
                            null
                    );
                }

                // Alpha is applied after attaching, which still works because the view holds this
                // same drawable object.
                if (alpha < 255) {
                    icon.setAlpha(alpha);
                }
            }
        }
    }

    private String getReferralText() {
        // The referral string resource is formatted with the app name and the promo URL as its two
        // arguments.
        return String.format(getString(R.string.ref_from_menu_item_text),
                getString(R.string.app_name), PromoManager.getInstance().getPromoUrl());
    }

    /**
     * Every item field is dereferenced without a null check, so this needs a full bind from
     * setupHeader. An active order shows the lock icon and disables settings and payment methods.
     */
    private void updateMenuVisibility() {
        if (navigationView != null) {
            boolean isAuthorized = AuthManager.getInstance().hasAccessToken();

            boolean hasOrder = OrderManager.getInstance().hasOrder();
            lockProfileView.setVisibility(hasOrder ? View.VISIBLE : View.GONE);
            settingsItem.setEnabled(!hasOrder);

            ordersHistoryItem.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
            favoritesAddressesItem.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
            bundlesHistoryItem.setVisibility(hasBundlesAccess() ? View.VISIBLE : View.GONE);

            Company company = VirtualServiceManager.getInstance().getSelectedServiceOrNull();

            String tariffsLink = CompanyInfo.getInstance().getTariffsLink(company);
            tariffsItem.setVisibility(!TextUtils.isEmpty(tariffsLink) ? View.VISIBLE : View.GONE);

            // The debug item is forced hidden each time visibility is recomputed.
            testItem.setVisibility(View.GONE);

            // The become-driver item needs the driver frame link to be shown, a non-empty selected
            // promo code, and the main screen type.
            boolean becomeDriverEnabled = PromoManager.getInstance().isDriverFrameLinkShown()
                    && !PromoManager.getInstance().getSelectedPromoCode().isEmpty();

            becomeDriverItem.setVisibility(becomeDriverEnabled
                    && screenType == ActivityKind.MAIN_ACTIVITY
                    ? View.VISIBLE : View.GONE);

            HistoryRepository historyRepository = HistoryRepository.getInstance();

            // The title depends on which kinds of results exist: both kinds give nav_item_news,
            // regular only gives the news channel name, and POIs only gives the actions tab title.
            // If hasResults is true but neither kind is reported, the previous text stays.
            if (isAuthorized && historyRepository.hasResults()) {
                newsItem.setVisibility(View.VISIBLE);
                if (historyRepository.hasPois() && historyRepository.hasRegular()) {
                    newsItem.setText(R.string.nav_item_news);
                } else if (historyRepository.hasRegular() && !historyRepository.hasPois()) {
                    newsItem.setText(R.string.push_provider_channel_name_news);
                } else if (!historyRepository.hasRegular() && historyRepository.hasPois()) {
                    newsItem.setText(R.string.actions_tab_title);
                }

                updateNewsCounter();
            } else {
                newsItem.setVisibility(View.GONE);
                newsCounter.setVisibility(View.GONE);
            }

            // Unlike the tap check in onMenuItemClick, visibility also requires a verified
            // account.
            favoritesFamilyItem.setVisibility(canOpenFamily() && !isFamilyRestricted() && isAccountVerified() ? View.VISIBLE : View.GONE);
            paymentMethodsItem.setVisibility(isPaymentAvailable() ? View.VISIBLE : View.GONE);
            paymentMethodsSubtitle.setVisibility(isPaymentAvailable() ? View.VISIBLE : View.GONE);

            if (isPaymentAvailable()) {
                paymentMethodsItem.setEnabled(!hasOrder);
                if (PromoManager.getInstance().isPaymentRequired()) {
                    paymentMethodsSubtitle.setVisibility(View.VISIBLE);
                    // Choosing between the left and right padding by isLtr maps the physical
                    // paddings back to start and end, so the horizontal insets survive
                    // setPaddingRelative in both directions. In RTL, for example, start receives
                    // the right padding.
                    paymentMethodsItem.setPaddingRelative(DeviceUtils.isLtr() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(),
                            (int) getResources().getDimension(R.dimen.small_margin),
                            DeviceUtils.isLtr() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(),
                            (int) getResources().getDimension(R.dimen.medium_margin));

                    // When payment is required, the subtitle is shown under a tighter top padding,
                    // and the taller end-style icon is used.
                    setMenuIconEnd(paymentMethodsItem, R.drawable.icon_balance, 150);
                } else {
                    paymentMethodsSubtitle.setVisibility(View.GONE);
                    paymentMethodsItem.setPaddingRelative(DeviceUtils.isLtr() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(),
                            (int) getResources().getDimension(R.dimen.normal_margin),
                            DeviceUtils.isLtr() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(),
                            (int) getResources().getDimension(R.dimen.normal_margin));

                    // Otherwise the subtitle is hidden, equal normal padding is used, and the
                    // parent is asked to lay out again for the changed height.
                    setMenuIconStart(paymentMethodsItem, R.drawable.icon_balance, 255);
                    paymentMethodsItem.getParent().requestLayout();
                }
            }

            // The invite item follows PromoManager's online state, whether or not a referral code
            // is available; openReferral falls back to a plain share.
            myCodeItem.setVisibility(PromoManager.getInstance().isOnline() ? View.VISIBLE : View.GONE);

            if (screenType == ActivityKind.SELECT_CREW_ACTIVITY) {
                // On the select-crew screen the profile header cannot be tapped. On the main
                // screen it is disabled while any order exists.
                headerView.setEnabled(false);
            } else if (screenType == ActivityKind.MAIN_ACTIVITY) {
                headerView.setEnabled(!OrderManager.getInstance().hasAnyOrders());
            }

            // Feedback is shown only when hasChatLinks finds a phone number or a chat link for the
            // selected company.
            feedbackItem.setVisibility(hasChatLinks() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasChatLinks() {
        Company company = VirtualServiceManager.getInstance().getSelectedServiceOrNull();

        String phoneNumber = CompanyInfo.getInstance().getOrderPhone(company);
        Company selectedService = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        // Without a selected service the result is false, even if a phone number or shared chat
        // links exist.
        if (selectedService == null) {
            return false;
        }

        ChatsLinks chatsLinks = CompanyInfo.getInstance().getChatsLinks();

        String chatLink = CompanyInfo.getInstance().getChatLink(company);

        // Any one source is enough: an order phone, a chat link for the company, or a non-empty
        // shared ChatsLinks.
        return !TextUtils.isEmpty(phoneNumber)
                || !TextUtils.isEmpty(chatLink)
                || chatsLinks != null && !chatsLinks.isEmpty();
    }


    private String getCompanyName() {
        // Returns null when no service is selected.
        Company company = VirtualServiceManager.getInstance().getSelectedServiceOrNull();
        if (company != null) {
            return company.getName();
        }
        return null;
    }

    private void updateNewsCounter() {
        // Signed-out users never see a counter.
        if (!AuthManager.getInstance().hasAccessToken()) {
            newsCounter.setVisibility(View.GONE);
            return;
        }

        String currentCompanyName = VirtualServiceManager.getInstance().getSelectedServiceName();

        // The value read as the unread count is the stored timestamp that HistoryRepository keeps
        // for the selected service name.
        long unreadCount = HistoryRepository.getInstance().getStoredTimestamp(currentCompanyName);

        // 0 hides the counter, 1 to 99 shows the number, and 100 or more shows "99+". For example,
        // 150 shows "99+". A negative value matches no branch and leaves the visibility unchanged.
        if (unreadCount == 0) {
            newsCounter.setVisibility(View.GONE);
        } else if (unreadCount > 0 && unreadCount < 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(unreadCount));
        } else if (unreadCount >= 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }

        if (newsCounter.getParent() instanceof ConstraintLayout) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone((ConstraintLayout) newsCounter.getParent());
            // The badge shape is set through a ConstraintSet on its parent: counts above 2 get a
            // 2:1 width-to-height ratio and others get 1:1. For example, 5 is wide and 2 is
            // square. This step is skipped unless the parent is a ConstraintLayout.
            if (unreadCount > 2) {
                constraintSet.setDimensionRatio(newsCounter.getId(), "2:1");
            } else {
                constraintSet.setDimensionRatio(newsCounter.getId(), "1:1");
            }

            constraintSet.applyTo((ConstraintLayout) newsCounter.getParent());
        }
    }

    protected void closeDrawerMenu() {
        if (drawerLayout != null) {
            // closeDrawers closes every drawer in the layout, whichever edge it is on.
            drawerLayout.closeDrawers();
        }
    }

    private void disableNavScrollBar() {
        if (navigationView != null) {
            // Assumes the first child of NavigationView is its NavigationMenuView; the cast throws
            // if the layout differs.
            NavigationMenuView navVIew = (NavigationMenuView) navigationView.getChildAt(0);
            if (navVIew != null) {
                navVIew.setVerticalScrollBarEnabled(false);
            }
        }
    }

    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Restores normal swipe handling after lockDrawerMenu.
     */
    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void setScreenType(ActivityKind screenType) {
        // Read by updateMenuVisibility for the header enabled state and the become-driver item.
        this.screenType = screenType;
    }

    private void openProfile() {
        Analytics.getInstance().logCallDriver();
        // A signed-out user is sent to the auth screen, and a signed-in user to the user info
        // screen.
        if (!AuthManager.getInstance().hasAccessToken()) {
            AuthActivity.start(this);
        } else {
            UserInfoActivity.start(this);
        }
    }

    private void openOrdersHistory() {
        Analytics analytics = Analytics.getInstance();
        analytics.logCallDriver();

        // The close listener comes from getOrdersHistoryCallback, so subclasses decide what
        // happens when history closes.
        OrdersHistoryActivity.start(this, false, getOrdersHistoryCallback());
    }

    private void openBundlesHistory() {
        BundlesHistoryActivity.start(this);
    }

    /**
     * Protected so subclasses can open payment options directly. It logs two analytics events
     * before starting the screen.
     */
    protected void openPaymentOptions() {
        Analytics.getInstance().logTripStarted();

        trackPaymentOptionsOpen();
        PaymentOptionsActivity.start3(this);
    }

    private void trackPaymentOptionsOpen() {
        Analytics.getInstance().logCustomEvent("on_payment_options_opened_from_menu", new Bundle());
    }

    private void openFamily() {
        // FamilyActivity receives onFamilyChanged as its callback.
        FamilyActivity.start(this, this::onFamilyChanged);
        trackFamilyOpen();
    }

    private void openFavorites() {
        Analytics.getInstance().logPaymentFailed();
        FavoriteActivity.start(this);
    }

    private void openReferral() {
        // With a usable referral code the in-app sharing screen opens in menu mode. Otherwise a
        // plain share sheet with the generic referral text is shown. Each path logs its own event.
        if (isReferralAvailable()) {
            Analytics.getInstance().logPromoApplied();
            SharingActivity.start(this, SharingActivity.StartMode.MENU, null);
            trackInviteWithReferral();
        } else {
            shareReferral(getReferralText());
            trackInviteWithoutReferral();
        }
    }

    /**
     * Protected so subclasses can share other text through the same chooser.
     */
    protected void shareReferral(String text) {
        startActivity(createShareIntent(text));
    }

    private Intent createShareIntent(String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        // Wrapping the send intent in a chooser asks the user to pick a target each time instead
        // of using a saved default.
        return Intent.createChooser(shareIntent, getString(R.string.activity_referral_sharing_text_title));
    }

    private void openTaxiCompany() {
        Analytics.getInstance().logDriverArrived();

        // When VirtualServiceManager reports a single match, the company screen opens directly.
        // Otherwise the user is sent to select a service for a city reset.
        if (VirtualServiceManager.getInstance().isSingleMatch()) {
            TaxiCompanyActivity.startWithoutDeparture(MenuActivity.this);
        } else {
            SelectVtmActivity.startForCityReset(MenuActivity.this);
        }
    }

    private void openTariffs() {
        Analytics.getInstance().logTariffsOpened();

        TariffsActivity.start(MenuActivity.this);
    }

    private void openNews() {
        Analytics.getInstance().logRouteChanged();

        NewsActivity.start(this, true, -1, -1, false);
    }

    private void openFeedbacks() {
        FeedbacksActivity.start(this);
    }

    private void openSettings() {
        SettingsActivity.start(this);
    }

    private void openAbout() {
        AboutActivity.start(this);
    }

    private void trackProfileOpen() {
        // Only signed-in profile opens are logged. Signed-out taps reach the auth screen without
        // this event.
        if (AuthManager.getInstance().hasAccessToken()) {
            Analytics.getInstance().logCustomEvent("on_menu_open_profile", new Bundle());
        }
    }

    private void trackOrdersHistoryOpen() {
        Analytics.getInstance().logCustomEvent("on_menu_orders_history", new Bundle());
    }

    private void trackFamilyOpen() {
        Analytics.getInstance().logCustomEvent("on_menu_family_open", new Bundle());
    }

    private void trackInviteWithReferral() {
        Analytics.getInstance().logCustomEvent("on_invite_friends_with_referral", new Bundle());
    }

    private void trackInviteWithoutReferral() {
        Analytics.getInstance().logCustomEvent("on_invite_friends_without_referral", new Bundle());
    }

    private void trackCompaniesOpen() {
        Analytics.getInstance().logCustomEvent("on_menu_companies_list", new Bundle());
    }

    private void trackTariffsOpen() {
        Analytics.getInstance().logCustomEvent("on_menu_tariffs", new Bundle());
    }

    private void trackNewsOpen() {
        Analytics.getInstance().logCustomEvent("on_menu_news", new Bundle());
    }

    private void subscribeChats() {
        String currentCompanyName = VirtualServiceManager.getInstance().getSelectedServiceName();

        // The query runs on the IO scheduler and results arrive on the main thread. Errors go to
        // DebugLogger, so a failed load does not crash the activity. The disposable is kept for
        // onDestroy.
        loadDisposable = HistoryRepository.getInstance().loadByQuery(currentCompanyName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MenuActivity::onChatsLoaded, DebugLogger.getInstance()::logException);
    }

    private static void onChatsLoaded(List chats) throws Exception {
    }
}
