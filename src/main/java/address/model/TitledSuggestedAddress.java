/*
 * Suggestion whose title and subtitle are given outright rather than built from parts, while still
 * passing the parts to the base class.
 */
package address.model;

import android.text.TextUtils;

import address.search.SearchFacade;

public class TitledSuggestedAddress extends SuggestedAddress {

    public TitledSuggestedAddress(String street, String house, String city, String poi,
                                  String title, String subtitle, LocationPoint location,
                                  AddressType addressType, SearchFacade.SearchProvider matchType) {
        super(street, house, city, poi, location, addressType, matchType, null);
        this.title2 = title;
        this.subtitle2 = subtitle;
    }

    //region override
    @Override
    public String getTitle() {
        return title2;
    }

    @Override
    public String getSubtitle() {
        // HOUSE and STREET types, or an empty given subtitle, show the city when it is non-empty,
        // and otherwise the given subtitle or "". Other types with a subtitle show it as given.
        // For example, a HOUSE with city "Kazan" and subtitle "Center" shows "Kazan".
        if ((addressType == AddressType.HOUSE) || (addressType == AddressType.STREET) ||
                TextUtils.isEmpty(subtitle2)) {
            return TextUtils.isEmpty(city) ? (TextUtils.isEmpty(subtitle2) ? "" : subtitle2) : city;
        }

        return subtitle2;
    }
    //endregion

    //region private
    private final String subtitle2;
    private final String title2;
    //endregion
}
