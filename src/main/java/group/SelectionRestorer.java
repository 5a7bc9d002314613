/*
 * Restores the stored selection onto freshly loaded group data: the company whose key matches the
 * saved program key is marked selected and, inside it, the city whose name matches the saved city.
 * Only the first matching company is handled; the method returns right after it.
 */
package group;

import prefs.PrefsStore;

import city.City;
import company.Company;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class SelectionRestorer {

    public static void restoreSelection(VtmGroupInfo groupInfo) {
        if (groupInfo == null || groupInfo.getTmKeys() == null) {
            return;
        }
        String programKey = PrefsStore.getString("LastProgramKey");
        for (Company company : groupInfo.getTmKeys()) {
            // Companies with a null key never match; a null saved key matches nothing either.
            if (company.getKey() != null && company.getKey().equals(programKey)) {
                company.setSelected(true);
                if (company.getCities() != null) {
                    String cityName = PrefsStore.getString("selectedCity");
                    for (City city : company.getCities()) {
                        // Only the first city with the saved name is marked, and the method
                        // returns whether or not any city matched.
                        if (city.getName() != null && city.getName().equals(cityName)) {
                            city.setSelected(true);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }
}
