/*
 * Suggestion variant that adds a district, a description, optional transport lines and its own
 * type enum, and builds its title and subtitle from the address parts on first request. getTitle
 * and getSubtitle cache the built text and rebuild it only while the cached value is null or
 * empty. As a result, setTransport affects the subtitle only if it is called before a non-empty
 * subtitle has been built. equals here requires the same class, the same type and coordinates, and
 * non-null equal district, city, street and house.
 */
package address.model;

import android.text.TextUtils;

import address.search.SearchFacade;
import address.search.SearchSettings;

import java.util.List;

public class SuggestedAddressAllaLin extends SuggestedAddress {

    //region private
    private final String district;
    /**
     * Passed to buildSubtitle as its boolean flag; when true, the subtitle is the city, with the
     * district changes described there.
     */
    private final boolean shouldNotAddPoiToDetailText;
    private final String description;
    private List<String> transport;
    private final AllaLinAddressType allaLinAddressType;
    private String combinedTitle;
    private String combinedSubTitle;
    //endregion

    //region constructor
    public SuggestedAddressAllaLin(String street, String house, String city, String poi, String district,
                                     String description, boolean shouldNotAddPoiToDetailText, LocationPoint location,
                                     AddressType addressType, SearchFacade.SearchProvider matchType, AllaLinAddressType allaLinAddressType) {
        super(street, house, city, poi, location, addressType, matchType, null);
        this.district = district;
        this.description = description;
        this.shouldNotAddPoiToDetailText = shouldNotAddPoiToDetailText;
        this.allaLinAddressType = allaLinAddressType;
    }
    //endregion

    //region private
    private String buildTitle(String street, String house, String poi, String description) {
        // With a poi, the title is the poi alone unless street, house and description are all
        // non-empty and the type is not COMPANY, in which case it is "poi, street house", for
        // example "Mall, Lenina 5". Without a poi, the title is the street alone when the
        // description is empty and the house is null, or when a description is set and the house
        // is empty. Otherwise it is "street, house", so an empty non-null house with no
        // description gives "Lenina, ".
        String title;

        if (!TextUtils.isEmpty(poi)) {
            if (TextUtils.isEmpty(street) || TextUtils.isEmpty(house) || TextUtils.isEmpty(description)) {
                if (!TextUtils.isEmpty(description)) {
                    title = poi;
                } else {
                    title = poi;
                }
            } else if (allaLinAddressType == AllaLinAddressType.COMPANY) {
                title = poi;
            } else {
                title = String.format("%1$s, %2$s %3$s", poi, street, house);
            }
        } else if ((TextUtils.isEmpty(description) && (house == null))) {
            title = street;
        } else {
            if (TextUtils.isEmpty(description)) {
                title = String.format("%1$s, %2$s", street, house);
            } else {
                if (TextUtils.isEmpty(house)) {
                    title = street;
                } else {
                    title = String.format("%1$s, %2$s", street, house);
                }
            }
        }
        return title;
    }


    /**
     * The boolean parameter shares the field name and receives shouldNotAddPoiToDetailText. When
     * city and poi are both set, differ ignoring case and the flag is false, the subtitle is
     * "city, street, house", "city, street", the transport list joined by ", " or the city; in
     * every other case it is the city. The transport case returns at once and skips the district
     * steps. A district replaces a null city, and when the region setting is on, a non-empty
     * district is appended, for example "Kazan, Vakhitovsky".
     */
    private String buildSubtitle(String street, String house, String poi, String city,
                                 String district, boolean allaLinAddressType) {
        String subtitle;

        if (city != null && poi != null && !city.equalsIgnoreCase(poi) && !allaLinAddressType) {
            if (!TextUtils.isEmpty(street)) {
                if (!TextUtils.isEmpty(house)) {
                    subtitle = String.format("%1$s, %2$s, %3$s", city, street, house);
                } else {
                    subtitle = String.format("%1$s, %2$s", city, street);
                }
            } else {
                if (transport != null && !transport.isEmpty()) {
                    return TextUtils.join(", ", transport);
                } else {
                    subtitle = city;
                }
            }
        } else {
            subtitle = city;
        }

        if (district != null && city == null) {
            subtitle = district;
        }

        if (SearchSettings.isTwogisShowRegion() && !TextUtils.isEmpty(district)) {
            subtitle = String.format("%1$s, %2$s", subtitle, district);
        }

        return subtitle;
    }
    //endregion

    //region public
    public AllaLinAddressType getAllaLinAddressType() {
        return allaLinAddressType;
    }

    public void setTransport(List<String> transport) {
        this.transport = transport;
    }
    //endregion

    //region override
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SuggestedAddressAllaLin that = (SuggestedAddressAllaLin) o;

        // A null district, city, street or house on either side makes two distinct instances
        // unequal, even when the two hold the same values. Only poi may be null on both sides.
        // Coordinates are compared with exact double equality.
        return getAddressType() == that.getAddressType()
                && district != null && that.district != null && district.equals(that.district)
                && city != null && that.city != null && city.equals(that.city)
                && street != null && that.street != null && street.equals(that.street)
                && house != null && that.house != null && house.equals(that.house)
                && ((poi != null && that.poi != null && poi.equals(that.poi)) || (poi == null && that.poi == null))
                && getLatitude() == that.getLatitude() && getLongitude() == that.getLongitude();
    }
    //endregion

    //region public
    @Override
    public String getTitle() {
        // Caches the built title; an empty result is rebuilt on every call.
        if (combinedTitle == null || combinedTitle.equals("")) {
            combinedTitle = buildTitle(street, house, poi, description);
            return combinedTitle;
        }
        return combinedTitle;
    }

    @Override
    public String getSubtitle() {
        // Caches the built subtitle the same way, so changes to transport after the first
        // non-empty build are not seen.
        if (combinedSubTitle == null || combinedSubTitle.equals("")) {
            combinedSubTitle = buildSubtitle(street, house, poi, city, district, shouldNotAddPoiToDetailText);
            return combinedSubTitle;
        }
        return combinedSubTitle;
    }
    //endregion

    //region override
    @Override
    public String toString() {
        return "SuggestedAddressAllaLin{" +
                "street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", city='" + city + '\'' +
                ", poi='" + poi + '\'' +
                ", addressType=" + addressType +
                ", sortInfo=" + sortInfo +
                ", district='" + district + '\'' +
                ", shouldNotAddPoiToDetailText=" + shouldNotAddPoiToDetailText +
                ", description='" + description + '\'' +
                ", transport=" + transport +
                ", allaLinAddressType=" + allaLinAddressType +
                ", combinedTitle='" + combinedTitle + '\'' +
                ", combinedSubTitle='" + combinedSubTitle + '\'' +
                '}';
    }
    //endregion

    //region Enum
    public enum AllaLinAddressType {
        ORDINAL, COMPANY, STATION, UNKNOWN
    }
    //endregion
}
