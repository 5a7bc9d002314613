package velvadex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.repository.StateRepository;
import order_map.GeoPosition;
import velvadex.models.RoadEventDto;

/**
 * A road event reported on the map: where it is, its type and the time it is shown.
 */
public class RoadEvent {

    private final long id;
    private final long typeId;
    private final GeoPosition position;
    private final String comment;
    private final Date startTime;
    private final Date endTime;

    public RoadEvent(RoadEventDto dto) {
        id = dto.getId();
        typeId = dto.getTypeId();
        position = new GeoPosition(dto.getLat(), dto.getLon());
        comment = dto.getComment();
        startTime = parseTime(dto.getStartTime());
        endTime = parseTime(dto.getEndTime());
    }

    private static Date parseTime(String time) {
        if (time == null || time.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    /** The event's type among the loaded types, null when it is not known. */
    public RoadEventType getType() {
        return StateRepository.getInstance().findItemById(typeId);
    }

    public GeoPosition getPosition() {
        return position;
    }

    public String getComment() {
        return comment;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /** Time left until the event ends, -1 when it has no end. */
    public long getTimeoutMillis() {
        return endTime != null ? Math.max(0, endTime.getTime() - System.currentTimeMillis()) : -1;
    }
}
