/*
 * Shows either a remote page or an HTML snippet in a WebView, chosen by the kind of callback
 * passed to configure. configure must run before onCreateView, which reads the url and content it
 * sets. UrlClient reports page completion and errors to the callback and decides link handling: in
 * snippet mode it handles every link itself, sending recognised schemes to other apps or the phone
 * dialer, while in page mode it intercepts only sberpay links and lets the WebView load everything
 * else. onCreate tries to update the Play services security provider, and onDestroy clears the
 * WebView cache.
 */
package app.crew4;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.net.URISyntaxException;

import app.fragment.OverScrollFragment;
import app.order.payment.PaymentManager;
import app.rx.schedulers.DebugLogger;
import app.util.PhoneUtils;
import app.order.repository.CompanyInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class WebFragment extends OverScrollFragment {

    private WebView webView;
    private String url;
    private String content;
    private WebFragmentCallback listener;

    /**
     * Each listener type is checked on its own; a listener matching none leaves url and content
     * null, so onCreateView takes the snippet branch.
     */
    public void configure(WebFragmentCallback listener) {
        this.listener = listener;
        if (listener instanceof AgreementActivity)
            content = PaymentManager.getInstance().getLastCardIdValue();
        if (listener instanceof TaxiCompanyActivity || listener instanceof AuthView)
            content = CompanyInfo.getInstance().getDescription();
        if (listener instanceof PaymentAuthActivity) url = PaymentManager.getInstance().getLastCity();
    }

    /**
     * Selects the link policy in handleUrl: non-null content means every link is intercepted.
     */
    private boolean hasContent() {
        return content != null;
    }

    private boolean hasUrl() {
        return url != null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) view;
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new UrlClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        // Page mode enables scripts and DOM storage, allows pinch zoom without the on-screen
        // buttons, uses a wide viewport and bypasses the HTTP cache; an initial scale of 0 leaves
        // the starting zoom to the WebView's own default.
        if (hasUrl()) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setInitialScale(0);
            webView.loadUrl(url);
        } else {
            // The snippet is wrapped to set its text colour, and the background gets alpha 1 out
            // of 255 so the container behind shows through. With a null base URL, relative links
            // in the snippet have nothing to resolve against.
            content = "<font color='#3e4446'>" + content + "</font>";
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Runs synchronously while the fragment is created; if Play services is missing or
            // needs repair, the exception is dropped and creation continues.
            if (getContext() != null) ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            // Passing true also deletes the disk cache files, not only the in-memory cache.
            webView.clearCache(true);
        }
        super.onDestroy();
    }

    private class UrlClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Called for each finished navigation, so the listener may hear this more than once.
            if (listener != null) listener.onPageLoaded();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This overload also fires for failing subresources such as images, not only the main
            // page.
            if (listener != null) listener.onPageError();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrl; returning true stops the WebView from loading the
            // URL itself.
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        /**
         * Accepts intent: URIs and plain URIs alike. Adding the BROWSABLE category and clearing
         * component and selector make the intent resolve only through apps' intent filters instead
         * of reaching a named component.
         */
        private Intent parseBrowsableIntent(String url) throws URISyntaxException {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        }

        /**
         * Returns true when the app took the link and false when the WebView should load it. In
         * snippet mode every path returns true, so no link navigates inside the WebView and
         * unrecognised schemes are consumed.
         */
        private boolean handleUrl(String url) {
            if (hasContent()) {
                Intent intent = null;
                // Matches both http and https.
                if (url.startsWith("http")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } else if (url.startsWith("mailto")) {
                    MailTo mt = MailTo.parse(url);
                    intent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL expects an array of addresses, so the single recipient is
                    // wrapped.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
                    intent.setType("message/rfc822");
                } else if (url.startsWith("tel:")) {
                    String phoneNumber;
                    // Takes the text after the prefix and trims it, so "tel: 12345 " gives
                    // "12345".
                    phoneNumber = url.substring(url.indexOf("tel:") + 4).trim();
                    if (getContext() instanceof AppCompatActivity && !phoneNumber.isEmpty())
                        PhoneUtils.callPhone(((AppCompatActivity) getContext()), phoneNumber);
                    // Consumed even when the number is empty or the context is not an activity.
                    return true;
                } else if (url.startsWith("intent") || url.startsWith("market") || url.startsWith("callto:") || url.startsWith("sberpay:")) {
                    try {
                        Intent providedIntent = parseBrowsableIntent(url);
                        boolean started = false;
                        if (providedIntent != null && getContext() != null &&
                                getContext().getApplicationContext() != null) {
                            // The intent is started only when some activity resolves it, so an
                            // unresolvable scheme other than callto is silently consumed.
                            if (getContext().getApplicationContext().getPackageManager().
                                    resolveActivity(providedIntent, PackageManager.MATCH_DEFAULT_ONLY) != null
                                    && getContext() instanceof AppCompatActivity) {
                                // Started through the context rather than the fragment's
                                // startActivity.
                                getContext().startActivity(providedIntent);
                                started = true;
                            }
                        }
                        if (!started) {

                            // Reached when no activity was started above. callto links are
                            // rewritten to tel so they can be dialled directly.
                            String p = url.replace("callto:", "tel:");
                            // Only callto links pass this check, since the other schemes still
                            // lack a tel prefix after the replace; for example, "callto:12345"
                            // becomes "tel:12345" and dials "12345", while an unresolved market
                            // link is dropped.
                            if (p != null && !p.isEmpty() && p.startsWith("tel:")) {
                                String phoneNumber2;
                                // url itself has no "tel:", so indexOf gives -1 and the offset skips the prefix in p
                                phoneNumber2 = p.substring(url.indexOf("tel:") + 5).trim();
                                if (getContext() instanceof AppCompatActivity && !phoneNumber2.isEmpty()) {
                                    PhoneUtils.callPhone(((AppCompatActivity) getContext()), phoneNumber2);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        DebugLogger.getInstance().logException(e);
                    }
                    return true;
                }

                // http and mailto intents go through the fragment; when no app handles one, the
                // exception is logged and the link is still reported as handled.
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DebugLogger.getInstance().logException(e);
                    }
                }
            } else {

                // In page mode only sberpay links are intercepted; they are launched only when
                // some activity resolves them and the context is an activity.
                if (url.startsWith("sberpay:")) {
                    try {
                        Intent providedIntent = parseBrowsableIntent(url);
                        if (providedIntent != null && getContext() != null &&
                                getContext().getApplicationContext() != null &&
                                getContext().getApplicationContext().getPackageManager().
                                        resolveActivity(providedIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            if (getContext() instanceof AppCompatActivity)
                                getContext().startActivity(providedIntent);
                        }
                    } catch (URISyntaxException e) {
                        DebugLogger.getInstance().logException(e);
                        // A malformed URI is handed back to the WebView to load itself.
                        return false;
                    }
                    return true;
                }

                // Every other link loads inside the WebView.
                return false;
            }
            // Reached only by the http and mailto paths.
            return true;
        }
    }

    /**
     * onPageLoaded and onPageError may each arrive several times for one page, as described in
     * UrlClient.
     */
    public interface WebFragmentCallback {
        void onPageLoaded();
        void onPageError();
    }
}
