/*
 * Hosts a WebView under a top bar for one of three uses: a partner crew type (inline HTML or a
 * framed partner link), a become-driver page whose address is the selected promo code, or the
 * current crew type's offer site. onReadyToShow builds a fresh WebView, removes any earlier one
 * from rootLayout, and constrains it below the top bar. crewType, when set, takes priority over
 * workMode. Link taps go through shouldOverrideUrlLoading, which hands tel, mail, intent, market,
 * callto and some http links to other activities. The top-bar back and handleBackPress either step
 * back through web history or call CloseListener.onClose and then remove the WebView.
 */
package app.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ui.widgets.OverScrollView;

import java.net.URISyntaxException;

import app.util.PhoneUtils;
import app.util.StringUtils;

import app.crew.CrewManager;
import app.promo.PromoManager;
import app.rx.schedulers.DebugLogger;

import order_map.ThemeColor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class WebMenuView extends OverScrollView {

    private TopBarView topBar;

    private ProgressBar pageLoadBar;

    private ConstraintLayout rootLayout;

    private WebView webView;

    /**
     * The default is the only mode in which resolveCrewType adopts the current crew type.
     * resolveCrewType runs in the constructor, before setWorkMode can change this value.
     */
    private WorkMode workMode = WorkMode.PARTNER_CREW_TYPE;
    /**
     * It may stay null. When it is null and the mode is PARTNER_CREW_TYPE, onReadyToShow builds no
     * WebView and webView stays null.
     */
    private CrewType crewType;

    private CloseListener listener;

    public WebMenuView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Only detaches the WebView from the layout. The webView field still refers to it until the
     * next createWebView.
     */
    private void removeWebView() {
        rootLayout.removeView(webView);
    }

    private WebView createWebView() {
        WebView result = new WebView(getContext());
        // The 0 x 0 size is replaced by the constraints set below: a zero size inside
        // ConstraintLayout means the view fills its constraints.
        result.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // Takes out any WebView left from an earlier setup, so only the new child carries
        // R.id.web_view when the constraints are connected.
        for (int i = 0, childCount = rootLayout.getChildCount(); i < childCount; i++) {
            View child = rootLayout.getChildAt(i);
            if (child instanceof WebView) {
                rootLayout.removeView(child);
            }
        }

        result.setId(R.id.web_view);
        // Inserted at index 1 among the root's children, which fixes its place in drawing order
        // relative to the inflated views.
        rootLayout.addView(result, 1);

        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the constraints of every existing child, so applyTo changes only the four
        // added for the web view: below the top bar and filling the rest of the root.
        constraintSet.clone(rootLayout);

        constraintSet.connect(R.id.web_view, ConstraintSet.TOP,
                R.id.top_bar_view, ConstraintSet.BOTTOM, 0);

        constraintSet.connect(R.id.web_view, ConstraintSet.START,
                rootLayout.getId(), ConstraintSet.START, 0);

        constraintSet.connect(R.id.web_view, ConstraintSet.END,
                rootLayout.getId(), ConstraintSet.END, 0);

        constraintSet.connect(R.id.web_view, ConstraintSet.BOTTOM,
                rootLayout.getId(), ConstraintSet.BOTTOM, 0);

        constraintSet.applyTo(rootLayout);

        return result;
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_menu_taxophone_web_view, this, true);

        setupTopBar();

        rootLayout = findViewById(R.id.root);
        pageLoadBar = findViewById(R.id.page_load_bar);

        resolveCrewType();
    }

    /**
     * Adopts the current crew type only when its group is PARTNER or FRAME_PARTNER. Any other
     * group leaves crewType null, so onReadyToShow falls through to the workMode branches.
     */
    private void resolveCrewType() {
        if (crewType == null && workMode == WorkMode.PARTNER_CREW_TYPE) {
            CrewType result = CrewManager.getInstance().getCurrentCrewType();
            if (result != null) {
                CrewType.CrewGroupProperties types = result.getCrewGroupProperties();
                if (types == CrewType.CrewGroupProperties.PARTNER ||
                        types == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    crewType = result;
                }
            }
        }
    }

    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        if (topBar != null) {
            topBar.setClickListener(view -> onTopBarBack(view));
            topBar.setBackButtonFlags(true, false);
            topBar.setShouldShowTitle(true);
            topBar.applyTitleStyle();
            topBar.setBackgroundType(ThemeColor.WHITE);
            topBar.setBackBackgroundType(ThemeColor.WHITE);
            topBar.onReadyToShow();
        }
    }

    private void setupWebView() {
        webView = createWebView();

        // This setting exists only from API 26 (Build.VERSION_CODES.O), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // disable progress
                pageLoadBar.setVisibility(GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // enable progress
                pageLoadBar.setVisibility(VISIBLE);
            }

            // Returning true stops the WebView from loading the url itself, and returning false
            // lets it load. A null crewType counts as PARTNER, so the become-driver and offer-site
            // pages get the same routing. Any other group loads every link inside the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                CrewType.CrewGroupProperties crewGroupType = null;
                if (crewType != null) {
                    crewGroupType = crewType.getCrewGroupProperties();
                } else {
                    crewGroupType = CrewType.CrewGroupProperties.PARTNER;
                }

                if (crewGroupType == CrewType.CrewGroupProperties.PARTNER ||
                        crewGroupType == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (url != null && !url.isEmpty()) {

                        if (url.startsWith("tel:")) {
                            // For example, "tel: 123" gives a substring after the four-character
                            // prefix of " 123", which trims to "123".
                            String phone = url.substring(url.indexOf("tel:") + 4).trim();

                            if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                PhoneUtils.callPhone((AppCompatActivity) getContext(), phone);
                            }

                            // Returns true even when nothing is dialed (no activity context or an
                            // empty number), so the WebView never tries to load a tel: url.
                            return true;
                        }

                        // MailTo.parse supplies only the recipient. The message/rfc822 type makes
                        // the send intent match email apps.
                        if (url.startsWith("mailto")) {
                            MailTo mailTo = MailTo.parse(url);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                            i.setType("message/rfc822");

                            if (getContext() instanceof AppCompatActivity) {
                                try {
                                    getContext().startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    DebugLogger.getInstance().logException(e);
                                }
                            }

                            return true;
                        }

                        // URI_INTENT_SCHEME parses "intent:" urls into an Intent with their
                        // extras; "market" urls go through the same parsing.
                        if (url.startsWith("intent") || url.startsWith("market")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    // Clearing component and selector leaves the parsed intent to
                                    // be resolved through the normal matching, not sent to a
                                    // component the page names; the browsable category limits it
                                    // to activities that accept links from a browser.
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    ResolveInfo resolve = getContext().getApplicationContext().
                                            getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                    // The intent starts only if some activity matches and the
                                    // context is an activity. Otherwise the link is dropped
                                    // silently but still consumed.
                                    if (resolve != null && getContext() instanceof AppCompatActivity) {
                                        getContext().startActivity(intent);
                                    }
                                }
                            } catch (URISyntaxException e) {
                                DebugLogger.getInstance().logException(e);
                            }

                            return true;
                        }

                        if (url.startsWith("callto:")) {
                            try {
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                if (intent != null) {
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    ResolveInfo resolve = getContext().getApplicationContext().
                                            getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                    // When no activity handles the callto intent, the url is
                                    // rewritten to the tel: form and dialed through PhoneUtils
                                    // instead.
                                    if (resolve != null) {
                                        if (getContext() instanceof AppCompatActivity) {
                                            getContext().startActivity(intent);
                                        }
                                    } else {
                                        String phoneUrl = url.replace("callto:", "tel:");
                                        if (phoneUrl.startsWith("tel:")) {
                                            String phone = phoneUrl.substring(url.indexOf("tel:") + 5).trim();
                                            if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                                PhoneUtils.callPhone((AppCompatActivity) getContext(), phone);
                                            }
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                DebugLogger.getInstance().logException(e);
                            }

                            return true;
                        }

                        // The "http" prefix also matches https. Links leave the app for a browser
                        // only under the PARTNER group, which includes a null crewType, and never
                        // in OFFER_SITE mode. FRAME_PARTNER pages and the offer site keep
                        // navigating inside the WebView.
                        if (url.startsWith("http") &&
                                crewGroupType == CrewType.CrewGroupProperties.PARTNER &&
                                workMode != WorkMode.OFFER_SITE) {
                            try {
                                Uri uri = Uri.parse(url);
                                if (uri != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    if (intent.resolveActivity(getContext().getApplicationContext().
                                            getPackageManager()) != null) {

                                        getContext().startActivity(intent);

                                        return true;
                                    } else {
                                        // With no browser found, the message is shown and
                                        // execution falls through to return false, so the WebView
                                        // loads the link itself.
                                        showNoBrowserMessage();
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while parsing or starting the activity is logged and
                                // also falls through to false, leaving the load to the WebView.
                                DebugLogger.getInstance().logException(e);
                            }
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * Does nothing without a listener, or when crewType has null properties. PARTNER closes at
     * once, and FRAME_PARTNER steps back through history before closing. With no crewType,
     * OFFER_SITE behaves like FRAME_PARTNER and every other mode closes.
     */
    private void onTopBarBack(View view) {
        if (listener != null) {
            if (crewType != null) {
                CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();

                if (properties == null) return;

                switch (properties) {
                    case PARTNER:
                        listener.onClose();
                        removeWebView();

                        break;
                    case FRAME_PARTNER:
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            listener.onClose();
                            removeWebView();
                        }

                        break;
                    default:
                        break;
                }
            } else if (this.workMode == WorkMode.OFFER_SITE) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onClose();
                    removeWebView();
                }
            } else {
                listener.onClose();
                removeWebView();
            }
        }
    }

    private void showNoBrowserMessage() {
        // The string's format argument is filled with an empty string, then surrounding whitespace
        // is trimmed.
        String message = String.format(getContext().getString(R.string.activity_taxi_company_no_browser), "");
        message = message.trim();

        // A PermissionsActivity shows the message in its own layout; any other context falls back
        // to a short toast.
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showLayoutMessage(message);
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getContext().startActivity(intent);
    }

    /**
     * crewType is checked before workMode, so a set crew type wins over BECOME_DRIVER or
     * OFFER_SITE. Each call that builds content replaces the WebView, losing its history.
     * PARTNER_CREW_TYPE with no crewType sets up nothing.
     */
    @Override
    protected void onReadyToShow() {
        if (crewType != null) {
            setupWebView();

            if (crewType.getName() != null) {
                topBar.setTitle(crewType.getName());
            }

            // load web view if needed
            if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                // A scale of 0 leaves the initial zoom to the WebView's default, which with the
                // wide viewport set above fits the page to the width.
                webView.setInitialScale(0);

                if (crewType.getLinkToPartnerFrame() != null) {
                    webView.loadUrl(crewType.getLinkToPartnerFrame());
                }
            } else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // An alpha of 1 out of 255 makes the background almost fully transparent white, so
                // the layout behind shows through the inline HTML.
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                webView.getSettings().setDefaultFontSize(12);
                webView.getSettings().setStandardFontFamily("Roboto-Regular");

                if (crewType.getHtmlContent() != null) {
                    String data = crewType.getHtmlContent();
                    data = StringUtils.wrapHtml(data);

                    // Loading with a null base URL gives the inline HTML no origin, so relative
                    // links and resources in it do not resolve against any site.
                    webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                }
            }
        } else if (workMode == WorkMode.BECOME_DRIVER) {
            setupWebView();

            topBar.setTitle(getContext().getString(R.string.nav_item_become_driver));

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.setInitialScale(0);

            // The selected promo code string is loaded directly as the page address. An empty code
            // loads nothing and leaves a blank WebView.
            if (!PromoManager.getInstance().getSelectedPromoCode().isEmpty()) {
                webView.loadUrl(PromoManager.getInstance().getSelectedPromoCode());
            }
        } else if (workMode == WorkMode.OFFER_SITE) {
            setupWebView();

            topBar.setTitle(getContext().getString(R.string.offer_site_title));

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.setInitialScale(0);

            CrewType type = CrewManager.getInstance().getCurrentCrewType();
            // The offer page loads only when the current crew type reports an offer site and its
            // agreement url is non-empty. Otherwise the titled page stays blank.
            if (type != null && type.hasOfferSite()) {
                String url = type.getClientAgreementOfferUrl();
                if (url != null && !url.isEmpty()) {
                    webView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Returns true when the back press was consumed. The mode checks apply only with no crewType,
     * so BECOME_DRIVER or OFFER_SITE with a crew type set falls to the crew-group switch below.
     */
    public boolean handleBackPress() {
        if (listener != null && isShown()) {
            if (workMode == WorkMode.BECOME_DRIVER && crewType == null) {
                listener.onClose();
                removeWebView();

                return true;
            } else if (workMode == WorkMode.OFFER_SITE && crewType == null) {
                if (webView.canGoBack()) {
                    webView.goBack();

                    return true;
                } else {
                    listener.onClose();
                    removeWebView();

                    return true;
                }
            }

            if (crewType != null) {
                CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();

                // Null group properties return false, leaving the back press to the caller as for
                // an unhandled group.
                if (properties == null) return false;

                switch (properties) {
                    case FRAME_PARTNER:
                        if (webView.canGoBack()) {
                            webView.goBack();

                            return true;
                        } else {
                            listener.onClose();
                            removeWebView();

                            return true;
                        }
                    case PARTNER:
                        listener.onClose();
                        removeWebView();

                        return true;
                    default:
                        break;
                }
            }
        }

        return false;
    }

    /**
     * Opens the partner site link for PARTNER or the frame link for FRAME_PARTNER outside the app,
     * trimmed. A null crewType, a null or empty link, or any other group does nothing.
     */
    public void openCrewUrl() {
        if (crewType != null) {
            CrewType.CrewGroupProperties properties = crewType.getCrewGroupProperties();

            if (properties == null) return;

            if (properties == CrewType.CrewGroupProperties.PARTNER) {
                if (crewType.getLinkToPartnerSite() != null && !crewType.getLinkToPartnerSite().isEmpty()) {
                    openExternalUrl(crewType.getLinkToPartnerSite().trim());
                }
            } else if (properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                if (crewType.getLinkToPartnerFrame() != null && !crewType.getLinkToPartnerFrame().isEmpty()) {
                    openExternalUrl(crewType.getLinkToPartnerFrame().trim());
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // webView is null when onReadyToShow never built one. Passing true also deletes the cached
        // files on disk, not just the in-memory cache.
        if (webView != null) {
            webView.clearCache(true);
        }

        super.onDetachedFromWindow();
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * The mode is read in onReadyToShow and in the back handlers only while crewType is null. Link
     * routing checks OFFER_SITE whatever crewType is.
     */
    public enum WorkMode {
        PARTNER_CREW_TYPE,
        BECOME_DRIVER,
        OFFER_SITE
    }

    /**
     * Every call to onClose in this class is immediately followed by removeWebView.
     */
    public interface CloseListener {
        void onClose();
    }
}
