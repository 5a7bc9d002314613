/*
 * Validates a road-event selection against the type list in StateRepository and converts it into a
 * Gson JsonObject for the request. It also filters road events down to those active at the
 * offset-adjusted current time.
 */
package velvadex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.repository.StateRepository;
import app.rx.schedulers.DebugLogger;
import app.time.TimeManager;
import app.util.DateUtils2;

import velvadex.RoadEvent;
import velvadex.RoadEventSelection;
import velvadex.RoadEventType;

public class RoadEventMapper {

    /**
     * Checks run in order: null selection, empty type list, unknown type id, then missing
     * coordinates, each failing with IllegalArgumentException. Only then is the selection
     * serialized and parsed back into a JsonObject; a parse failure is logged and rethrown as
     * IllegalStateException.
     */
    static JsonObject toJsonObject(RoadEventSelection selection) throws JsonParseException, IllegalArgumentException {
        if (selection == null) {
            throw new IllegalArgumentException("object for creating road event is null");
        }

        List<RoadEventType> eventTypes = StateRepository.getInstance().getItems();
        if (eventTypes == null || eventTypes.isEmpty()) {
            throw new IllegalArgumentException("event types list error");
        }

        // Reassigned on every non-null type, and the loop stops on a match, so it ends true only
        // if some id equals the selection's. For example, with ids 1, 2, 3 and type 2, the loop
        // stops at 2.
        boolean correctTypeIdx = false;
        for (RoadEventType roadEventType : eventTypes) {
            if (roadEventType == null) {
                continue;
            }

            correctTypeIdx = roadEventType.getId() == selection.getTypeId();
            if (correctTypeIdx) {
                break;
            }
        }

        if (!correctTypeIdx) {
            throw new IllegalArgumentException("event types list error");
        }

        if (!selection.hasCoordinates()) {
            throw new IllegalArgumentException("event coordinates not exists");
        }

        String json = new Gson().toJson(selection);

        try {
            return (JsonObject) JsonParser.parseString(json);
        } catch (JsonParseException e) {
            DebugLogger.getInstance().logException(e);
            throw new IllegalStateException("road event param error");
        }
    }

    public static List<RoadEvent> filterActiveEvents(List<RoadEvent> eventList) {
        List<RoadEvent> activeEvents = new ArrayList<>();

        // A null list throws NullPointerException; null events are skipped.
        for (RoadEvent roadEvent : eventList) {
            if (roadEvent == null) {
                continue;
            }

            // Computed per event with the hours offset from TimeManager, so one call may compare
            // events against slightly different times.
            Date currentTime = TimeManager.getInstance().applyHoursOffset(new Date());
            boolean activeEvent = DateUtils2.isInRange(currentTime, roadEvent.getStartTime(), roadEvent.getEndTime());
            if (activeEvent) {
                activeEvents.add(roadEvent);
            }
        }

        return activeEvents;
    }
}
