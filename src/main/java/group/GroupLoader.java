/*
 * Calls the group service through ApiClient. pingGroupService reduces a ping to a boolean and can
 * forward the response or error to RxRepository. loadGroupInfo fetches the group JSON and then
 * parses it, turning a failed request, a missing body, a missing group or a parse failure into an
 * IOException. A response whose code is 4 becomes a ServiceException instead.
 */
package group;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;

import app.rx.schedulers.DebugLogger;
import app.wiring.ApiClient;

import city.City;

import app.events.VirtualServiceManager.ServiceException;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import rxrepository.RxRepository;

public class GroupLoader {
    
    public static boolean pingGroupService(boolean reportResult) {
        // Any Throwable is logged and turned into false; reportResult only controls whether the
        // response or error is also forwarded to RxRepository.
        try {
            Response<JsonObject> response = ApiClient.getInstance().ping();
            if (reportResult) {
                RxRepository.getInstance().reportResponse(response);
            }
            return response != null && response.isSuccessful();
        } catch (Throwable th) {
            if (reportResult) {
                RxRepository.getInstance().reportError(th);
            }
            DebugLogger.getInstance().logException(th);
            return false;
        }
    }
    
    public static VtmGroupInfo loadGroupInfo() throws java.io.IOException {
        JsonElement response = fetchGroupJson();
        return parseGroupInfo(response);
    }
    
    private static JsonElement fetchGroupJson() throws java.io.IOException {
        try {
            Response<JsonObject> response = ApiClient.getInstance().getGroupResponse();
            // Only a successful response with a body is returned; a failure, a null response or a
            // logged exception all end in the IOException below.
            if (response != null && response.body() != null && response.isSuccessful()) {
                return response.body();
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }
        throw new java.io.IOException();
    }
    
    private static VtmGroupInfo parseGroupInfo(JsonElement json) throws java.io.IOException {
        if (json == null) {
            throw new java.io.IOException();
        } else if (json.isJsonObject() && json.getAsJsonObject().get("code").getAsInt() == 4) {
            // a response with code 4 is reported as a service error
            throw new ServiceException();
        } else {
            try {
                // City values go through CityDeserializer, and fields marked final, transient or
                // static are skipped when mapping.
                Gson gson = new GsonBuilder()
                    .registerTypeAdapter(City.class, new CityDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

                // The group sits at data.group: a missing data object raises a
                // NullPointerException and a missing group throws here. Both are caught below,
                // logged and replaced by a fresh IOException.
                JsonObject data = json.getAsJsonObject().getAsJsonObject("data");
                JsonObject group = data.getAsJsonObject("group");
                if (group == null) {
                    throw new java.io.IOException();
                }
                return gson.fromJson(group, VtmGroupInfo.class);
            } catch (Exception e) {
                DebugLogger.getInstance().logException(e);
                throw new java.io.IOException();
            }
        }
    }
}
