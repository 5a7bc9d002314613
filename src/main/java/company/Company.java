/*
 * Holds one company of the group as Gson maps it from the JSON keys named on its fields. Its city
 * list is handed out through getCities, which also points each city back at this company. A city's
 * getCompany is therefore filled once the list has been read here.
 */
package company;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import city.City;

/**
 * A taxi company of the group (group answer "tm_keys"): its key for the API, titles, logo and
 * cities, and whether the user selected it.
 */
public class Company {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("title")
    private String title;

    @SerializedName("tm_key")
    private String tmKey;

    @SerializedName("city_based")
    private boolean cityBased;

    @SerializedName("logo_url")
    private String logoUrl;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("cities")
    private List<City> cities;

    @SerializedName("selected")
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getTmKey() {
        return tmKey;
    }

    public String getKey() {
        return tmKey;
    }

    public boolean isCityBased() {
        return cityBased;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<City> getCities() {
        // Runs on every call and returns the stored list itself, not a copy; the result is null
        // when the reply had no cities.
        if (cities != null) {
            for (City city : cities) {
                if (city != null) {
                    city.setCompany(this);
                }
            }
        }
        return cities;
    }

    public List<City> getAddresses() {
        return getCities();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when both the id and the tm_key match, with a null key matching only a null
        // key. Hashing by id alone stays consistent with this.
        return other instanceof Company && ((Company) other).id == id
                && (tmKey == null ? ((Company) other).tmKey == null : tmKey.equals(((Company) other).tmKey));
    }

    @Override
    public int hashCode() {
        return id;
    }
}
