/*
 * Sends a new road event by calling the RoadEventManager create method that matches the event type
 * and returning its Future. Only accident, road works and other events pass the lane set on;
 * camera, comment and restriction events drop it and use just the point and the comment text.
 */
package ru.alneria.sdk.road_events;

import java.util.EnumSet;

import kotlin.NoWhenBranchMatchedException;
import ru.alneria.sdk.Future;
import ru.alneria.sdk.coordinates.GeoPoint;

public final class AddRoadEventCardModelKt {
    static final Future<AddEventResult> sendEvent(RoadEventManager $this$sendEvent, RoadEventType eventType, GeoPoint geoPoint, EnumSet<Lane> lanes, String commentText) {
        switch(eventType) {
            case CAMERA :
                return $this$sendEvent.createCamera(geoPoint, commentText);
            case ACCIDENT :
                return $this$sendEvent.createAccident(geoPoint, lanes, commentText);
            case COMMENT :
                return $this$sendEvent.createComment(geoPoint, commentText);
            case ROAD_WORKS :
                return $this$sendEvent.createRoadWorks(geoPoint, lanes, commentText);
            case ROAD_RESTRICTION :
                return $this$sendEvent.createRoadRestriction(geoPoint, commentText);
            case OTHER :
                return $this$sendEvent.createOther(geoPoint, lanes, commentText);
            // Reached for a RoadEventType constant with no case above; it throws instead of
            // returning null.
            default :
                throw new NoWhenBranchMatchedException();
        }
    }
}
