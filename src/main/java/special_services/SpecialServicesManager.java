package special_services;

import app.crew.CrewManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A special service is a partner or delivery crew type; while one is selected the main screen
 * shows its info panel.
 */
public class SpecialServicesManager {
    private static SpecialServicesManager instance;

    public static synchronized SpecialServicesManager getInstance() {
        if (instance == null) {
            instance = new SpecialServicesManager();
        }
        return instance;
    }

    public boolean isSpecialServiceSelected() {
        CrewType type = CrewManager.getInstance().getCurrentCrewType();
        return type != null && type.isPartnerOrDelivery();
    }

    public int getInfoPanelHeight() {
        return TaxophoneApplication.instance().getResources().getDimensionPixelSize(R.dimen.special_info_panel_height);
    }
}
