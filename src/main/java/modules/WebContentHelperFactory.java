package modules;

import app.webview.WebContentHelper;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WebContentHelperFactory implements Provider<WebContentHelper> {
    private final WebContentModule module;

    private WebContentHelperFactory(WebContentModule module) {
        this.module = module;
    }

    public static WebContentHelperFactory create(WebContentModule module) {
        return new WebContentHelperFactory(module);
    }

    @Override
    public WebContentHelper get() {
        return Preconditions.checkNotNullFromProvides(module.provideWebContentHelper());
    }
}
