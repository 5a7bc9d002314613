/*
 * Holds a group's title, options and list of company keys as Gson reads them, and supplies the
 * title through the Titled interface.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.util.Titled;

import company.Company;

public class VtmGroupInfo implements Titled {
    @SerializedName("title")
    private String title;

    @SerializedName("options")
    private VtmGroupInfo.Options options;

    @SerializedName("tm_keys")
    private ArrayList<Company> tmKeys;

    public Options getOptions() {
        return options;
    }

    public ArrayList<Company> getTmKeys() {
        return tmKeys;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * The Keep annotation stops code shrinking from stripping or renaming this class. It holds a
     * metrics on/off flag and that service's API key.
     */
    @Keep
    public static class Options {
        @SerializedName("use_yandex_metrika")
        private boolean useYandexMetric;

        @SerializedName("yandex_metrika_api_key")
        private String yandexMetricApiKey;

        public String getYandexMetricApiKey() {
            return yandexMetricApiKey;
        }

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }
}
