package newsrepo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.DateUtils2;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;

/**
 * Builds news items from the get_news answer ({"data": {"news": [...]}}) and from a push payload;
 * both use the keys id, version, header, body, is_action, picture_url, create_time, valid_date.
 */
public class NewsParser {

    public List<NewsItem> parseNewsList(JsonObject json, String vtmKey) {
        List<NewsItem> result = new ArrayList<>();
        JsonElement data = json != null ? json.get("data") : null;
        if (data == null || !data.isJsonObject()) {
            return result;
        }
        JsonElement news = data.getAsJsonObject().get("news");
        if (news == null || !news.isJsonArray()) {
            return result;
        }
        JsonArray array = news.getAsJsonArray();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String key = text(item, "vtm_key");
            NewsItem parsed = create(text(item, "id"), text(item, "version"), text(item, "header"),
                    text(item, "body"), text(item, "is_action"), text(item, "picture_url"),
                    text(item, "create_time"), text(item, "valid_date"), key != null ? key : vtmKey);
            if (parsed != null) {
                result.add(parsed);
            }
        }
        return result;
    }

    /**
     * Null when the payload carries no item id.
     */
    public NewsItem parseNewsFromMap(Map<String, String> data) {
        if (data == null || data.get("id") == null) {
            return null;
        }
        return create(data.get("id"), data.get("version"), data.get("header"), data.get("body"),
                data.get("is_action"), data.get("picture_url"), data.get("create_time"),
                data.get("valid_date"), data.get("vtm_key"));
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static NewsItem create(String id, String version, String header, String body, String isAction,
                                   String pictureUrl, String createTime, String validDate, String vtmKey) {
        Long itemId;
        try {
            itemId = Long.valueOf(id);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        Integer itemVersion = null;
        if (version != null) {
            try {
                itemVersion = Integer.valueOf(version);
            } catch (NumberFormatException e) {
                itemVersion = null;
            }
        }
        // An item without a creation time is dated when it arrives.
        Date created = date(createTime);
        return new NewsItem(itemId, header, body, created != null ? created : new Date(), vtmKey,
                "true".equalsIgnoreCase(isAction) || "1".equals(isAction), pictureUrl, date(validDate), itemVersion);
    }

    private static Date date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return DateUtils2.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
