/*
 * Gson model of a JSON object whose "news" array gives an id and version number per entry; getNews
 * returns null when the key is absent.
 */
package ru.zenrenix.taxophone.provider.news_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NewsVersion {

    @SerializedName("news")
    private List<News> news;

    @Keep
    public static class News {
        @SerializedName("id")
        private int id;

        @SerializedName("version")
        private int version;

        public int getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }
    }

    public List<News> getNews() {
        return news;
    }
}
