/*
 * A plain mutable holder for one order bundle, filled through its setters and read through its
 * getters with no checks and no copying. setAddresses and setRequirements keep the caller's list
 * itself, so later changes to that list show up here. getAddress and getAddressItem give the same
 * result as getFirstAddress, and getTimeZone returns the same track object as getTrack.
 */
package freight;

import java.util.List;

import app.address2.AddressItem;
import app.timezone.DriverTrack;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;

/**
 * A special-transport order bundle as it comes from the bundle list (order_bundle item): its work
 * type, times, addresses and requirements, and the time zone of its first address once resolved.
 */
public class FreightOrder {
    private long id;
    private WorkType workType;
    private String startTime;
    private String finishTime;
    /**
     * A plain int, which stays 0 until setDuration is called.
     */
    private int duration;
    private String comment;
    private List<AddressItem> addresses;
    private List<Requirement> requirements;
    /**
     * Backs both getTrack and getTimeZone, so setTrack also changes what getTimeZone returns.
     */
    private DriverTrack track;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public WorkType getWorkType() {
        return workType;
    }

    public void setWorkType(WorkType workType) {
        this.workType = workType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<AddressItem> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressItem> addresses) {
        this.addresses = addresses;
    }

    /** The first address of the bundle, or null when it has none. */
    public AddressItem getFirstAddress() {
        // For example, with no list set or with an empty list this returns null, and with two
        // addresses it returns the one at index 0.
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    public AddressItem getAddress() {
        return getFirstAddress();
    }

    public AddressItem getAddressItem() {
        return getFirstAddress();
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public DriverTrack getTrack() {
        return track;
    }

    public void setTrack(DriverTrack track) {
        this.track = track;
    }

    public DriverTrack getTimeZone() {
        return track;
    }
}
