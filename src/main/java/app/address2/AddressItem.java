/*
 * Holds one route point as a single address text plus latitude and longitude, and rebuilds display
 * strings from that text. The stored text follows a marked layout: a locality may sit between
 * slashes after the street, the house number follows a comma, and entrance, apartment and comment
 * details follow a "*" marker. The parsing methods (getMainAddress, getApartmentPart,
 * getSlashedLocation, buildFullAddress) rely on the layout that the AddressBeforeCreating
 * constructor builds through buildAddressText, buildCommentSuffix and buildAddressDetails.
 * Locality detection combines cities from VirtualServiceManager, SearchSettings priority names and
 * the slashed segment, and buildFullAddress uses it to cut the locality out of the display text.
 * Equality uses coordinates when both items have nonzero ones and the address text otherwise.
 */
package app.address2;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import address.search.AddressParser;
import address.search.SearchSettings;

import order.OrderManager;

import app.util.MathUtils;

import app.events.VirtualServiceManager;

import app.rx.schedulers.DebugLogger;

import city.City;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

public class AddressItem extends BasePoint implements Serializable {
    // Splits a title into the street part and the part starting with the house number
    public static final Pattern TITLE_NUMBER_PATTERN = Pattern.compile("^(.+?)(?<=\\s)(\\d+.*)$");

    /**
     * Captures the text after the first slash: at least two non-slash characters, up to the next
     * slash or the end. For example, "Lenina /Kazan/, 5" gives "Kazan". Without a closing slash,
     * the capture runs to the end of the text.
     */
    private static final Pattern SLASH_SEGMENT_PATTERN = Pattern.compile("^[^/]+/([^/]{2,}).*", Pattern.CASE_INSENSITIVE);

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("lon")
    private double longitude;

    @Expose
    @SerializedName("lat")
    private double latitude;
    /**
     * Set only by the AddressBeforeCreating constructor; buildFullAddress appends it for
     * departures when the address has no "*" detail text.
     */
    private String entrance;
    private String favouriteName;

    /**
     * Filled from the display title of AddressBeforeCreating, not from its comment, which goes
     * into the address text instead.
     */
    private String comment;

    @SerializedName("stop_time_iso8601")
    private String stopTimeIso;
    @SerializedName("stop_duration")
    private int stopDuration;

    /**
     * Starts with an empty address rather than null so the text helpers have a string to work on.
     * Coordinates stay 0.0, which hasLocation treats as no location.
     */
    public AddressItem() {
        address = "";
    }

    /**
     * Copies only the address text and coordinates; entrance, comment, favourite name and stop
     * data keep their defaults.
     */
    public AddressItem(AddressItem address) {
        this.address = address.address;
        longitude = address.longitude;
        latitude = address.latitude;
    }

    /**
     * Prefers the text composed by buildAddressText and falls back to the raw getTmAddress value
     * when that text is empty. With a null argument the address stays null, because this
     * constructor never assigns it.
     */
    public AddressItem(AddressBeforeCreating beforeCreating, boolean needTranslit) {
        String builtAddress = buildAddressText(beforeCreating, needTranslit);

        if (TextUtils.isEmpty(builtAddress)) {
            if (beforeCreating != null) {
                address = beforeCreating.getTmAddress();
            }
        } else {
            address = builtAddress;
        }

        if (beforeCreating != null) {
            longitude = beforeCreating.getLongitude();
            latitude = beforeCreating.getLatitude();
            entrance = beforeCreating.getEntranceNumber();
        }
        if (beforeCreating != null) {
            comment = beforeCreating.getDisplayTitle();
        }
    }

    public String getStopTime() {
        return this.stopTimeIso;
    }

    public int getStopDuration() {
        return this.stopDuration;
    }

    public String getAddress() {
        return address;
    }

    public String getEntrance() {
        return entrance;
    }

    /**
     * Takes the favourite's raw address text as is, without the suffix and detail building used
     * for AddressBeforeCreating.
     */
    public AddressItem(ClientInfo.Favourite favourite) {
        this.address = favourite.getTmAddress();
        this.latitude = favourite.getLatitude();
        this.longitude = favourite.getLongitude();
        this.favouriteName = favourite.getName();
    }

