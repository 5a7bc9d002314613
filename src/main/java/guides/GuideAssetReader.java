/*
 * Reads the per-service options JSON from the app's bundled assets and pulls guide settings out of
 * its "data" object. The file name joins the options request name and the selected service name,
 * so switching services switches files. Nothing is cached: every public call reopens and reparses
 * the asset. A missing file or a missing key yields an empty result instead of an exception.
 */
package guides;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import app.webview.WebContentHelper;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;

public class GuideAssetReader {
    private static String getOptionsFileName() {
        return TaxophoneApiParamsKeeper.getOptionsRequest() + "-" +
                VirtualServiceManager.getInstance().getSelectedServiceName() + ".json";
    }

    public static ArrayList<String> getGuideSrcList(String key) {
        JsonObject object = readOptionsJson();
        ArrayList<String> result = new ArrayList<>();

        if (object == null || TextUtils.isEmpty(key)) {
            return result;
        }
        try {
            JsonObject data = object.getAsJsonObject("data");
            // A missing "data" object or key leads to a NullPointerException, which the catch
            // below swallows.
            JsonArray screens = data.get(key).getAsJsonArray();
            for (JsonElement screen : screens) {
                JsonObject jsonObject = screen.getAsJsonObject();
                String src = jsonObject.get("src").getAsString();
                result.add(src);
            }
        } catch (NullPointerException | JsonParseException | IllegalStateException ignored) {
        }
        return result;
    }

    public static String getOptionString(String key) {
        JsonObject object = readOptionsJson();

        if (object == null || TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            JsonObject data = object.getAsJsonObject("data");
            return data.get(key).getAsString();
        } catch (NullPointerException | JsonParseException | IllegalStateException ignored) {
        }
        return "";
    }

    private static JsonObject readAssetJson(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // Checked first, so a missing file returns null without going through the IOException
        // path.
        if (!WebContentHelper.getInstance().hasAsset(filePath, TaxophoneApplication.instance().getAssets())) {
            return null;
        }
        try {
            InputStream is = TaxophoneApplication.instance().getAssets().open(filePath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The bytes are decoded as UTF-8 before parsing; a top-level value that is not a JSON
            // object throws IllegalStateException, which is logged, and the method returns null.
            String json = new String(buffer, "UTF-8");

            JsonParser parser = new JsonParser();
            return parser.parse(json).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException e) {
            DebugLogger.getInstance().logException(e);
        }
        return null;
    }

    private static JsonObject readOptionsJson() {
        return readAssetJson(getOptionsFileName());
    }

}
