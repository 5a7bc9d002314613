/*
 * Turns route JSON from the server into Route objects. parseRoute reads one route and hands its
 * coordinates, stop lists and trips to the helper parsers, and parseTrips in turn uses the
 * day-of-week, work-day-type and stop-time parsers. Stop and work-day-type ids are resolved
 * through RouteRepository while parsing, so what gets attached depends on what the repository
 * holds at that moment. Every array helper returns null rather than an empty array when it
 * collects nothing.
 */
package app.routes.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import order_map.GeoPosition;

import java.util.ArrayList;
import java.util.List;

import routes.RouteRepository;

import transit.Route;
import transit.Stop;
import transit.StopTime;
import transit.Trip;
import transit.WorkDayType;

import app.rx.schedulers.DebugLogger;

public class RouteJsonParser {
    protected WorkDayType[] parseWorkDayTypes(JsonArray array) {
        if (array == null || array.isJsonNull() || !array.isJsonArray()) {
            return null;
        }

        List<WorkDayType> daysOfWeekList = new ArrayList<>();

        int length = array.size();

        for(int i = 0; i < length; i++) {
            JsonElement dayTypeElement = array.get(i);
            // Each element must be a number; a non-numeric element makes getAsInt throw, and the
            // exception leaves this method.
            int dayType = dayTypeElement.getAsInt();
           // The looked-up value is added as returned, with no null check.
           WorkDayType day = RouteRepository.getInstance().getWorkDayTypeById(dayType);
            daysOfWeekList.add(day);
        }
        // Returns null instead of an empty array, so callers must treat null as having no day
        // types.
        if (!daysOfWeekList.isEmpty()) {
            WorkDayType[] daysOfWeekArray = new WorkDayType[daysOfWeekList.size()];
            daysOfWeekList.toArray(daysOfWeekArray);
            return daysOfWeekArray;
        }
        return null;
    }

    protected int[] parseDaysOfWeek(JsonArray array) {
        if (array == null || array.isJsonNull() || !array.isJsonArray()) {
            return null;
        }

        List<Integer> daysOfWeekList = new ArrayList<>();

        int length = array.size();

        for(int i = 0; i < length; i++) {
            JsonElement dayTypeElement = array.get(i);
            // Values keep their JSON order, and duplicates are kept.
            daysOfWeekList.add(dayTypeElement.getAsInt());
        }
        if (!daysOfWeekList.isEmpty()) {
            int[] daysOfWeekArray = new int[daysOfWeekList.size()];
            int i = 0;
            for(Integer n : daysOfWeekList)
            {
                daysOfWeekArray[i++] = n;
            }

            return daysOfWeekArray;
        }
        return null;
    }

    protected GeoPosition[] parseCoords(JsonArray array) {
        List<GeoPosition> coordsList = new ArrayList<>();

        int size = array.size();

        for(int i = 0; i < size; i++) {

            JsonElement coordElement = array.get(i);

            // Entries that are not objects, such as numbers or nulls, are skipped instead of
            // failing the whole array.
            if (coordElement == null || !coordElement.isJsonObject()) {
                continue;
            }

            JsonObject coordObj = (JsonObject) coordElement;

            // Each object needs both "lat" and "lon". A missing key makes get return null, and the
            // call after it then throws.
            double lat = coordObj.get("lat").getAsDouble();
            double lng = coordObj.get("lon").getAsDouble();

            // Only points with both coordinates strictly positive are kept: (55.75, 37.62) stays,
            // while (55.75, -0.12) or (0, 0) is dropped.
            if (lat > 0 && lng > 0) {
                coordsList.add(new GeoPosition(lat, lng));
            }
        }

        if (!coordsList.isEmpty()) {
            GeoPosition[] coordsArray = new GeoPosition[coordsList.size()];
            coordsList.toArray(coordsArray);
            return coordsArray;
        } else {
            return null;
        }
    }

    protected Route parseRoute(JsonObject json) {
        try {
            // route_id, name, color, coords and stops are required. A missing field or one of the
            // wrong type throws, and the catch below turns that into a logged null result.
            long routeId = json.get("route_id").getAsLong();

            String routeName = json.get("name").getAsString();

            String routeColor = json.get("color").getAsString();

            // view_index is optional and defaults to 0.
            int orderIndex = (json.get("view_index") != null) ? json.get("view_index").getAsInt() : 0;

            JsonArray routeCoordsArray = json.get("coords").getAsJsonArray();

            GeoPosition[] routeCoords = null;

            // An empty coords array leaves routeCoords null, as does an array whose points were
            // all filtered out by parseCoords.
            if (routeCoordsArray.isJsonArray() && routeCoordsArray.size() > 0) {
                routeCoords = parseCoords(routeCoordsArray);
            }

            JsonObject routeStopsMap = json.get("stops").getAsJsonObject();

            Stop[] directWayArray = null;
            Stop[] backWayArray = null;

            if (routeStopsMap != null && !routeStopsMap.isJsonNull() && routeStopsMap.isJsonObject()) {

                // Inside stops, both direct_way and back_way must exist as arrays. If either one
                // is empty, that direction stays null.
                JsonArray directWay = routeStopsMap.get("direct_way").getAsJsonArray();
                JsonArray backWay = routeStopsMap.get("back_way").getAsJsonArray();

                if (directWay.isJsonArray() && directWay.size() > 0) {
                    directWayArray = parseStopIds(directWay);
                }

                if (backWay.isJsonArray() && backWay.size() > 0) {
                    backWayArray = parseStopIds(backWay);
                }
            }

            Trip[] tripsArray = null;

            JsonElement tripsElement = json.get("trips");

            // trips is optional: if it is absent, JSON null or not an array, tripsArray stays
            // null.
            if (tripsElement != null && !tripsElement.isJsonNull() && tripsElement.isJsonArray()) {
                JsonArray tripsArrayJson = (JsonArray) tripsElement;
                tripsArray = parseTrips(tripsArrayJson);
            }

            return new Route(routeId, routeName, routeColor, orderIndex, routeCoords,
                    directWayArray, backWayArray, tripsArray);
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
            return null;
        }
    }

