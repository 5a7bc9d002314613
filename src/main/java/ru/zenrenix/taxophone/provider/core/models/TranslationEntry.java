/*
 * Gson-mapped language code paired with its localized text, read from key "name".
 */
package ru.zenrenix.taxophone.provider.core.models;

import com.google.gson.annotations.SerializedName;

public class TranslationEntry {

    @SerializedName("language_code")
    public String languageCode;

    @SerializedName("name")
    public String text;

}
