/*
 * Holds one address picked by the user before an order exists, built from a search result, a
 * suggestion, a map point, a history entry or any BasePoint, each constructor filling a different
 * subset of fields. A free-text entrance string is split into entrance number, apartment number
 * and comment by three static extractors that look for marker words taken from the app's string
 * resources. The entrance and apartment extractors return null unless OrderManager reports the
 * matching order option, and buildShortAddress joins the parts back under the same two flags. copy
 * duplicates every field, while equals compares only title, subtitle and coordinates.
 */
package app.address2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.model.HistoryAddress;
import order.OrderManager;
import order_map.DisplayingAddress;
import address.model.SuggestedAddress;
import app.util.MathUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AddressBeforeCreating extends BasePoint {

    /**
     * Leaves every field at its default; CoordinatesAddress builds on this constructor and then
     * fills the object through setters.
     */
    public AddressBeforeCreating(){}

    @Expose
    @SerializedName("address") private String address;
    @Expose @SerializedName("lat") private double latitude;
    @Expose @SerializedName("lon") private double longitude;
    @Expose @SerializedName("subtitle") private String subtitle;
    @Expose @SerializedName("entranceNumber") private String entranceNumber;
    @Expose @SerializedName("apartmentNumber") private String apartmentNumber;
    @Expose @SerializedName("comment") private String comment;
    @Expose @SerializedName("obtainedFrom") private String obtainedFrom;
    /**
     * An Integer so it can stay null for addresses that did not come from a stored record.
     */
    @Expose @SerializedName("databaseId") private Integer databaseId;
    @Expose @SerializedName("favorite") private boolean favorite;
    @Expose @SerializedName("name") private String name;
    /**
     * Only the setter and copy set this value; every constructor leaves it at zero.
     */
    @Expose @SerializedName("geocodeStartTime") private long geocodeStartTime;
    @Expose @SerializedName("tmAddress") private String tmAddress;
    @Expose @SerializedName("city") private String city;
    private String displayTitle;
    private String street;
    /**
     * True for a search result whose text has the asterisk form, or when the source reports a
     * precise or clean POI address.
     */
    private boolean resolved;
    public AddressBeforeCreating(String title) {
        this.address = title;
    }

    /**
     * Takes only title, coordinates and subtitle from the point, so the source stays null and
     * getObtainedFrom reports "search"; copy starts from this constructor.
     */
    public AddressBeforeCreating(BasePoint address) {
        this.address = address.getTitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.subtitle = address.getSubtitle();

    }

    /**
     * Создаёт обьект класса {@link AddressBeforeCreating} из обьекта {@link AddressItem}
     */
    public AddressBeforeCreating(AddressItem item) {
        {
            // An empty full address yields "", and otherwise the ARRIVAL form joined with spaces
            // is used.
            this.address = TextUtils.isEmpty(item.getFullAddress())
                    ? ""
                    : item.buildFullAddress(AddressItem.AddressType.ARRIVAL, " ");
            // Removes one trailing comma only.
            if(address != null && address.endsWith(",")){
                address = address.substring(0, address.length() - 1);
            }
            this.subtitle = item.getLocationName();

            // The structured text is the item's address when that is non-empty, otherwise its
            // title; it may be null, and the helpers below return false or null for it.
            String fullAddress = pickAddressText(item);

            if(hasTwoAsterisks(fullAddress)){

                String cleanAddress = extractFirstSegment(fullAddress);
                String cleanCity = extractSecondSegment(fullAddress);
                String poi = extractBetweenAsterisks(fullAddress);

                // With three or more asterisks the middle part can still end in one, as "a*b**"
                // gives "b*"; that single asterisk is dropped here.
                if (poi != null && poi.endsWith("*")) {
                    poi = poi.substring(0, poi.length() - 1);
                }

                if (cleanAddress != null && !cleanAddress.isEmpty()) {
                    address = cleanAddress;
                }

                // The subtitle is replaced even when no city was found, which gives "Cafe, "; the
                // trailing-comma step below reduces that to "Cafe".
                subtitle = poi + ", " + (cleanCity != null ? cleanCity : "");

                if (cleanCity != null && !cleanCity.isEmpty()) {
                    city = cleanCity;
                }

                if (cleanCity != null && !cleanCity.isEmpty()) {
                    street = cleanCity;
                }

                // Set as soon as the asterisk form is seen, whether or not an address or city
                // could be extracted.
                resolved = true;

                if (cleanAddress != null && !cleanAddress.isEmpty()) {
                    displayTitle = cleanAddress;
                }

            }

            // Trims first so that "Cafe, " ends in a comma, then drops that one comma.
            if (subtitle.trim().endsWith(",")) {
                subtitle = subtitle.trim();
                subtitle = subtitle.substring(0, subtitle.length() - 1);
            }

            // The entrance abbreviation is removed before parsing so its text is not taken as part
            // of the numbers or the comment.
            String apartmentString = stripEntranceAbbreviation(item.getApartmentPart());
            this.entranceNumber = extractEntrance(apartmentString);
            this.apartmentNumber = extractApartment(apartmentString);
            this.comment = extractComment(apartmentString);
            this.latitude = item.getLatitude();
            this.longitude = item.getLongitude();
            this.tmAddress = item.getAddress();
            this.obtainedFrom = "search";

        }
    }

    /**
     * Copies only title, coordinates and subtitle, leaving the source null, which getObtainedFrom
     * reports as "search".
     */
    public AddressBeforeCreating(SuggestedAddress address) {
        this.address = address.getTitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.subtitle = address.getSubtitle();
    }

    /**
     * Counts as favorite exactly when the map point has a non-empty name; street takes the point's
     * full address and resolved mirrors its precision flag.
     */
    public AddressBeforeCreating(DisplayingAddress displayingAddress) {

        this.address = displayingAddress.getTitle();
        this.subtitle = displayingAddress.getSubtitle();
        this.latitude = displayingAddress.getLatitude();
        this.longitude = displayingAddress.getLongitude();
        this.obtainedFrom = "map";
        this.favorite = !TextUtils.isEmpty(displayingAddress.getName());
        this.name = displayingAddress.getName();

        this.street = displayingAddress.getFullAddress();
        this.resolved = displayingAddress.isPrecise();
    }

    /**
     * The suggestion's entrance string is parsed into entrance, apartment and comment by the
     * static extractors, so the result depends on the OrderManager flags at the moment of
     * construction.
     */
    public AddressBeforeCreating(SuggestedAddress address, String _obtainedFrom) {
        this.address = address.getTitle();
        this.subtitle = address.getSubtitle();
        // Trims and removes one trailing comma, as the search constructor does; a null subtitle is
        // left as it is.
        if(subtitle != null && subtitle.trim().endsWith(",")) {
            subtitle = subtitle.trim();
            subtitle = subtitle.substring(0, subtitle.length() - 1);
        }
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.obtainedFrom = _obtainedFrom;
        this.databaseId = address.getDatabaseId();
        this.favorite = address.isFavorite();
        this.name = address.getName();
        this.entranceNumber = extractEntrance(address.getEntranceNumber());
        this.apartmentNumber = extractApartment(address.getEntranceNumber());
        this.comment = extractComment(address.getEntranceNumber());
        this.displayTitle = address.getPoi();
        // A POI without its own name falls back to the title as its display title.
        if(address.isPoiPresent() && (displayTitle == null || displayTitle.isEmpty())){
            this.displayTitle = address.getTitle();
        }
        // city prefers getCity and falls back to the display city, while street prefers the
        // display city and falls back to getCity, so the two differ when both sources are set.
        this.city = (address.getCity()!=null&&!address.getCity().isEmpty())?address.getCity():address.getDisplayCity();
        this.street = (address.getDisplayCity()!=null&&!address.getDisplayCity().isEmpty())?address.getDisplayCity():address.getCity();

        this.resolved = address.isPrecise();

    }

    /**
     * Favorite exactly when a name is stored; displayTitle is set only for POI entries, street
     * comes from the clean city, and resolved holds when the clean-POI flag equals 1.
     */
    public AddressBeforeCreating(HistoryAddress address) {
        this.address = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.obtainedFrom = address.getObtainedFrom();
        this.databaseId = address.getId();
        this.favorite = !TextUtils.isEmpty(address.getName());
        this.name = address.getName();
        this.entranceNumber = extractEntrance(address.getEntrance());
        this.comment = extractComment(address.getEntrance());
        this.apartmentNumber = extractApartment(address.getEntrance());
        this.displayTitle = address.isPoi() ? address.getTitle() :null;

        this.street = address.getCleanCity();

        this.resolved = address.getCleanPoiFlag() == 1;
    }

    /**
     * When there are at least two asterisks the first and last positions differ; null text, no
     * asterisk or a single asterisk give false.
     */
    private boolean hasTwoAsterisks(String text) {
        if (text == null) {
            return false;
        }
        return text.indexOf("*") != text.lastIndexOf("*");
    }

    /**
     * Returns null only for a null item; an item whose address is empty yields its title as given.
     */
    private String pickAddressText(AddressItem addressItem) {
        if (addressItem != null) {
            if (addressItem.getAddress() != null && !addressItem.getAddress().isEmpty()) {
                return addressItem.getAddress();
            }
            return addressItem.getTitle();
        }
        return null;
    }

    // Текст до первой звёздочки или косой черты
    private String extractFirstSegment(String text) {
        if (text == null) {
            return null;
        }
        int starIndex = text.indexOf("*");
        int slashIndex = text.indexOf("/");
        // Returns null unless the text holds both an asterisk and a slash, so "Main 5*Cafe*"
        // without a slash gives no address part.
        if (starIndex > -1 && slashIndex > -1) {
            return text.substring(0, Math.min(starIndex, slashIndex)).trim();
        }
        return null;
    }

    // Текст между первой и последней звёздочкой
    private String extractBetweenAsterisks(String text) {
        if (text == null) {
            return null;
        }
        int firstIndex = text.indexOf("*");
        int lastIndex = text.lastIndexOf("*");
        // With fewer than two asterisks both indices are the same (both -1, or both the single
        // position), and null is returned.
        if (firstIndex != lastIndex) {
            return text.substring(firstIndex + 1, lastIndex).trim();
        }
        return null;
    }

    // Текст между первой и последней косой чертой
    private String extractSecondSegment(String text) {
        if (text == null) {
            return null;
        }
        int firstSlash = text.indexOf("/");
        int lastSlash = text.lastIndexOf("/");
        // Needs at least two slashes; text after the last slash never becomes part of the result.
        if (firstSlash != lastSlash) {
            return text.substring(firstSlash + 1, lastSlash).trim();
        }
        return null;
    }

    // Удаляет из строки сокращение подъезда
    private String stripEntranceAbbreviation(String apartmentPart) {
        // Null or empty input becomes "" so that the extractors below receive a non-null string.
        if(TextUtils.isEmpty(apartmentPart)) {
            return "";
        }
        Context context = TaxophoneApplication.instance();
        String entranceAbbreviation = context.getString(R.string.entrance_abbreviation);

        // The resource text becomes a regular expression by dropping ", " and every "%s"; the rest
        // is matched as a pattern, not as literal text, and each match is removed.
        String prefixToIgnore = entranceAbbreviation.replaceAll(", ", "");
        String prefixRegEx = prefixToIgnore.replaceAll("%s", "");

        return apartmentPart.replaceAll(prefixRegEx, "");

    }

    public boolean hasStreet() {
        // True only for a non-null, non-empty street; constructors that never set street leave
        // this false.
        return this.street != null && !street.isEmpty();
    }

    public boolean isResolved() {
        return resolved;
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
        return address;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getComment() {
        return comment;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getEntranceNumber() {
        return entranceNumber;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public boolean isEmptyAddress() {
        // Apartment and comment are not checked, so an address holding only those counts as empty
        // when title, subtitle and entrance are empty and both coordinates are zero.
        return (TextUtils.isEmpty(this.address)
                && TextUtils.isEmpty(subtitle)
                && TextUtils.isEmpty(entranceNumber)
                && !hasLocation());
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isTitleEmpty() {
        return TextUtils.isEmpty(this.address);
    }

    /**
     * The address cannot be dispatched as it stands: it has no title, or only coordinates.
     */
    public boolean isIncomplete() {
        return isTitleEmpty() || isOnlyCoordinates();
    }

    public String getObtainedFrom() {
        // A null source reads as "search"; copy reads the field directly, so the null itself is
        // kept.
        return obtainedFrom != null ? obtainedFrom : "search";
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public boolean hasDisplayTitle() {
        return displayTitle != null && !displayTitle.isEmpty();
    }

    /**
     * Returns null for empty input, when the order is not openable, when the entrance marker is
     * missing, or when the result is not accepted by MathUtils.isNumeric.
     */
    public static String extractEntrance(String entrance) {
        String entranceNumber = null;
        if(entrance != null && !entrance.isEmpty()) {
            OrderManager orderManager = OrderManager.getInstance();
            if (orderManager.isOrderOpenable()) {
                Resources resources = TaxophoneApplication.instance().getResources();
                String entranceFormat = resources.getString(R.string.entrance_internal_format);
                String apartmentFormat = resources.getString(R.string.apartment_internal_format);

                // Each marker is its format resource with every "%s" removed and the rest trimmed.
                entranceFormat = entranceFormat.replaceAll("%s", "").trim();
                apartmentFormat = apartmentFormat.replaceAll("%s", "").trim();

                int entranceIndex = entrance.indexOf(entranceFormat);
                int apartmentIndex = entrance.indexOf(apartmentFormat);

                // With an apartment marker after the entrance marker, the entrance is the text
                // between the two markers.
                if (entranceIndex != -1 && entranceIndex < entrance.length()) {
                    if (apartmentIndex >= entranceIndex + entranceFormat.length()) {
                        // With entrance marker E and apartment marker A, "E 3 A 12" gives "3"; the
                        // whole text between the markers must pass the numeric check.
                        entranceNumber = entrance.substring(entranceIndex + entranceFormat.length(), apartmentIndex).trim();
                        if (!MathUtils.isNumeric(entranceNumber)) {
                            entranceNumber = null;
                        }
                    } else {
                        // Otherwise the first word after the marker is taken and trailing
                        // non-digits are removed: "E 4b floor" gives "4b" and then "4".
                        entranceNumber = entrance.substring(entranceIndex + entranceFormat.length()).trim();
                        int whiteSpaceIndex = entranceNumber.indexOf(" ");
                        if (whiteSpaceIndex > -1) {
                            entranceNumber = entranceNumber.substring(0, whiteSpaceIndex);
                        }
                        entranceNumber = entranceNumber.replaceAll("\\D+$", "").trim();
                        if (!MathUtils.isNumeric(entranceNumber)) {
                            entranceNumber = null;
                        }
                    }
                }
            }
        }
        return entranceNumber;
    }

    /**
     * Takes the first word after the apartment marker and removes trailing non-digits, and keeps
     * the result only when the order's pickup option is set and MathUtils.isNumeric accepts it.
     * Example with apartment marker A: "E 3 A 12 call" gives "12 call", then "12".
     */
    public static String extractApartment(String entrance) {
        String apartmentNumber = null;
        if(entrance != null && !entrance.isEmpty()) {
            OrderManager orderManager = OrderManager.getInstance();
            if (orderManager.isOrderPickupSet()) {
                Resources resources = TaxophoneApplication.instance().getResources();
                String apartmentFormat = resources.getString(R.string.apartment_internal_format);
                apartmentFormat = apartmentFormat.replaceAll("%s", "").trim();

                int apartmentFormatIndex = entrance.indexOf(apartmentFormat);
                if (apartmentFormatIndex != -1) {
                    String stringWithPossibleApartmentNumber = entrance.substring(apartmentFormatIndex + apartmentFormat.length()).trim();
                    int whitespaceIndex = stringWithPossibleApartmentNumber.indexOf(" ");
                    if (whitespaceIndex > -1) {
                        stringWithPossibleApartmentNumber = stringWithPossibleApartmentNumber.substring(0, whitespaceIndex);
                    }
                    stringWithPossibleApartmentNumber = stringWithPossibleApartmentNumber.replaceAll("\\D+$", "").trim();
                    apartmentNumber = whitespaceIndex != -1
                            ? stringWithPossibleApartmentNumber.substring(0, Math.min(whitespaceIndex, stringWithPossibleApartmentNumber.length())).trim()
                            : stringWithPossibleApartmentNumber;
                    if (!MathUtils.isNumeric(apartmentNumber)) {
                        apartmentNumber = null;
                    }
                }
            }
        }
        return apartmentNumber;
    }

    /**
     * Unlike the other two extractors this one never consults OrderManager, so a comment is parsed
     * whatever the order flags are.
     */
    public static String extractComment(String entrance) {
        String comment = null;
        if(entrance != null && !entrance.isEmpty()) {
            Context context = TaxophoneApplication.instance();
            Resources resources = context.getResources();
            String entranceFormat = resources.getString(R.string.entrance_internal_format);
            String apartmentFormat = resources.getString(R.string.apartment_internal_format);

            entranceFormat = entranceFormat.replaceAll("%s", "").trim();
            apartmentFormat = apartmentFormat.replaceAll("%s", "").trim();


            int entranceIndex = entrance.indexOf(entranceFormat);
            int apartmentIndex = entrance.indexOf(apartmentFormat);

            // With neither marker present the whole input is the comment, returned without
            // trimming.
            if (apartmentIndex == -1 && entranceIndex == -1) {
                comment = entrance;
                return comment;
            }

            // The marker text becomes a lookbehind in the pattern, matched case-insensitively;
            // group 1 is everything from the first match to the end of the input.
            Pattern regexInfoPattern = Pattern.compile("(?<=" + apartmentFormat + ")(.*)$", Pattern.CASE_INSENSITIVE);
            Matcher regexInfoMatcher = regexInfoPattern.matcher(entrance);
            if ((regexInfoMatcher).find()) {
                comment = regexInfoMatcher.group(1);
                if (comment != null && !comment.isEmpty()) {
                    // One leading number and a single space on each side of it are removed: with
                    // marker A, "E 3 A 12 call" captures " 12 call" and leaves "call", while "A
                    // 12" leaves "", which comes back as an empty string rather than null.
                    comment = comment.replaceAll("^\\s?\\d+\\s?", "");
                } else {
                    // Nothing follows the apartment marker, so the text after the entrance marker
                    // is tried instead.
                    comment = null;
                    regexInfoPattern = Pattern.compile("(?<=" + entranceFormat + ")(.*)$", Pattern.CASE_INSENSITIVE);
                    regexInfoMatcher = regexInfoPattern.matcher(entrance);
                    if ((regexInfoMatcher).find()) {
                        comment = regexInfoMatcher.group(1);
                        if (comment != null && !comment.isEmpty()) {
                            comment = comment.replaceAll("^\\s?\\d+\\s?", "");
                        } else {
                            comment = null;
                        }
                    }
                }
            } else {
                // The apartment marker did not match, so the comment is read from the text after
                // the entrance marker.
                regexInfoPattern = Pattern.compile("(?<=" + entranceFormat + ")(.*)$", Pattern.CASE_INSENSITIVE);
                regexInfoMatcher = regexInfoPattern.matcher(entrance);
                if ((regexInfoMatcher).find()) {
                    comment = regexInfoMatcher.group(1);
                    if (comment != null && !comment.isEmpty()) {
                        comment = comment.replaceAll("^\\s?\\d+\\s?", "");
                    } else {
                        comment = null;
                    }
                }
            }
        }
        return comment != null ? comment.trim() : null;
    }

    public static AddressBeforeCreating copy(AddressBeforeCreating addressBeforeCreating){
        AddressBeforeCreating copy = new AddressBeforeCreating(addressBeforeCreating);
        copy.setEntranceNumber(addressBeforeCreating.getEntranceNumber());
        copy.setApartmentNumber(addressBeforeCreating.getApartmentNumber());
        copy.setComment(addressBeforeCreating.getComment());
        // Reads the field rather than getObtainedFrom, so a null source stays null instead of
        // turning into "search".
        copy.setObtainedFrom(addressBeforeCreating.obtainedFrom);
        copy.databaseId = addressBeforeCreating.getDatabaseId();
        copy.favorite = addressBeforeCreating.isFavorite();
        copy.name = addressBeforeCreating.getName();
        copy.geocodeStartTime = addressBeforeCreating.getGeocodeStartTime();
        copy.tmAddress = addressBeforeCreating.getTmAddress();

        copy.displayTitle = addressBeforeCreating.getDisplayTitle();
        copy.city = addressBeforeCreating.city;
        copy.resolved = addressBeforeCreating.isResolved();
        copy.street = addressBeforeCreating.getStreet();
        return copy;
    }


    public void setTitle(String title) {
        this.address = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    public void setTmAddress(String tmAddress) {
        this.tmAddress = tmAddress;
    }

    public void setCity(String _city){
        this.city = _city;
    }

    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }

    // Часть строки после последней звёздочки "*"
    public String extractAfterAsterisk(String text) {
        // Both branches return the text after the last asterisk: "a*b*c" gives "c", "a*b" gives
        // "b" and "a*" gives ""; empty input or no asterisk gives null.
        if (text == null || text.isEmpty()) {
            return null;
        }
        int firstIndex = text.indexOf("*");
        int secondIndex = text.lastIndexOf("*");
        if (firstIndex > -1 && secondIndex > -1 && firstIndex != secondIndex) {
            return text.substring(secondIndex + 1);
        } else if (secondIndex > -1 && text.length() >= secondIndex + 1) {
            return text.substring(secondIndex + 1);
        }
        return null;
    }

    @Override
    public boolean hasLocation() {
        // A point at exactly 0,0 counts as having no location, which isEmptyAddress and
        // isOnlyCoordinates rely on.
        return latitude !=0 || longitude !=0;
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
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        // Equal when title, subtitle, latitude and longitude all match, with null equal to null;
        // entrance, apartment, comment, name and source are not compared.
        if (obj instanceof AddressBeforeCreating) {
            boolean equalTitle = false;
            boolean equalSubtitle = false;
            boolean equalLatitude = false;
            boolean equalLongitude = false;

            AddressBeforeCreating address = (AddressBeforeCreating) obj;

            if (address.getTitle() == null && this.address == null) {
                equalTitle = true;
            } else if (address.getTitle() != null && address.getTitle().equals(this.address)) {
                equalTitle = true;
            }

            if (address.getSubtitle() == null && this.subtitle == null) {
                equalSubtitle = true;
            } else if (address.getSubtitle() != null && address.getSubtitle().equals(this.subtitle)) {
                equalSubtitle = true;
            }

            // Coordinates are compared with ==, so they must match exactly.
            if (address.getLatitude() == this.latitude) {
                equalLatitude = true;
            }

            if (address.getLongitude() == this.longitude) {
                equalLongitude = true;
            }

            return (equalTitle && equalSubtitle && equalLatitude && equalLongitude);
        }

        return false;
    }

    /**
     * Собирает через запятую подъезд, квартиру и комментарий в зависимости от настроек заказа
     */
    public String buildShortAddress() {
        // Both flags are read on every call, so the text follows the current order state, not the
        // state when the parts were parsed.
        boolean openable = OrderManager.getInstance().isOrderOpenable();
        boolean pickup = OrderManager.getInstance().isOrderPickupSet();

        StringBuilder builder = new StringBuilder();
        // Parts are joined by bare commas. Example with both flags: entrance "3", no apartment and
        // comment "call" give "3,call"; with neither flag the result is "".
        if (pickup && openable) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                builder.append(entranceNumber);
            }
            if (!TextUtils.isEmpty(apartmentNumber)) {
                builder.append(",");
                builder.append(apartmentNumber);

            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (openable) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                builder.append(entranceNumber);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        } else if (pickup) {
            if (!TextUtils.isEmpty(apartmentNumber)) {
                builder.append(apartmentNumber);
            }
            if (!TextUtils.isEmpty(comment)) {
                builder.append(",");
                builder.append(comment);
            }
        }

        String result = builder.toString();
        // A missing first part leaves a leading comma, as ",12" when only an apartment is set; one
        // comma is removed from each end.
        if (result.startsWith(",")) {
            result = result.substring(1);
        }
        if (result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
        }
        result = result.trim();
        return result;
    }

    public String formatTitleWithSubtitle() {
        // Every comma in the title is removed before joining, so title "Main, 5" with subtitle
        // "Town" gives "Main 5, Town".
        return String.format("%1$s, %2$s",address.replaceAll(",",""),subtitle);
    }

    @Override
    public String toString() {
        return "AddressBeforeCreating{" +
                ", name='"+name+"'"+
                "title='" + address + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", subtitle='" + subtitle + '\'' +
                ", entranceNumber='" + entranceNumber + '\'' +
                ", apartmentNumber='" + apartmentNumber + '\'' +
                ", comment='" + comment + '\'' +
                ", obtainedFrom='" + obtainedFrom + '\'' +
                ", databaseId=" + databaseId +
                ", favorite=" + favorite +
                ", geocodeStartTime=" + geocodeStartTime +
                ", tmAddress='" + tmAddress + '\'' +
                ", city='" + city + '\'' +
                '}';
    }

    public String getTmAddress() {
        return tmAddress;
    }

    public boolean isOnlyCoordinates() {
        // The title must equal a fixed literal exactly or the resource text ignoring case, with no
        // subtitle and a nonzero coordinate; this is the state CoordinatesAddress creates.
        String text = TaxophoneApplication.instance().getResources().getString(R.string.address_view_only_coordinates);
        return (address != null
                && (address.equals("По координатам")
                || address.equalsIgnoreCase(text)))
                && TextUtils.isEmpty(subtitle)
                && hasLocation();
    }
}
