package modules;

import language.LanguageManager;

/**
 * Supplies the application's LanguageManager to the component.
 */
public final class LanguageModule {
    public LanguageManager provideLanguageManager() {
        return LanguageManager.getInstance();
    }
}
