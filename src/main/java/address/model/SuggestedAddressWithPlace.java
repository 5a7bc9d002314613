/*
 * Suggestion that carries a place id. Its title prefers the poi, then "street, house", then the
 * street. When a poi and a street are both present, the subtitle spells out the street part before
 * the city.
 */
package address.model;

import address.search.SearchFacade;

public class SuggestedAddressWithPlace extends SuggestedAddress {

    public SuggestedAddressWithPlace(String street, String house, String city, String poi,
                                     LocationPoint location, AddressType addressType,
                                     SearchFacade.SearchProvider matchType, String placeId) {
        super(street, house, city, poi, location, addressType, matchType, placeId);
    }

    @Override
    public String getTitle() {
        if ((poi != null) && !poi.isEmpty()) {
            return poi;
        } else if ((house != null) && !house.isEmpty()) {
            return street + ", " + house;
        } else {
            return street;
        }
    }

    @Override
    public String getSubtitle() {
        // With a poi and a street, gives "street, house, city", or "street, city" when the house
        // is empty, for example "Lenina, 5, Kazan"; without either, it gives just the city.
        if ((poi != null) && !poi.isEmpty() && (street != null) && !street.isEmpty()) {
            if ((house != null) && !house.isEmpty()) {
                return street + ", " + house + ", " + city;
            } else {
                return street + ", " + city;
            }
        } else {
            return city;
        }
    }
}
