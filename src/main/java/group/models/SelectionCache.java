package group.models;

/**
 * The city name and company key last written to the preferences, so an unchanged value is not
 * written again.
 */
public class SelectionCache {
    private String city;
    private String programKey;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProgramKey() {
        return programKey;
    }

    public void setProgramKey(String programKey) {
        this.programKey = programKey;
    }
}
