/*
 * Converts between Gson JSON trees and the schedule and route response types that ResponseCache
 * stores on disk. Parse methods return null for a null argument, and getCount returns 0 instead.
 * Otherwise Gson maps the object onto the target class, and any JsonParseException or
 * IllegalStateException from that mapping reaches the caller. The toJson methods serialise an
 * object back to a string.
 */
package app.cache2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import schedule.CountedResponse;
import schedule.DayTypesResponse;
import schedule.RouteStopsResponse;
import responses.RoutesResponse;

public class JsonConverter {
  /**
   * One Gson instance with default settings is shared by every method in this class.
   */
  private final Gson gson = new GsonBuilder().create();

  public int getCount(JsonObject json) {
    // A null argument yields 0, the same result as a mapping that comes back null, so callers
    // cannot tell a missing count from a zero count.
    if (json == null || json.isJsonNull() || !json.isJsonObject()) {
      return 0;
    }
    // The anonymous TypeToken subclass captures the target type; for this non-generic class it is
    // equivalent to CountedResponse.class.
    Type type = new TypeToken<CountedResponse>() {
    }.getType();
    CountedResponse response = gson.fromJson(json, type);
    return response != null ? response.getCount() : 0;
  }

  public DayTypesResponse parseDayTypes(JsonObject json) throws JsonParseException, IllegalStateException {
    if (json == null || json.isJsonNull() || !json.isJsonObject()) {
      return null;
    }
    Type type = new TypeToken<DayTypesResponse>() {
    }.getType();
    return gson.fromJson(json, type);
  }


  public RoutesResponse parseRoutes(JsonObject json) throws JsonParseException, IllegalStateException {
    if (json == null || json.isJsonNull() || !json.isJsonObject()) {
      return null;
    }
    Type type = new TypeToken<RoutesResponse>() {
    }.getType();
    return gson.fromJson(json, type);
  }


  public RouteStopsResponse parseRouteStops(JsonObject json) throws JsonParseException, IllegalStateException {
    if (json == null || json.isJsonNull() || !json.isJsonObject()) {
      return null;
    }
    Type type = new TypeToken<RouteStopsResponse>() {
    }.getType();
    return gson.fromJson(json, type);
  }


  /**
   * With null data, Gson produces the literal string "null" rather than throwing.
   */
  public String toJsonDayTypes(DayTypesResponse data) {
    return gson.toJson(data);
  }


  public String toJsonRouteStops(RouteStopsResponse data) {
    return gson.toJson(data);
  }


  public String toJsonRoutes(RoutesResponse data) {
    return gson.toJson(data);
  }
}
