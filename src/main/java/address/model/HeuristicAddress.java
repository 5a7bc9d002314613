/*
 * Holds an address split into city, street, house and part strings, all starting empty rather than
 * null, with setters to fill them and a helper that strips the stored city name from free text.
 * Two instances are equal when all four parts match ignoring case.
 */
package address.model;

import java.util.StringTokenizer;

public class HeuristicAddress {
    public String getCity() {
        return city;
    }

    public String getHouse() {
        return house;
    }

    public String getPart() {
        return part;
    }

    /**
     * Drops each space-separated word that equals the city ignoring case and rejoins the rest with
     * single spaces, so for city "Kazan" the text "Kazan Lenina 5" becomes "Lenina 5". The
     * contains check runs first, so text without the city comes back untouched, spacing included.
     * A multi-word city passes that check but matches no single word, so in that case only runs of
     * spaces collapse.
     */
    public String removeCityName(String addr) {
        if (addr != null && city != null && addr.toLowerCase().contains(city.toLowerCase())) {
            StringBuilder resBuilder = new StringBuilder();
            StringTokenizer st = new StringTokenizer(addr, " ", false);
            while (st.hasMoreElements()) {
                String word = st.nextToken().trim();
                if (!word.equalsIgnoreCase(city)) {
                    resBuilder.append(word).append(" ");
                }
            }
            addr = resBuilder.toString().trim();
        }
        return addr;
    }

    public String getStreet() {
        return street;
    }

    /**
     * Treats null the same as empty, since setHouse can store null.
     */
    public boolean isHouseEmpty() {
        return house == null || house.isEmpty();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setPart(String part) {
        this.part = part;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        if (obj instanceof HeuristicAddress) {
            HeuristicAddress other = (HeuristicAddress) obj;
            return this.city.equalsIgnoreCase(other.city) && this.street.equalsIgnoreCase(other.street) &&
                    this.house.equalsIgnoreCase(other.house) && this.part.equalsIgnoreCase(other.part);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "HeuristicAddress{" +
                "city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", house='" + house + '\'' +
                ", part='" + part + '\'' +
                '}';
    }

    /**
     * Fields start as empty strings, so getters return "" until a setter replaces them, possibly
     * with null.
     */
    private String city = "";
    private String street = "";
    private String house = "";
    private String part = "";
}
