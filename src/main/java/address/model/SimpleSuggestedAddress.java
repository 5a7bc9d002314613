/*
 * Suggested address with no place id whose title depends on the address type and whose subtitle is
 * always the city.
 */
package address.model;

import android.text.TextUtils;

import address.search.SearchFacade;

public class SimpleSuggestedAddress extends SuggestedAddress {

    public SimpleSuggestedAddress(String street, String house, String city, String poi,
                                  LocationPoint location, AddressType addressType,
                                  SearchFacade.SearchProvider matchType) {
        super(street, house, city, poi, location, addressType, matchType, null);
    }

    @Override
    public String getTitle() {
        // POINT gives the poi, HOUSE gives "street, house" or just the street when the house is
        // empty, STREET gives the street as is, and UNKNOWN gives "". A HOUSE with an empty street
        // yields "" even when the house is set. For example, street "Lenina" with house "5" yields
        // "Lenina, 5".
        switch (addressType) {
            case POINT:
                return this.poi;

            case HOUSE:
                if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(house)) {
                    return street + ", " + house;
                } else if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(house)) {
                    return street;
                } else {
                    return "";
                }

            case STREET:
                return street;

            case UNKNOWN:
            default:
                return "";
        }
    }

    @Override
    public String getSubtitle() {
        return city;
    }
}
