/*
 * File-backed cache in the app's files directory, holding one JSON file per response kind (day
 * types, routes, route stops) per language. Saving serialises through the shared JsonConverter and
 * overwrites that language's file. Reading loads the file, parses it into a JsonObject and
 * converts it, or reads just its count field. Missing or unreadable files turn into a null
 * response or a count of 0. I/O and parse errors are printed, never thrown. clearCache removes all
 * three files for one language.
 */
package app.cache2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ru.zenrenix.taxophone.TaxophoneApplication;

import schedule.DayTypesResponse;
import schedule.RouteStopsResponse;
import responses.RoutesResponse;

public class ResponseCache {
  private static final JsonConverter converter = new JsonConverter();

  /**
   * Each file is deleted only if present; the boolean from delete is ignored, so a failed deletion
   * leaves stale data silently.
   */
  public static void clearCache(String language) {
    File dayTypes = new File(TaxophoneApplication.instance().getFilesDir(), dayTypesFileName(language));
    if (dayTypes.exists()) {
      dayTypes.delete();
    }
    File routeStops = new File(TaxophoneApplication.instance().getFilesDir(), routeStopsFileName(language));
    if (routeStops.exists()) {
      routeStops.delete();
    }
    File routes = new File(TaxophoneApplication.instance().getFilesDir(), routesFileName(language));
    if (routes.exists()) {
      routes.delete();
    }
  }

  /**
   * Returns 0 both when the file is absent and when it holds no count, because readJsonFile gives
   * null and getCount maps null to 0.
   */
  public static int getDayTypesCount(String language) {
    String fileName = dayTypesFileName(language);
    JsonObject json = readJsonFile(fileName);
    return converter.getCount(json);
  }

  /**
   * For language "en" this gives "get_work_calendar_day_types-en.json"; a null language yields
   * "-null.json" through string concatenation.
   */
  private static String dayTypesFileName(String language) {
    return "get_work_calendar_day_types-" + language + ".json";
  }

  /**
   * Returns null when the file is missing, when reading fails, or when the content is valid JSON
   * but not an object, since getAsJsonObject then throws IllegalStateException, which is caught
   * here.
   */
  private static JsonObject readJsonFile(String fileName) {
    JsonObject result = null;
    try {
      File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
      if (file.exists()) {
        InputStream inputStream = new FileInputStream(file);
        // The buffer is sized by available() and filled with a single read call.
        byte[] bufferData = new byte[inputStream.available()];
        inputStream.read(bufferData);
        inputStream.close();
        // Bytes are decoded as UTF-8.
        String jsonObjectString = new String(bufferData, StandardCharsets.UTF_8);
        result = JsonParser.parseString(jsonObjectString).getAsJsonObject();
      }
    } catch (IOException | IllegalStateException | JsonParseException e) {
      e.printStackTrace();
    }
    return result;
  }

  private static String routesFileName(String language) {
    return "get_routes-" + language + ".json";
  }

  public static int getRoutesCount(String language) {
    String fileName = routesFileName(language);
    JsonObject json = readJsonFile(fileName);
    return converter.getCount(json);
  }

  private static String routeStopsFileName(String language) {
    return "get_route_stops-" + language + ".json";
  }

  public static int getRouteStopsCount(String language) {
    String fileName = routeStopsFileName(language);
    JsonObject json = readJsonFile(fileName);
    return converter.getCount(json);
  }

  public static DayTypesResponse getDayTypes(String language) {
    String fileName = dayTypesFileName(language);
    JsonObject json = readJsonFile(fileName);
    return converter.parseDayTypes(json);
  }

  public static RoutesResponse getRoutes(String language) {
    String fileName = routesFileName(language);
    JsonObject json = readJsonFile(fileName);
    return converter.parseRoutes(json);
  }


  public static RouteStopsResponse getRouteStops(String language) {
    String fileName = routeStopsFileName(language);
    JsonObject json = readJsonFile(fileName);
    return converter.parseRouteStops(json);
  }


  /**
   * Saving null data writes the text "null". A later getDayTypes call then parses it as JsonNull,
   * getAsJsonObject throws and is caught, and the result is null.
   */
  public static void saveDayTypes(DayTypesResponse data, String language) {
    String fileName = dayTypesFileName(language);
    String jsonString = converter.toJsonDayTypes(data);
    writeFile(fileName, jsonString);
  }

  /**
   * Opening the FileOutputStream creates the file or truncates an existing one, so each save
   * replaces the previous content completely.
   */
  private static void writeFile(String fileName, String jsonString) {
    try {
      File file = new File(TaxophoneApplication.instance().getFilesDir(), fileName);
      try (FileOutputStream outputStream = new FileOutputStream(file)) {
        if (!file.exists()) {
          file.createNewFile();
        }
        outputStream.write(jsonString.getBytes());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  public static void saveRoutes(RoutesResponse data, String language) {
    String fileName = routesFileName(language);
    String jsonString = converter.toJsonRoutes(data);
    writeFile(fileName, jsonString);
  }


  public static void saveRouteStops(RouteStopsResponse data, String language) {
    String fileName = routeStopsFileName(language);
    String jsonString = converter.toJsonRouteStops(data);
    writeFile(fileName, jsonString);
  }
}
