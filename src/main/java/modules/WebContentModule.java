package modules;

import app.webview.WebContentHelper;

/**
 * Supplies the application's WebContentHelper to the component.
 */
public final class WebContentModule {
    public WebContentHelper provideWebContentHelper() {
        return WebContentHelper.getInstance();
    }
}
