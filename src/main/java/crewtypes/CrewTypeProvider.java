package crewtypes;

import app.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * What the map needs to know about the crew type the client has selected: the type itself, the
 * map modes it puts the main screen in, and whether the camera still has to be fitted to it.
 */
public class CrewTypeProvider {

    private static CrewTypeProvider instance;

    // Id of the crew type the camera was last fitted to; null until the first fit.
    private Integer zoomedTypeId;
    private boolean zoomRequired = true;

    public static synchronized CrewTypeProvider getInstance() {
        if (instance == null) {
            instance = new CrewTypeProvider();
        }
        return instance;
    }

    public CrewType getSelectedCrewType() {
        return CrewManager.getInstance().getCurrentCrewType();
    }

    public CrewType getCrewType(int crewGroupId) {
        return CrewManager.getInstance().getCrewTypeById(crewGroupId);
    }

    /** The camera is fitted again once another crew type has been selected. */
    public synchronized boolean isZoomRequired() {
        return zoomRequired || zoomedTypeId == null || zoomedTypeId != selectedTypeId();
    }

    public synchronized void setZoomRequired(boolean zoomRequired) {
        this.zoomRequired = zoomRequired;
        if (!zoomRequired) {
            zoomedTypeId = selectedTypeId();
        }
    }

    /** Bus routes: the map shows the buses; order addresses only while a route is being picked. */
    public boolean isCrewsOnlyMode() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isBuses();
    }

    /** A hidden group: nothing of an order is placed on the map for it. */
    public boolean isHiddenAddressesMode() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isHide();
    }

    /** Partner types are ordered on the partner's side, so the map takes no addresses for them. */
    public boolean isTechMode() {
        CrewType type = getSelectedCrewType();
        return type != null && type.isPartner();
    }

    private int selectedTypeId() {
        CrewType type = getSelectedCrewType();
        return type != null && type.getTypeId() != null ? type.getTypeId() : -1;
    }
}
