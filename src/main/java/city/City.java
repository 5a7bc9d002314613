/*
 * Holds one city's data for the group's city lists. The id alone decides equality and hashing, so
 * two instances with the same id count as the same city in sets and lookups. The centre is kept as
 * a Coordinates object, and the latitude, longitude and radius getters fall back to zero when it
 * is absent. SortComparator orders the list by positionInList, the same number that marks the
 * default city.
 */
package city;

import java.util.Comparator;

import company.Company;
import geo.Polygon2;

/**
 * A city of a taxi company (group answer "cities", read by group.CityDeserializer): its centre
 * and radius, the service area, its place in the list and whether the user selected it.
 */
public class City {
    private int id;
    private String name;
    private boolean visible;
    private boolean selected;
    private int positionInList;
    private Coordinates center;
    private Polygon2 ranges;
    /**
     * Transient, so default Java and Gson serialization leave it out; the owning company fills it
     * in instead.
     */
    private transient Company company;

    /**
     * A point on the map.
     */
    public static class Center {
        private final double latitude;
        private final double longitude;

        public Center(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /**
         * A point at exactly 0.0, 0.0 counts as having no coordinates, so zeros left by a missing
         * value are not taken as a real point.
         */
        public boolean hasCoordinates() {
            return latitude != 0.0 || longitude != 0.0;
        }

        /**
         * Also needs latitude within ±90 and longitude within ±180 degrees. For example, 55.7,
         * 37.6 passes, while 95.0, 37.6 fails.
         */
        public boolean isValid() {
            return hasCoordinates() && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
        }
    }

    /**
     * The city centre and the radius of the city in metres.
     */
    public static class Coordinates extends Center {
        private final int radius;

        public Coordinates(double latitude, double longitude, int radius) {
            super(latitude, longitude);
            this.radius = radius;
        }

        public int getRadius() {
            return radius;
        }

        /**
         * These give latitude, longitude and radius under generic names, with the radius widened
         * to double.
         */
        public double getPrimaryValue() {
            return getLatitude();
        }

        public double getSecondaryValue() {
            return getLongitude();
        }

        public double getTertiaryValue() {
            return radius;
        }
    }

    /**
     * The order of the city list: position in the list, then name.
     */
    public static class SortComparator implements Comparator<City> {
        @Override
        public int compare(City first, City second) {
            // Lower positionInList comes first. When positions tie and both names are present, the
            // names decide, ignoring case: at position 1, "Moscow" comes before "omsk". A null
            // name leaves the tie at 0.
            int byPosition = Integer.compare(first.positionInList, second.positionInList);
            if (byPosition != 0 || first.name == null || second.name == null) {
                return byPosition;
            }
            return first.name.compareToIgnoreCase(second.name);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Reads the same flag as isVisible.
     */
    public boolean isEnabled() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getPositionInList() {
        return positionInList;
    }

    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }

    public int getPriority() {
        return positionInList;
    }

    // The first city of the list is the company's default one.
    public boolean isDefault() {
        // isPrimary and isPreferred both return this same test.
        return positionInList == 0;
    }

    public boolean isPrimary() {
        return isDefault();
    }

    public boolean isPreferred() {
        return isDefault();
    }

    public Coordinates getCoordinates() {
        return center;
    }

    public Coordinates getCenter() {
        return center;
    }

    public Coordinates getGeo() {
        return center;
    }

    public Coordinates getMapCenter() {
        return center;
    }

    public void setCenter(Coordinates center) {
        this.center = center;
    }

    /**
     * Without a centre, the latitude, longitude and radius getters give 0 rather than failing.
     */
    public double getLatitude() {
        return center != null ? center.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return center != null ? center.getLongitude() : 0.0;
    }

    public double getPosition() {
        return getLongitude();
    }

    public int getRadius() {
        return center != null ? center.getRadius() : 0;
    }

    public Polygon2 getRanges() {
        return ranges;
    }

    public void setRanges(Polygon2 ranges) {
        this.ranges = ranges;
    }

    // The company whose city list holds this city (set by Company.getCities).
    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    /**
     * Only the ids are compared, so names, centres and flags may differ. A null other gives false.
     */
    public boolean matches(City other) {
        return other != null && other.id == id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof City && matches((City) other);
    }

    /**
     * Hashing by id alone keeps hashCode consistent with equals, which also looks only at the id.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
