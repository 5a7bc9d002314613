/*
 * Applies the app's selection rules to group data: which company counts as selected and which
 * companies serve a given city. Only visible cities count when matching a city to a company.
 */
package group;

import java.util.List;

import city.City;
import company.Company;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public class GroupParser {
    
    /**
     * Keeps non-null visible cities in their original order; a null or empty list is returned
     * unchanged.
     */
    private static List<City> filterActiveCities(List<City> cities) {
        if (cities != null && !cities.isEmpty()) {
            List<City> result = new java.util.ArrayList();
            for (City city : cities) {
                if (city != null && city.isVisible()) {
                    result.add(city);
                }
            }
            return result;
        }
        return cities;
    }
    
    /**
     * Changes the input: companies after the first selected one are set unselected. For flags
     * false, true, true the second company is returned and the third is cleared. With none
     * selected the first list element is returned, even if null.
     */
    public static Company findSelectedProgram(VtmGroupInfo groupInfo) {
        Company selected = null;
        if (groupInfo != null && groupInfo.getTmKeys() != null) {
            // only the first selected company stays selected
            boolean found = false;
            for (Company company : groupInfo.getTmKeys()) {
                if (found) {
                    if (company != null) {
                        company.setSelected(false);
                    }
                } else if (company != null && company.isSelected()) {
                    found = true;
                    selected = company;
                }
            }
        }
        if (selected == null && groupInfo != null && groupInfo.getTmKeys() != null && !groupInfo.getTmKeys().isEmpty()) {
            selected = groupInfo.getTmKeys().get(0);
        }
        return selected;
    }
    
    public static List<Company> findProgramsForCity(City city, List<Company> companies) {
        List<Company> result = new java.util.ArrayList();
        if (city != null && companies != null && !companies.isEmpty()) {
            for (Company company : companies) {
                if (company != null) {
                    List<City> cities = filterActiveCities(company.getCities());
                    // Matching relies on City.equals, and the result keeps the companies' original
                    // order.
                    if (cities != null && cities.contains(city)) {
                        result.add(company);
                    }
                }
            }
        }
        return result;
    }
}
