/*
 * View contract for the tariffs screen: set a top bar with a callback, open a URL with an action
 * callback, and attach chrome and page clients for a URL.
 */
package app.tariffs;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.ui.base.Callback;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface TariffsWebView {
    void setTopBar(TopBarView topBarView, Callback callback);
    void openUrl(String url, BaseActivity.ActionCallback actionCallback);
    void setWebClients(String url, WebChromeClient appWebChromeClient, WebViewClient appWebViewClient);
}
