/*
 * Plain mutable holder for a street, house and city, all null until set.
 */
package address.model;

public class StructuredAddress {
    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    private String street;
    private String house;
    private String city;
}
