package offers;

import java.util.List;

import app.crew5.AssignedCrew;
import app.orders.OrderListManager;

/**
 * Finds a crew offered to the client among the shared orders.
 */
public class CrewOfferProvider {
    private static CrewOfferProvider instance;

    public static synchronized CrewOfferProvider getInstance() {
        if (instance == null) {
            instance = new CrewOfferProvider();
        }
        return instance;
    }

    public AssignedCrew getOfferById(int offerId) {
        List<AssignedCrew> offers = OrderListManager.getInstance().getSharedOrders();
        if (offers != null) {
            for (AssignedCrew offer : offers) {
                if (offer != null && offer.getCrewId() == offerId) {
                    return offer;
                }
            }
        }
        return null;
    }
}
