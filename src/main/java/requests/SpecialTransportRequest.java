package requests;

import java.util.List;

import app.address2.AddressItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

/**
 * The special transport request behind a bundle, as the map shows it: the address the transport
 * was ordered to.
 */
public class SpecialTransportRequest {

    private final OrderBundle bundle;

    private SpecialTransportRequest(OrderBundle bundle) {
        this.bundle = bundle;
    }

    /** Null when no bundle is selected. */
    public static SpecialTransportRequest of(OrderBundle bundle) {
        return bundle != null ? new SpecialTransportRequest(bundle) : null;
    }

    /** The bundle's first address, or null when it has none. */
    public AddressItem getAddress() {
        List<AddressItem> addresses = bundle.getAddresses();
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }
}
