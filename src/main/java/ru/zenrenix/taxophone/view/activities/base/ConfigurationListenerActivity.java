/*
 * Keeps the activity in the user's saved language. The base context is wrapped in a localized one,
 * and the language code in use is recorded at creation. onResume recreates the activity when the
 * saved code has changed since then, for example recorded "ru" but now "en".
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.os.Bundle;

import app.rx.schedulers.DebugLogger;

import language.LanguageManager;

class ConfigurationListenerActivity extends PromotionActivity {

    private String appliedLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.getInstance().getLocalizedContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            appliedLocale = LanguageManager.getInstance().getSavedLanguageCode(this);
        } catch (RuntimeException ex) {
            // If this fails, appliedLocale stays null, which turns off the recreate check in
            // onResume.
            DebugLogger.getInstance().logException(ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appliedLocale != null && !appliedLocale.equals(LanguageManager.getInstance().getSavedLanguageCode(this))) {
            recreate();
        }
    }
}
