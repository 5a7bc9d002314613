package app.map.markers;

import app.address2.AddressBeforeCreating;

/** Address of a route point with its type. */
public class LocatedCrewType {

    /**
     * May be null or lack a location; marker builders check hasLocation before placing it.
     */
    public AddressBeforeCreating position;

    /** Type of the point. */
    int type;

    /** Creates instance of {@link LocatedCrewType} */
    public LocatedCrewType(final AddressBeforeCreating position, final int type) {
        this.position = position;
        // Code in this file treats type 0 as draggable and type 1 as the point that can show the
        // tariff count.
        this.type = type;
    }
}
