/*
 * Turns a link string into an Intent picked by its scheme and starts it from the given context,
 * with open choosing the route by prefix and the many same-purpose aliases forwarding to one
 * method each. Almost every start goes through start, which adds FLAG_ACTIVITY_NEW_TASK and turns
 * a missing handler or a refused start into a short toast. openIntent starts its intent on its own
 * so that it can try a fallback link. The WebView client built at the end sends every link a page
 * follows through open.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;

import app.rx.schedulers.DebugLogger;
import ru.zenrenix.taxophone.R;

/**
 * Opens the links that texts and web pages of the app hold (tel:, mailto:, callto:, intent: and web
 * addresses) in the app that handles them.
 */
public final class EmailSender {

    /**
     * Only static methods; no instances.
     */
    private EmailSender() {
    }

    /**
     * Returns whether the activity started; logger may be null, and then a failure only shows the
     * toast.
     */
    private static boolean start(Context context, Intent intent, DebugLogger logger) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start
            // the activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            if (logger != null) {
                logger.logException(e);
            }
            Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    // tel:NUMBER in the dialer, without calling.
    public static void openDialer(Context context, String telUri) {
        // ACTION_DIAL only fills the number into the dialer, so no call permission is needed.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(telUri)), DebugLogger.getInstance());
    }

    public static void openTel(Context context, String telUri) {
        openDialer(context, telUri);
    }

    // mailto:ADDRESS in the mail app.
    public static void sendEmail(Context context, String mailtoUri) {
        // ACTION_SENDTO with a mailto: URI matches only apps that send messages to that address.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUri)), DebugLogger.getInstance());
    }

    public static void openMail(Context context, String mailtoUri) {
        sendEmail(context, mailtoUri);
    }

    // callto: (internet telephony) in the app that takes it.
    public static void callTo(Context context, String calltoUri, DebugLogger logger) {
        // The logger is passed through to start and may be null.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(calltoUri)), logger);
    }

    public static void openCall(Context context, String calltoUri, DebugLogger logger) {
        callTo(context, calltoUri, logger);
    }

    public static void openCallTo(Context context, String calltoUri, DebugLogger logger) {
        callTo(context, calltoUri, logger);
    }

    /**
     * An intent: link opens its app; when no app takes it, its fallback address or the store page
     * of its package.
     */
    public static void openIntent(Context context, String intentUri, DebugLogger logger) {
        Intent intent;
        try {
            // A link that does not parse is only logged; the user sees no toast.
            intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            logger.logException(e);
            return;
        }
        // Adding the browsable category and clearing component and selector means the link can
        // reach only activities that accept browsable links, not one it names itself.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try {
            // Calls startActivity directly rather than start, so ActivityNotFoundException reaches
            // the fallbacks below instead of becoming a toast.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Intent links carry their fallback web address as the browser_fallback_url string
            // extra.
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null) {
                openUrl(context, fallback, logger);
            } else if (intent.getPackage() != null) {
                openUrl(context, "market://details?id=" + intent.getPackage(), logger);
            } else {
                // With neither fallback nor package the failure is only logged.
                logger.logException(e);
            }
        } catch (SecurityException e) {
            logger.logException(e);
        }
    }

    // A web address (or any other link) in the browser or the app that takes it.
    public static void openUrl(Context context, String url, DebugLogger logger) {
        // A null or empty address does nothing, without a toast.
        if (url != null && !url.isEmpty()) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), logger);
        }
    }

    /**
     * This alias and the three after it forward unchanged to openUrl.
     */
    public static void openHttp(Context context, String url, DebugLogger logger) {
        openUrl(context, url, logger);
    }

    public static void openBrowser(Context context, String url, DebugLogger logger) {
        openUrl(context, url, logger);
    }

    public static void openLink(Context context, String url, DebugLogger logger) {
        openUrl(context, url, logger);
    }

    public static void show(Context context, String url, DebugLogger logger) {
        openUrl(context, url, logger);
    }

    // Any link by its scheme.
    public static void open(Context context, String url, DebugLogger logger) {
        // Prefixes are matched case-sensitively, so "TEL:123" falls through to openUrl.
        if (url.startsWith("tel:")) {
            openDialer(context, url);
        } else if (url.startsWith("mailto:")) {
            sendEmail(context, url);
        } else if (url.startsWith("callto:")) {
            callTo(context, url, logger);
        } else if (url.startsWith("intent:")) {
            openIntent(context, url, logger);
        } else {
            openUrl(context, url, logger);
        }
    }

    /**
     * A page client that shows the bar while a page loads and opens the page's links outside it.
     */
    public static WebViewClient createWebViewClient(ProgressBar progressBar, Context context) {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is optional; a null one is skipped in both callbacks.
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the link itself, so every followed
                // link, web addresses too, leaves the page.
                open(context, url, DebugLogger.getInstance());
                return true;
            }
        };
    }
}
