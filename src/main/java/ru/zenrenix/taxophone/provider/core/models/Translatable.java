/*
 * Supplies a localized name and client agreement offer text for Gson-mapped models. Each getter
 * resolves a language code from LanguageManager, scans its translation list for the first entry
 * with that code and non-empty text, and otherwise returns the base string, which stays empty when
 * the JSON omits it.
 */
package ru.zenrenix.taxophone.provider.core.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

import language.LanguageManager;

@Keep
public class Translatable {

    @SerializedName("name")
    protected String name = "";

    @SerializedName("translations")
    protected List<TranslationEntry> translations;

    @SerializedName("client_agreement_offer_text")
    protected String offerText = "";

    @SerializedName("client_agreement_offer_text_translations")
    protected List<TranslationEntry> offerTranslations;

    /**
     * Prefers an explicit selection, treating null, empty and "system" as none, then the current
     * locale's language; an empty result makes both getters skip their lists.
     */
    protected static String getSelectedLanguageCode() {
        String code = LanguageManager.getInstance().getSelectedLanguageCode();
        if (code != null && !code.isEmpty() && !code.equals("system")) {
            return code;
        }
        Locale locale = LanguageManager.getInstance().getCurrentLocale();
        if (locale != null) {
            String lang = locale.getLanguage();
            if (!lang.isEmpty()) return lang;
        }
        return "";
    }

    /**
     * With code "en" and entries for ru and en, the en text wins; an en entry with empty text is
     * passed over and name is returned.
     */
    public String getName() {
        if (translations != null) {
            String langCode = getSelectedLanguageCode();
            if (!langCode.isEmpty()) {
                for (TranslationEntry entry : translations) {
                    if (entry.languageCode.equals(langCode) && entry.text != null && !entry.text.isEmpty()) {
                        return entry.text;
                    }
                }
            }
        }
        return name;
    }

    public String getOfferText() {
        if (offerTranslations != null) {
            String langCode = getSelectedLanguageCode();
            if (!langCode.isEmpty()) {
                for (TranslationEntry entry : offerTranslations) {
                    if (entry.languageCode.equals(langCode) && entry.text != null && !entry.text.isEmpty()) {
                        return entry.text;
                    }
                }
            }
        }
        return offerText;
    }

}
