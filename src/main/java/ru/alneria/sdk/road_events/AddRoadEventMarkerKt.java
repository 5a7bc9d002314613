/*
 * Maps each RoadEventType to the drawable resource id of its map marker image, with a separate
 * drawable for each type. A type with no case throws NoWhenBranchMatchedException rather than
 * falling back to a default image.
 */
package ru.alneria.sdk.road_events;

import kotlin.NoWhenBranchMatchedException;
import ru.alneria.sdk.R;

public final class AddRoadEventMarkerKt {
    static final int toMarkerImage(RoadEventType $this$markerImage) {
        switch($this$markerImage) {
            case CAMERA :
                return R.drawable.dgis_ic_road_event_marker_camera;
            case ACCIDENT :
                return R.drawable.dgis_ic_road_event_marker_accident;
            case OTHER :
                return R.drawable.dgis_ic_road_event_marker_other;
            case COMMENT :
                return R.drawable.dgis_ic_road_event_marker_comment;
            case ROAD_WORKS :
                return R.drawable.dgis_ic_road_event_marker_works;
            case ROAD_RESTRICTION :
                return R.drawable.dgis_ic_road_event_marker_restriction;
            // A RoadEventType with no case here makes marker lookup throw for that type.
            default :
                throw new NoWhenBranchMatchedException();
        }
    }
}