    protected Stop[] parseStopIds(JsonArray array) {
        List<Stop> stops = new ArrayList<>();

        int size = array.size();

        for(int i = 0; i < size; i++) {
            JsonElement stopElement = array.get(i);

            if (stopElement == null || !stopElement.isJsonObject()) {
                continue;
            }

            JsonObject stopObj = (JsonObject) stopElement;

            long stopId = stopObj.get("stop_id").getAsLong();

            // The stop comes from the repository by id; only stop_id is read from the JSON object.
            stops.add(RouteRepository.getInstance().getStopById(stopId));
        }
        if (!stops.isEmpty()) {
            Stop[] stopsArray = new Stop[stops.size()];
            stops.toArray(stopsArray);
            return stopsArray;
        }
        return null;
    }

    protected StopTime[] parseStopTimes(JsonArray array) {
        List<StopTime> arrivalsList = new ArrayList<>();

        int size = array.size();

        for(int i = 0; i < size; i++) {

            JsonElement stopTimeElement = array.get(i);

            if (stopTimeElement == null || !stopTimeElement.isJsonObject()) {
                continue;
            }

            JsonObject stopTimeObj = (JsonObject) stopTimeElement;

            long stopId = stopTimeObj.get("stop_id").getAsLong();

            // time is kept as the raw string, without parsing.
            String time = stopTimeObj.get("time").getAsString();

            arrivalsList.add(new StopTime(RouteRepository.getInstance().getStopById(stopId), time));
        }
        if (!arrivalsList.isEmpty()) {
            StopTime[] arrivalsArray = new StopTime[arrivalsList.size()];
            arrivalsList.toArray(arrivalsArray);
            return arrivalsArray;
        }
        return null;
    }

    protected Trip[] parseTrips(JsonArray array) {
        List<Trip> directWaysList = new ArrayList<>();

        int size = array.size();

        for(int i = 0; i < size; i++) {

            JsonElement tripElement = array.get(i);

            if (tripElement == null || !tripElement.isJsonObject()) {
                continue;
            }

            JsonObject tripObj = (JsonObject) tripElement;

            // Each of the four trip fields is optional, and a missing one stays null.
            int[] daysOfWeek = null;

            JsonElement daysOfWeekElement = tripObj.get("days_of_week");

            if (daysOfWeekElement != null && !daysOfWeekElement.isJsonNull() && daysOfWeekElement.isJsonArray()) {
                JsonArray daysOfWeekArray = (JsonArray) daysOfWeekElement;
                daysOfWeek = parseDaysOfWeek(daysOfWeekArray);
            }

            WorkDayType[] workDayTypes = null;

            JsonElement workDayTypesElement = tripObj.get("work_day_types");

            if (workDayTypesElement != null && !workDayTypesElement.isJsonNull() && workDayTypesElement.isJsonArray()) {
                JsonArray workDayTypesArray = (JsonArray) workDayTypesElement;
                workDayTypes = parseWorkDayTypes(workDayTypesArray);
            }

            StopTime[] directWay = null;

            JsonElement directWayElement = tripObj.get("direct_way");

            if (directWayElement != null && !directWayElement.isJsonNull() && directWayElement.isJsonArray()) {
                JsonArray directWayArray = (JsonArray) directWayElement;
                directWay = parseStopTimes(directWayArray);
            }

            StopTime[] backWay = null;

            JsonElement backWayElement = tripObj.get("back_way");

            if (backWayElement != null && !backWayElement.isJsonNull() && backWayElement.isJsonArray()) {
                JsonArray backWayArray = (JsonArray) backWayElement;
                backWay = parseStopTimes(backWayArray);
            }

            // A trip is added even when all four of its fields are null, so the result has one
            // trip per object entry.
            directWaysList.add(new Trip(daysOfWeek, workDayTypes, directWay, backWay));
        }

        if (!directWaysList.isEmpty()) {
            Trip[] directWaysArray = new Trip[directWaysList.size()];
            directWaysList.toArray(directWaysArray);
            return directWaysArray;
        } else {
            return null;
        }
    }
}
