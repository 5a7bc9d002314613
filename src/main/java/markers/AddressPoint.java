package markers;

import app.address2.AddressBeforeCreating;

/**
 * An address shown on the map with its role: 0 departure, 1 arrival, 2 stop, 3 and 4 arrival in
 * the order history list and detail.
 */
public class AddressPoint {

    public final AddressBeforeCreating address;
    public final int type;

    public AddressPoint(AddressBeforeCreating address, int type) {
        this.address = address;
        this.type = type;
    }
}