    @Override
    public boolean hasLocation() {
        // Only the exact pair 0.0/0.0 counts as missing, so a point with one zero coordinate still
        // has a location.
        return !(longitude == 0.0 && latitude == 0.0);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        AddressItem that = (AddressItem) object;
        // Coordinates decide equality only when all four values are nonzero. If either item has a
        // zero latitude or longitude, the address strings are compared exactly instead.
        if ((latitude != 0.0) && (longitude != 0.0)
                && (that.latitude != 0.0) && (that.longitude != 0.0))
            return (Double.compare(that.latitude, latitude) == 0)
                    && (Double.compare(that.longitude, longitude) == 0);
        // A null address on this item, which setAddress allows, yields false.
        return address != null && address.equals(that.address);
    }

    /**
     * Follows the same rule as equals, but each coordinate is passed through MathUtils.round with
     * 5 before comparing, so values that round alike count as the same place.
     */
    public boolean isSameLocation(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        AddressItem that = (AddressItem) object;
        if ((latitude != 0.0) && (longitude != 0.0)
                && (that.latitude != 0.0) && (that.longitude != 0.0))
            return (!(Double.compare(MathUtils.round(that.latitude, 5), MathUtils.round(latitude, 5)) != 0))
                    && (Double.compare(MathUtils.round(that.longitude, 5), MathUtils.round(longitude, 5)) == 0);
        if (address != null)
            return address.equals(that.address);
        else return false;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getTitle() {
        return getFullAddress();
    }

    public boolean hasLocation2() {
        // Differs from hasLocation: both coordinates must be nonzero, or else a non-empty title
        // (the normalized address) is enough.
        return (latitude != 0.0 && longitude != 0.0) || !(getTitle() == null || getTitle().isEmpty());
    }

    /**
     * Removes a trailing note of the form " * (letters and spaces)", e.g. "Lenina 5 * (Main gate)"
     * becomes "Lenina 5". The address is trimmed first so trailing spaces don't block the
     * end-anchored match. Expects a non-null address.
     */
    public void stripBracketedNote() {
        address = address.trim();

        Pattern regex = Pattern.compile("^.*" + "\\s\\*\\s\\([\\p{L}\\s]+\\)" + "$", Pattern.UNICODE_CASE);
        Matcher regexMatcher = regex.matcher(address);
        if (regexMatcher.matches()) {
            address = address.replaceAll("\\s\\*\\s\\([\\p{L}\\s]+\\)", "");
        }
    }

    public String getFullAddress() {
        // Returns an empty string rather than null for a null address.
        return normalizeSeparators(address);
    }

    /**
     * Returns "" for empty or one-character input; otherwise drops one trailing comma, e.g.
     * "Lenina 5," becomes "Lenina 5". The comma test uses the trimmed text but the cut uses the
     * raw text. buildFullAddress passes already trimmed text, so the removed last character is the
     * comma itself.
     */
    private String trimTrailingComma(String value) {
        if (TextUtils.isEmpty(value) || value.length() == 1)
            return "";
        else if (value.trim().endsWith(",")) {
            value = value.substring(0, value.length() - 1).trim();
        }
        return value;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Walks the localities in the order getAllLocations returns them and stops at the first one
     * isSameAddress accepts. A non-empty slashed segment of the address, taken without
     * ignored-word removal, is returned in place of the matched city name. Returns "" when the
     * address is empty or nothing matches.
     */
    public String getLocationName() {
        String locationName = "";
        String fullAddress = getFullAddress();
        if (TextUtils.isEmpty(fullAddress))
            return locationName;

        for (City location : getAllLocations()) {
            String cityName = location.getName();
            if (isSameAddress(fullAddress, cityName)) {
                City adrLocation = getSlashedLocation(false);

                if (adrLocation != null && adrLocation.getName() != null && !adrLocation.getName().isEmpty())
                    return adrLocation.getName().trim();
                else
                    return cityName;
            }
        }

        return locationName;
    }

    /**
     * Runs two tests in turn. First, if the trimmed lengths are equal, both strings are compared
     * case-insensitively with whitespace, dots, commas, slashes and hyphens removed. Then commas,
     * parentheses and slashes are stripped from the address, it is split on whitespace, and any
     * token equal to the location name (ignoring case) counts: "Lenina 5 /Kazan/" matches "Kazan".
     * A location name containing whitespace can match only through the first test.
     */
    public static boolean isSameAddress(String addressName, String locationName) {
        if (addressName != null && locationName != null) {
            if (addressName.trim().length() == locationName.trim().length()) {
                String str1Clean = addressName.replaceAll("[\\s.,/-]", "");
                String str2Clean = locationName.replaceAll("[\\s.,/-]", "");

                if (!(str1Clean.equals("") || str2Clean.equals("")) && str1Clean.equalsIgnoreCase(str2Clean)) {
                    return true;
                }
            }
        }

        if (TextUtils.isEmpty(addressName) || TextUtils.isEmpty(locationName))
            return false;

        addressName = addressName.replaceAll("[,()/]", "");

        StringTokenizer tokenizer = new StringTokenizer(addressName);
        while (tokenizer.hasMoreElements())
            if (tokenizer.nextToken().trim().equalsIgnoreCase(locationName))
                return true;

        return false;
    }

    /**
     * Starts from VirtualServiceManager's selected list and adds to that same list each
     * SearchSettings priority name not already present (ignoring case). It then adds the slashed
     * locality with ignored words removed, whether or not any priority names exist.
     */
    private List<City> getAllLocations() {
        List<City> result = VirtualServiceManager.getInstance().getSelectedAddresses(true);
        List<String> priorityCityList = SearchSettings.getPriorityCityList();

        if (priorityCityList != null && !priorityCityList.isEmpty()) {
            List<City> tempLocations = new ArrayList<>();
            for (String tempLocationName : priorityCityList) {
                if (!containsName(result, tempLocationName)) {
                    City location = new City();
                    location.setName(tempLocationName);
                    tempLocations.add(location);
                }
            }

            result.addAll(tempLocations);

            City usLocation = getSlashedLocation(true);
            if (usLocation != null && !containsName(result, usLocation.getName()))
                result.add(usLocation);

            return result;
        }

        City usLocation = getSlashedLocation(true);
        if (usLocation != null && !containsName(result, usLocation.getName()))
            result.add(usLocation);

        return result;
    }

    // Locality written between slashes after the street, e.g. "street /locality/"
    private City getSlashedLocation(boolean isKeepWords) {
        if (address != null && !address.isEmpty()) {
            Matcher matcher = SLASH_SEGMENT_PATTERN.matcher(address);
            if (matcher.matches() && matcher.group(1) != null) {
                String result = matcher.group(1);
                if (result == null || result.isEmpty())
                    return null;
                City location = new City();
                // getLocationName passes false and keeps the captured words as they are;
                // getAllLocations passes true, so AddressParser.removeIgnoredWords runs before the
                // trim.
                location.setName((isKeepWords ? AddressParser.removeIgnoredWords(result) : result).trim());
                return location;
            }
        }
        return null;
    }

    /**
     * Case-insensitive name lookup; the first match ends the scan.
     */
    private boolean containsName(List<City> cities, String name) {
        for (City location : cities) {
            if (location.getName().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * Builds the display address: the part before the first "*" with the locality cut out,
     * followed by departure details and any text between "*" markers. When no locality is found,
     * the main part is returned with only the departure detail appended and without cleanAddress.
     */
    public String buildFullAddress(AddressType typeAddress, String separator) {
        String actualAddress;
        // Drops a trailing " * (...)" note so it is not taken as apartment text.
        if (address != null)
            actualAddress = address.replaceAll("(\\s?\\*\\s\\([^)]+\\))$", "");
        else
            actualAddress = address;

        String apt = null;

        // Only departures take detail text, meaning everything from the first "*" on, star
        // included. apt therefore stays null for arrivals.
        if (!TextUtils.isEmpty(actualAddress) && typeAddress == AddressType.DEPARTURE) {
            if (actualAddress.contains("*")) {
                int i = actualAddress.indexOf("*");
                if (i != -1)
                    apt = actualAddress.substring(i).trim();
            }
        }

        String mainAddressBefore = getMainAddress();

        // An address with nothing before the first "*" yields the localized empty-address string
        // instead.
        if (TextUtils.isEmpty(mainAddressBefore))
            return TaxophoneApplication.instance().getString(R.string.orders_activity_empty_address);

        String locationName = getLocationName();
        if (!TextUtils.isEmpty(locationName)) {

            String newAddress;

            // Cuts the locality out in this order: a parenthesized part, then a slashed part with
            // its optional comma, then the plain name. For example, "Lenina /Kazan/, 5" becomes
            // "Lenina , 5", which cleanAddress later turns into "Lenina, 5".
            if (hasParentheticalPart(mainAddressBefore)) {
                newAddress = mainAddressBefore == null ? "" : mainAddressBefore.replaceAll("\\([^()]+\\)", "").trim();
            } else if (hasSlashedPart(mainAddressBefore)) {
                newAddress = mainAddressBefore == null ? "" : mainAddressBefore.replaceAll("/[^/]+/,?", "").trim();
            } else if (mainAddressBefore.contains(locationName)) {
                // A name after the start keeps only the text before it. A name at the start with
                // at least two commas keeps the text between the first and last comma, e.g.
                // "Kazan, Lenina 5, corner" gives "Lenina 5". Any other case leaves an empty
                // address.
                int locInLine = mainAddressBefore.indexOf(locationName);
                if (locInLine != 0) {
                    newAddress = mainAddressBefore.substring(0, locInLine).trim();
                } else if (mainAddressBefore.lastIndexOf(",") != mainAddressBefore.indexOf(",")) {
                    newAddress = mainAddressBefore.substring(mainAddressBefore.indexOf(",") + 1, mainAddressBefore.lastIndexOf(",")).trim();
                } else
                    newAddress = "";
            } else
                newAddress = "";

            // Stars inside the detail text are removed before it is appended.
            if (!TextUtils.isEmpty(apt)) {
                if (apt != null && apt.contains("*"))
                    apt = apt.replaceAll("\\*", "");

                // When the text already ends with the separator's visible part, only the
                // separator's whitespace is added. For example, separator ", " after "Lenina 5,"
                // appends " " and then the detail, so no second comma appears.
                if (!newAddress.endsWith(separator.trim())) {
                    newAddress = newAddress + separator + apt;
                } else
                    newAddress = newAddress + separator.replace(separator.trim(), "") + apt;

            } else if (!TextUtils.isEmpty(entrance) && typeAddress == AddressType.DEPARTURE) {
                // Cuts the entrance text off the end of the address before appending it again.
                if (newAddress.endsWith(entrance))
                    newAddress = newAddress.substring(0, newAddress.length() - entrance.length());

                if (!newAddress.endsWith(separator.trim())) {
                    newAddress = newAddress + separator + entrance;
                } else
                    newAddress = newAddress + separator.replace(separator.trim(), "") + entrance;

            }

            // Text between two "*" markers is extra info appended to the address
            int firstIndex = address.indexOf("*");
            int lastIndex = address.lastIndexOf("*");

            // address is non-null here, since a null address leaves the main part empty and
            // returns earlier. Two different "*" positions are needed: "Lenina 5 *Entr 2*Apt 7"
            // gives "Entr 2", which is skipped if the result already contains it.
            if (firstIndex > -1 && lastIndex > -1 && firstIndex != lastIndex) {
                String extraInfo = address.substring(firstIndex + 1, lastIndex);
                if (!TextUtils.isEmpty(extraInfo) && !newAddress.contains(extraInfo))
                    newAddress += ", " + extraInfo;
            }

            // The trailing comma goes before cleanAddress runs; a one-character result becomes
            // empty.
            newAddress = trimTrailingComma(newAddress.trim());
            newAddress = cleanAddress(newAddress);

            return newAddress;

        } else {

            // Without a locality, the main text is kept whole and only the departure detail is
            // appended. Neither the extra info between markers nor cleanAddress is applied.
            if (!TextUtils.isEmpty(apt)) {
                if (apt != null && apt.contains("*"))
                    apt = apt.replaceAll("\\*", "");

                if (!mainAddressBefore.endsWith(separator.trim())) {
                    mainAddressBefore = mainAddressBefore + separator + apt;
                } else if (apt != null) {
                    String update = apt.replace("*", "");
                    mainAddressBefore = mainAddressBefore + separator.replace(separator.trim(), "") + update;
                }
            }
        }

        return mainAddressBefore;
    }

    /**
     * Removes every character outside \p{Alnum}, whitespace, dot, comma, slash and hyphen. It then
     * collapses whitespace runs and drops spaces before commas and dots and around hyphens, e.g.
     * "Lenina , 5 - 7" becomes "Lenina, 5-7".
     */
    private String cleanAddress(String address) {
        if (TextUtils.isEmpty(address))
            return "";
        return address.replaceAll("[^\\p{Alnum}\\s.,/-]", "")
                .replaceAll("\\s{2,}", " ")
                .replaceAll("\\s+,", ",")
                .replaceAll("\\s+\\.", ".")
                .replaceAll("\\s+-\\s+", "-");
    }

    /**
     * Requires text before "(", a non-empty parenthesized part without nesting, and at least one
     * character after ")". So "Lenina (Kazan)" alone does not match.
     */
    private static boolean hasParentheticalPart(String address) {
        final Pattern pattern = Pattern.compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    /**
     * Matches text with two slashes where the first slash is not at the start and the pair
     * encloses at least one character.
     */
    private static boolean hasSlashedPart(String address) {
        final Pattern pattern = Pattern.compile("^[^/]+/[^/]+?/.*", Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(address);
        return matcher.matches();
    }

    /**
     * Turns each " *" marker into ", ", collapses whitespace runs and trims, e.g. "Lenina 5 *Entr
     * 2" becomes "Lenina 5, Entr 2".
     */
    private String normalizeSeparators(String address) {
        if (address != null)
            return address.replace(" *", ", ").replaceAll("\\s{2,}", " ").trim();
        return "";
    }

    /**
     * Works in the opposite direction of normalizeSeparators for detail text: each ", " becomes "
     * *".
     */
    private String toAsteriskSeparated(String address) {
        return address.replace(", ", " *");
    }

    /**
     * Returns the text before the first "*". The index is measured on the stored address but
     * applied to the normalized full address; if it falls past the normalized text, the exception
     * is logged and the whole normalized text is returned.
     */
    private String getMainAddress() {
        String adress_main = address;
        if (adress_main != null)
            try {
                int index = adress_main.indexOf("*");
                if (index == -1)
                    return getFullAddress();
                else
                    return getFullAddress().substring(0, index).trim();
            } catch (StringIndexOutOfBoundsException theE) {
                DebugLogger.getInstance().logException(theE);
            }
        return getFullAddress();
    }

    /**
     * Chooses the locality suffix from the resolution state. Resolved without a street gives "
     * *region*", from the subtitle minus a trailing comma and space. Resolved with a street gives
     * " /street/ *detail*" when the subtitle minus the street ends with a comma, else "
     * /subtitle/": street "Lenina" with subtitle "Lenina Kazan," gives " /Lenina/ *Kazan*".
     * Unresolved gives " /subtitle/", or "" without a subtitle.
     */
    private String buildCommentSuffix(AddressBeforeCreating addressText) {
        String suffix = "";
        if (addressText.isResolved() && !addressText.hasStreet()) {
            if (addressText.getSubtitle() == null) {
                return "";
            }

            String region = addressText.getSubtitle().replaceAll(",\\s$", "");

            if (!TextUtils.isEmpty(region)) {
                suffix = " *" + region + "*";
            }
        } else if (addressText.isResolved()) {
            String subtitle = addressText.getSubtitle();
            String street = addressText.getStreet();
            // A null subtitle gives no suffix; a null street puts the whole subtitle between slashes.
            if (subtitle == null || street == null) {
                suffix = subtitle == null ? "" : " /" + subtitle + "/";
            } else {
                String detail = subtitle.replace(street, "").trim();
                if (detail.endsWith(",")) {
                    detail = detail.substring(0, detail.length() - 1);
                    suffix = !detail.isEmpty() && !street.isEmpty() ? " /" + street + "/ *" + detail + "*" : " /" + addressText.getSubtitle() + "/";
                } else {
                    suffix = " /" + addressText.getSubtitle() + "/";
                }
            }
        } else if (!TextUtils.isEmpty(addressText.getSubtitle())) {
            suffix = " /" + addressText.getSubtitle() + "/";
        }
        return suffix;
    }

    /**
     * Splits the title with TITLE_NUMBER_PATTERN, e.g. "Lenina, 5a" gives street "Lenina" (commas
     * removed) and house "5a", then builds street + suffix + ", " + house. A title without a
     * whitespace-preceded number is used trimmed and whole, followed by the suffix. Detail text
     * from buildAddressDetails is appended in both cases; a null or empty title gives "".
     */
    private String buildAddressText(AddressBeforeCreating addressText, boolean needTranslit) {
        String key;
        String suffix;

        if (addressText != null) {
            if (addressText.getTitle() != null && !addressText.getTitle().isEmpty()) {
                Matcher matcher = TITLE_NUMBER_PATTERN.matcher(addressText.getTitle());
                StringBuilder addressBuilder = new StringBuilder();

                if (matcher.find() && matcher.group(1) != null && matcher.group(2) != null) {
                    String street = matcher.group(1) != null ? matcher.group(1).replaceAll(",", "").trim() : "";
                    String house = matcher.group(2) != null ? matcher.group(2).trim() : "";

                    suffix = buildCommentSuffix(addressText);

                    addressBuilder.append(street);
                    addressBuilder.append(suffix);
                    if (!TextUtils.isEmpty(house)) {
                        addressBuilder.append(", ");
                        addressBuilder.append(house);
                    }
                } else {
                    if (TextUtils.isEmpty(addressText.getTitle()))
                        return "";
                    if (addressText.getTitle() != null) {
                        key = addressText.getTitle().trim();
                        addressBuilder.append(key);
                    }

                    suffix = buildCommentSuffix(addressText);
                    addressBuilder.append(suffix);
                }
                return addressBuilder.append(buildAddressDetails(addressText, needTranslit)).toString();
            } else return "";
        } else return "";
    }

    /**
     * Reads the pickup and openable flags from OrderManager at call time. Returns "" for a null
     * argument, when neither flag is set, or when entrance, apartment and comment are all empty.
     * Otherwise returns "*" plus the parts joined by single spaces, with each ", " turned into "
     * *". Both flags give entrance, apartment and comment; openable alone drops the apartment;
     * pickup alone drops the entrance.
     */
    public String buildAddressDetails(AddressBeforeCreating addressBeforeCreating, boolean needTranslit) {
        boolean useDelimiters = OrderManager.getInstance().isOrderPickupSet();
        boolean isOpenable = OrderManager.getInstance().isOrderOpenable();
        StringBuilder builder = new StringBuilder();
        Resources resources = TaxophoneApplication.instance().getResources();

        if (addressBeforeCreating == null || (!useDelimiters && !isOpenable))
            return "";

        String apartment = addressBeforeCreating.getApartmentNumber() != null ?
                addressBeforeCreating.getApartmentNumber() : "";
        String entrance = addressBeforeCreating.getEntranceNumber() != null ?
                addressBeforeCreating.getEntranceNumber() : "";
        String comment = addressBeforeCreating.getComment() != null ?
                addressBeforeCreating.getComment() : "";

        // Entrance already holds formatted details
        if (entrance.contains(String.format(resources.getString(R.string.entrance_internal_format), ""))) {
            // In this case the entrance is returned alone after ", " to " *" conversion, with a
            // leading "*" added when missing; apartment and comment are ignored.
            String entranceUpdate = toAsteriskSeparated(entrance);
            if (!entranceUpdate.isEmpty() && !entranceUpdate.startsWith("*"))
                entranceUpdate = "*" + entranceUpdate;
            return entranceUpdate;
        }

        if (TextUtils.isEmpty(apartment) && TextUtils.isEmpty(entrance) && TextUtils.isEmpty(comment))
            return "";

        builder.append("*");

        if (useDelimiters && isOpenable) {
            String entranceTemplate = resources.getString(R.string.entrance_internal_format);
            if (!TextUtils.isEmpty(entrance) && !entrance.contains(String.format(entranceTemplate, ""))) {
                // Without needTranslit the raw entrance is appended as is.
                if (needTranslit) {
                    builder.append(String.format(entranceTemplate, entrance));

                    if (!TextUtils.isEmpty(apartment) || !TextUtils.isEmpty(comment))
                        builder.append(" ");
                } else {
                    builder.append(entrance);

                    if (!TextUtils.isEmpty(apartment) || !TextUtils.isEmpty(comment))
                        builder.append(" ");
                }
            }

            // In this branch the apartment always uses its resource format, regardless of
            // needTranslit.
            if (!TextUtils.isEmpty(apartment)) {
                builder.append(String.format(resources.getString(R.string.apartment_internal_format), apartment));
                if (!TextUtils.isEmpty(comment))
                    builder.append(" ");
            }

            if (!TextUtils.isEmpty(comment))
                builder.append(comment);

        } else if (isOpenable) {
            if (!TextUtils.isEmpty(entrance)) {
                if (needTranslit)
                    builder.append(String.format(resources.getString(R.string.entrance_internal_format), entrance));
                else
                    builder.append(entrance);
                if (!TextUtils.isEmpty(comment))
                    builder.append(" ");
            }

            if (!TextUtils.isEmpty(comment))
                builder.append(comment);
        } else {
            if (!TextUtils.isEmpty(apartment)) {
                if (needTranslit)
                    builder.append(String.format(resources.getString(R.string.apartment_internal_format), apartment));
                else
                    builder.append(apartment);
                if (!TextUtils.isEmpty(comment))
                    builder.append(" ");
            }

            if (!TextUtils.isEmpty(comment))
                builder.append(comment);

        }

        return toAsteriskSeparated(builder.toString());
    }

    // Text after the last "*" marker
    String getApartmentPart() {
        // With two different markers, the text after the last one is returned: "Lenina 5 *Entr
        // 2*Apt 7" gives "Apt 7". With one marker, the text after " *" or else after "*" is
        // returned; no marker gives "".
        if (address != null) {
            int index = address.indexOf("*");
            int lastIndex = address.lastIndexOf("*");

            if (index > -1 && lastIndex > -1 && index != lastIndex) {
                return address.substring(address.lastIndexOf("*") + 1);
            } else if (address.contains(" *")) {
                return address.substring(address.indexOf(" *") + 2);
            } else if (address.contains("*")) {
                return address.substring(address.indexOf("*") + 1);
            }
        }
        return "";
    }

    @Override
    public String toString() {
        // Prints the raw stored address, not the normalized text that getTitle returns.
        return "AddressAfterCreating{" +
                "tmAddress='" + address + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                '}';
    }

    public boolean hasComment() {
        return comment != null && !comment.isEmpty();
    }

    public String getComment() {
        // Returns "" instead of null so callers can use the result directly.
        return comment != null ? comment : "";
    }

    public boolean isEmptyLocation() {
        // Needs both coordinates at exactly 0.0 and an empty title, so it is not simply the
        // negation of hasLocation or hasLocation2.
        return longitude == 0.0 && latitude == 0.0 && (getTitle() == null || getTitle().isEmpty());
    }

    /**
     * Falls back to the title only when buildFullAddress gives an empty string. That happens when
     * the locality branch removes everything, e.g. an address of just "Kazan" when "Kazan" is a
     * known locality. The title then has the locality removed case-insensitively, with the name
     * quoted so it matches literally, and a leftover trailing "()" is dropped.
     */
    public static String buildDisplayTitle(AddressItem address, AddressType addressType, String delimiter) {
        String fullAddress = address.buildFullAddress(addressType, delimiter);
        String locationName = address.getLocationName();

        if (fullAddress.isEmpty()) {
            String addressText = address.getTitle();
            if (addressText != null && locationName != null
                    && addressText.toLowerCase().contains(locationName.toLowerCase()))
                addressText = addressText.replaceAll("(?iu)" + Pattern.quote(locationName), "").trim();

            if (addressText != null && addressText.endsWith("()"))
                addressText = addressText.substring(0, addressText.length() - 2).trim();

            fullAddress = addressText;
        }
        return fullAddress;
    }

    /**
     * DEPARTURE enables the "*" detail and entrance appending in buildFullAddress; ARRIVAL skips
     * both.
     */
    public enum AddressType {DEPARTURE, ARRIVAL}
}
