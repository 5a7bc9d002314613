/*
 * Contact details that Gson fills from JSON keys such as "descr" and "icons_path", read through
 * getters; only the icon getter derives a value.
 */
package contacts;

import com.google.gson.annotations.SerializedName;

public class ContactInfo {

    @SerializedName("tariffs")
    private String tariffs;

    @SerializedName("phone")
    private String phone;

    @SerializedName("url")
    private String url;

    @SerializedName("email")
    private String email;

    @SerializedName("descr")
    private String description;

    @SerializedName("icons_path")
    private String iconsPath;

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getIconUrl() {
        // Appends the file name as is, so the path must end with its own separator: "/i/" gives
        // "/i/192x192.png". A null path gives null rather than "null192x192.png".
        return iconsPath != null ? iconsPath + "192x192.png" : null;
    }

    public String getPhone() {
        return phone;
    }

    public String getTariffs() {
        return tariffs;
    }

    public String getUrl() {
        return url;
    }
}
