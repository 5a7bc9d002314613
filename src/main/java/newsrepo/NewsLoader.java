package newsrepo;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import app.wiring.ApiClient;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * Loads the news of one service from the server and looks items up in an already loaded list.
 */
public class NewsLoader {

    /**
     * The raw answer of get_news for the service key; a failed or empty answer is an IOException.
     */
    public JsonObject fetchNews(String vtmKey) throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getNews(vtmKey);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            throw new IOException("news are not loaded");
        }
        return response.body();
    }

    /**
     * The first item of the list with this item id, or null.
     */
    public NewsItem findCachedById(List<NewsItem> items, long itemId) {
        if (items == null) {
            return null;
        }
        for (NewsItem item : items) {
            if (item != null && item.getItemId() != null && item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }
}
