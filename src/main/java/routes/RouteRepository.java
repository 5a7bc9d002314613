/*
 * Holds the stops and day types of one service in two id-keyed maps behind a lazily created
 * singleton. Each setter replaces its whole map, skipping a null list and null entries, and clear
 * empties both maps. getStops returns a fresh copy of the values, in no fixed order since the map
 * is a HashMap. All methods synchronize on the instance, so a lookup never sees a replacement half
 * done.
 */
package routes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import transit.Stop;
import transit.WorkDayType;

/**
 * The stops and work-calendar day types of the selected service, looked up by id while route
 * JSON is parsed. Stops and day types must be stored before the route set is parsed.
 */
public class RouteRepository {

    private static RouteRepository instance;

    private final Map<Long, Stop> stops = new HashMap<>();
    private final Map<Integer, WorkDayType> dayTypes = new HashMap<>();

    public static synchronized RouteRepository getInstance() {
        if (instance == null) {
            instance = new RouteRepository();
        }
        return instance;
    }

    public synchronized void setStops(List<Stop> newStops) {
        stops.clear();
        if (newStops != null) {
            for (Stop stop : newStops) {
                if (stop != null) {
                    // When two stops share an id, the later one in the list wins.
                    stops.put(stop.getStopId(), stop);
                }
            }
        }
    }

    public synchronized List<Stop> getStops() {
        return new ArrayList<>(stops.values());
    }

    public synchronized Stop getStopById(long stopId) {
        return stops.get(stopId);
    }

    public synchronized void setWorkDayTypes(List<WorkDayType> newDayTypes) {
        dayTypes.clear();
        if (newDayTypes != null) {
            for (WorkDayType dayType : newDayTypes) {
                if (dayType != null) {
                    dayTypes.put(dayType.getWorkCalendarDayTypeId(), dayType);
                }
            }
        }
    }

    public synchronized WorkDayType getWorkDayTypeById(int dayTypeId) {
        return dayTypes.get(dayTypeId);
    }

    public synchronized void clear() {
        stops.clear();
        dayTypes.clear();
    }
}
