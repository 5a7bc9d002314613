/*
 * Models one address suggestion for display and selection. It is built from a DisplayingAddress,
 * from parsed street/house/city/poi parts with a location, type and search provider, or from a
 * bare title. Subclasses override getTitle and getSubtitle to compose text from the protected
 * parts, while this class returns the stored title and subtitle. A missing location leaves both
 * coordinates at zero, and hasLocation treats 0,0 as no location. equals compares titles plus only
 * those optional fields that both sides have set.
 */
package address.model;

import android.text.TextUtils;

import address.search.SearchFacade;

import app.util.Locatable;
import app.util.Titled;

import order_map.DisplayingAddress;

public class SuggestedAddress implements Titled, Locatable {

    /**
     * A null argument returns early and leaves every field at its default: empty title, UNKNOWN
     * types and zero coordinates. The entry counts as favorite when the source has a non-empty
     * name. The source's short title goes to entranceNumber, its full address to displayCity and
     * its precision flag to poiPresent. Street, house, city and poi stay null on this path.
     */
    public SuggestedAddress(DisplayingAddress displayingAddress) {
        if (displayingAddress == null) {
            return;
        }

        this.title = displayingAddress.getTitle();
        this.subtitle = displayingAddress.getSubtitle();
        this.longitude = displayingAddress.getLongitude();
        this.latitude = displayingAddress.getLatitude();

        this.favorite = !TextUtils.isEmpty(displayingAddress.getName());
        this.name = displayingAddress.getName();
        this.entranceNumber = displayingAddress.getShortTitle();
        this.displayCity = displayingAddress.getFullAddress();

        this.poiPresent = displayingAddress.isPrecise();
    }

    /**
     * Mirrors city into displayCity, so getFullAddress returns the city here. poiPresent is set
     * only for the POINT type with a non-empty poi. The stored title is the street, or "" when the
     * street is null.
     */
    public SuggestedAddress(String street, String house, String city, String poi,
                            LocationPoint location, AddressType addressType,
                            SearchFacade.SearchProvider matchType, String placeId) {
        this.street = street;
        this.house = house;
        this.city = city;
        this.poi = poi;

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        this.addressType = addressType;
        this.matchType = matchType;
        this.displayCity = city;

        this.poiPresent = ((poi != null) && !poi.isEmpty() && (addressType == AddressType.POINT));
        this.placeId = placeId;

        this.title = (street != null) ? street : "";
    }

    /**
     * Uses the string only as the title; all address parts stay null and the coordinates stay
     * zero.
     */
    public SuggestedAddress(String amount) {
        this.title = amount;
        this.addressType = AddressType.UNKNOWN;
        this.matchType = SearchFacade.SearchProvider.UNKNOWN;
    }

    /**
     * Placeholder with an empty title and UNKNOWN type and provider.
     */
    public static SuggestedAddress createEmpty() {
        return new SuggestedAddress("");
    }

    @Override
    public boolean hasLocation() {
        // Either coordinate being nonzero is enough, unlike LocationPoint.hasCoordinates, which
        // needs both.
        return latitude != 0 || longitude != 0;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public String getCity() {
        return city;
    }

    public String getDisplayCity() {
        return this.displayCity;
    }

    /**
     * For a POINT with a non-empty poi, returns the poi; otherwise it falls back to the street,
     * which may be null.
     */
    public String getDisplayText() {
        if (addressType == AddressType.POINT) {
            if ((poi != null) && !poi.isEmpty()) {
                return poi;
            }
        }
        return street;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SuggestedAddress)) {
            return false;
        }

        SuggestedAddress address = (SuggestedAddress) o;

        // Titles must match ignoring case. Subtitle, street, house, city, poi, name and entrance
        // number are compared only when both sides are non-null, so a null on either side counts
        // as a match. Favorite flags must be equal, while coordinates, types and ids are not
        // compared. For example, title "Lenina" with a null city equals title "lenina" with city
        // "Kazan" when their other fields agree.
        return this.title.equalsIgnoreCase(address.title) && ((this.subtitle != null && address.subtitle != null) ? this.subtitle.equalsIgnoreCase(address.subtitle) : true)
                && ((this.street != null && address.street != null) ? this.street.equalsIgnoreCase(address.street) : true)
                && ((this.house != null && address.house != null) ? this.house.equalsIgnoreCase(address.house) : true)
                && ((this.city != null && address.city != null) ? this.city.equalsIgnoreCase(address.city) : true)
                && ((this.poi != null && address.poi != null) ? this.poi.equalsIgnoreCase(address.poi) : true)
                && (this.favorite == address.favorite)
                && ((this.name != null && address.name != null) ? this.name.equalsIgnoreCase(address.name) : true)
                && ((this.entranceNumber != null && address.entranceNumber != null) ? this.entranceNumber.equalsIgnoreCase(address.entranceNumber) : true)
                ;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    @Override
    public double getLatitude() {
        return this.latitude;
    }

    @Override
    public double getLongitude() {
        return this.longitude;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public SearchFacade.SearchProvider getMatchType() {
        return this.matchType;
    }

    public String getHouse() {
        return house;
    }

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPoi() {
        return poi;
    }

    public String getStreet() {
        return street;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * The full address text: the displaying address's full form, or the city for searched ones.
     */
    public String getFullAddress() {
        return displayCity;
    }

    /**
     * A house or a point of interest pins the place down; a bare street does not.
     */
    public boolean isPrecise() {
        return poiPresent || addressType == AddressType.HOUSE;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean hasPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    public boolean isPoiPresent() {
        return this.poiPresent;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isStreetType() {
        return (addressType != null) && (addressType == AddressType.STREET);
    }

    @Override
    public String toString() {
        return "SuggestedAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", city='" + city + '\'' +
                ", name='" + name + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", poi='" + poi + '\'' +
                ", databaseId=" + databaseId +
                ", favorite=" + favorite +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", addressType=" + addressType +
                ", entranceNumber='" + entranceNumber +
                ", placeId='" + placeId + '\'' +
                '}';
    }

    public boolean isStreet() {
        return (getAddressType() != null) && getAddressType().equals(AddressType.STREET);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public enum AddressType {
        HOUSE, STREET, POINT, UNKNOWN
    }

    /**
     * Public mutable bundle of text, tags, categories and a distance; each suggestion gets its own
     * empty instance in sortInfo.
     */
    public static class AddressDetails {
        public String title;
        public String subtitle;
        public String street;
        public String house;
        public String city;
        public String[] tags;
        public String[] categories;
        public double distance;
    }

    /**
     * Starts as "" and is replaced by every constructor except the DisplayingAddress one on a null
     * argument.
     */
    private String title = "";
    private String subtitle;

    private boolean saved;
    private boolean poiPresent;
    private boolean favorite;
    private boolean selected;

    protected AddressType addressType = AddressType.UNKNOWN;

    private SearchFacade.SearchProvider matchType = SearchFacade.SearchProvider.UNKNOWN;

    protected String street = null;
    protected String house = null;
    protected String city = null;
    protected String poi = null;
    private String name;

    private String displayCity;

    /**
     * Zero on both means no location, as read by hasLocation.
     */
    private double longitude = 0;
    private double latitude = 0;

    private Integer databaseId;

    private String placeId;

    private String entranceNumber;

    public AddressDetails sortInfo = new AddressDetails();
}
