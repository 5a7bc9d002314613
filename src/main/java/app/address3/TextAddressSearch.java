/*
 * Runs a free-text address search against the backend and turns the reply into suggestions,
 * splitting poorly structured results into street, house and city. searchByText reads three
 * positive coordinate values of the active city, or of the first selected one, through the
 * getFirst helpers. fetchTextResponse sends them with the query, language, user id and provider
 * flags. parseTextAddresses then walks data.addresses, reparsing the street text of point results
 * and the house text of street and house results. Failures are logged and yield an empty or
 * partial list, never null.
 */
package app.address3;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import city.City;
import address.model.LocationPoint;
import address.model.SuggestedAddress;
import address.model.SuggestedAddressWithPlace;
import address.search.AddressParser;
import address.search.SearchFacade;
import app.events.VirtualServiceManager;
import app.rx.schedulers.DebugLogger;
import app.util.StringUtils;
import app.wiring.ApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

public class TextAddressSearch {

    /**
     * Matches text that ends in digits, and the lazy prefix lets group 1 take the whole trailing
     * digit run, so "Main st 12" gives "12"; text ending in a letter, such as "12a", does not
     * match.
     */
    private static final Pattern trailingNumberPattern = Pattern.compile(".*?(\\d+)$");
    /**
     * Splits at the first digit run: group 1 is the text before it, group 2 the digits and group 3
     * the rest, so "Main st 12 Town" gives "Main st ", "12" and " Town"; text with no digit does
     * not match.
     */
    private static final Pattern splitNumberPattern = Pattern.compile("(\\D*)(\\d+)(.*)");

    /**
     * The last parameter goes through unchanged as the final request argument. The three city
     * values are read again on every call, so a change of the active city applies to the next
     * search.
     */
    public static ArrayList<SuggestedAddress> searchByText(String text,
                                                           String location,
                                                           String lang,
                                                           String userId,
                                                           boolean searchInGoogle,
                                                           boolean searchInTm,
                                                           boolean usePosition,
                                                           boolean searchIn2Gis,
                                                           String string) {
        return parseTextAddresses(fetchTextResponse(text,
                location,
                lang,
                userId,
                searchInGoogle,
                searchInTm,
                usePosition,
                searchIn2Gis,
                getFirstPrimaryValue(),
                getFirstSecondaryValue(),
                getFirstTertiaryValue(),
                string));
    }

    /**
     * Picks the active city, or the first entry of getSelectedAddresses(false) when none is
     * active, and returns its primary value only when it is above zero. Zero, a negative value, no
     * city or no coordinates all give null, which fetchTextResponse passes on unchanged.
     */
    private static Double getFirstPrimaryValue() {
        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        if (activeCity == null) {
            List<City> cities = VirtualServiceManager.getInstance().getSelectedAddresses(false);
            activeCity = cities.isEmpty() ? null : cities.get(0);
            if (activeCity == null) {
                return null;
            }
        }
        City.Coordinates coordinates = activeCity.getCoordinates();
        if (coordinates == null) {
            return null;
        }

        if (coordinates.getPrimaryValue() > 0.0D) {
            return coordinates.getPrimaryValue();
        }

        return null;
    }

    /**
     * Chooses the city the same way as getFirstPrimaryValue, but reads the secondary value; for
     * example, a secondary value of 0.0 returns null rather than 0.0.
     */
    private static Double getFirstSecondaryValue() {
        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        if (activeCity == null) {
            List<City> cities = VirtualServiceManager.getInstance().getSelectedAddresses(false);
            activeCity = cities.isEmpty() ? null : cities.get(0);
            if (activeCity == null) {
                return null;
            }
        }
        City.Coordinates coordinates = activeCity.getCoordinates();
        if (coordinates == null) {
            return null;
        }

        if (coordinates.getSecondaryValue() > 0.0D) {
            return coordinates.getSecondaryValue();
        }

        return null;
    }

    /**
     * Chooses the city the same way again. The tertiary value is compared as a float and widened
     * to double, so 2.5f comes back as 2.5.
     */
    private static Double getFirstTertiaryValue() {
        City activeCity = VirtualServiceManager.getInstance().getActiveAddress();
        if (activeCity == null) {
            List<City> cities = VirtualServiceManager.getInstance().getSelectedAddresses(false);
            activeCity = cities.isEmpty() ? null : cities.get(0);
            if (activeCity == null) {
                return null;
            }
        }
        City.Coordinates coordinates = activeCity.getCoordinates();
        if (coordinates == null) {
            return null;
        }

        if (coordinates.getTertiaryValue() > 0.0F) {
            return (double) coordinates.getTertiaryValue();
        }

        return null;
    }

    private static JsonObject fetchTextResponse(String text,
                                                String location,
                                                String lang,
                                                String userId,
                                                boolean searchInGoogle,
                                                boolean searchInTm,
                                                boolean usePosition,
                                                boolean searchIn2Gis,
                                                Double firstPrimaryValue,
                                                Double firstSecondaryValue,
                                                Double firstTertiaryValue,
                                                String additionalString) {
        // When usePosition is false, the location is folded into the query text and not sent on
        // its own. Text "Main st 12" with location "Town" becomes "Main st 12 Town" with a null
        // location argument, and an empty or null location leaves the text alone. When usePosition
        // is true, the text is sent unchanged and the location goes in its own argument.
        Response<JsonObject> response = ApiClient.getInstance().searchAddresses(true,
                true,
                usePosition,
                usePosition ? text : text + (!TextUtils.isEmpty(location) ? " " + location : ""),
                usePosition ? location : null,
                lang,
                userId,
                searchInGoogle,
                searchInTm,
                searchIn2Gis,
                firstPrimaryValue,
                firstSecondaryValue,
                firstTertiaryValue,
                additionalString);
        // A null Response or null body is logged and returned as null, which parseTextAddresses
        // maps to an empty list.
        if (response != null && response.body() != null) {
            return response.body();
        }

        DebugLogger.getInstance().debugWithTag(TextAddressSearch.class,
                "TAXI_MASTER",
                "response или response.body null");
        return null;
    }

    /**
     * Package-private parser in which each element of data.addresses adds one entry, even when it
     * has no kind or an unknown one. In that case street, house, city and description stay empty
     * strings, location and type stay null, and only the place id is filled, if present. A
     * non-object element or a missing required field throws to the outer catch.
     */
    static ArrayList<SuggestedAddress> parseTextAddresses(JsonObject response) {
        ArrayList<SuggestedAddress> result = new ArrayList<>();

        if (response != null) {
            try {
                JsonObject data = response.getAsJsonObject("data");
                if (data == null) {
                    return result;
                }

                JsonArray jsonArray = data.getAsJsonArray("addresses");
                if (jsonArray == null) {
                    return result;
                }

                Iterator<JsonElement> iterator = jsonArray.iterator();

                while (iterator.hasNext()) {
                    JsonElement element = iterator.next();
                    String street = "";
                    String title = "";
                    String city = "";
                    String description = "";
                    LocationPoint location = null;
                    SuggestedAddress.AddressType addressType = null;

                    JsonObject jsonObj = (JsonObject) element;
                    // place_id is optional, and a missing key gives a null place id.
                    JsonElement placeIdElement = jsonObj.get("place_id");
                    String placeId = placeIdElement != null ? placeIdElement.getAsString() : null;
                    JsonElement kindElement = jsonObj.get("kind");

                    if (kindElement != null) {
                        String kind = kindElement.getAsString();
                        if (kind != null) {
                            int kindIndex = -1;

                            // Maps the kind text to an index: 0 for point, 1 for street, 2 for
                            // house, and -1 otherwise. Each case checks equals, so only these
                            // exact lower-case texts select a type.
                            switch (kind.hashCode()) {
                                case -891990013:
                                    if (kind.equals("street")) {
                                        kindIndex = 1;
                                    }
                                    break;
                                default:
                                    break;
                                case 99469088:
                                    if (kind.equals("house")) {
                                        kindIndex = 2;
                                    }
                                    break;
                                case 106845584:
                                    if (kind.equals("point")) {
                                        kindIndex = 0;
                                    }
                            }

                            switch (kindIndex) {
                                case 0:
                                    addressType = SuggestedAddress.AddressType.POINT;
                                    break;
                                case 1:
                                    addressType = SuggestedAddress.AddressType.STREET;
                                    break;
                                case 2:
                                    addressType = SuggestedAddress.AddressType.HOUSE;
                            }

                            // Point entries need city, street, house and point; house becomes the
                            // title and point the description.
                            if (kind.equals("point")) {
                                city = jsonObj.get("city").getAsString();
                                street = jsonObj.get("street").getAsString();
                                title = jsonObj.get("house").getAsString();
                                description = jsonObj.get("point").getAsString();

                                // Incomplete point: split the street text into street, house number and city
                                if (city == null || (city.isEmpty() && title == null) || (title.isEmpty() && street != null && !street.isEmpty())) {
                                    // For example, city "Town", house "" and street "Main st 12"
                                    // enter this path through the last clause, while a filled city
                                    // with a filled house skips it and keeps the server fields.
                                    try {
                                        // With the city prefix from AddressParser present, the
                                        // text before it is the street part, and the text from the
                                        // prefix up to the next comma is the city. The prefix
                                        // itself stays in the city text because the cut starts at
                                        // cityIndex.
                                        int cityIndex = street.indexOf(AddressParser.getCityPrefix());
                                        if (cityIndex != -1) {
                                            // One leading and one trailing comma are dropped, so
                                            // "Main st 12," becomes "Main st 12" before the number
                                            // search.
                                            String streetPart = street.substring(0, cityIndex).trim();
                                            if (streetPart.startsWith(",")) {
                                                streetPart = streetPart.substring(1);
                                            }

                                            if (streetPart.endsWith(",")) {
                                                streetPart = streetPart.substring(0, streetPart.length() - 1);
                                            }

                                            Matcher matcher = trailingNumberPattern.matcher(streetPart);
                                            String houseFromStreet = "";
                                            // A trailing number of "0" is ignored and leaves the
                                            // house empty, so "Route 0" stays whole as the street.
                                            if (matcher.find() && matcher.group(1) != null && !matcher.group(1).trim().equals("0")) {
                                                houseFromStreet = matcher.group(1).trim();
                                            }

                                            // Trace: street "Main st 12, <prefix>Town, Region"
                                            // gives street part "Main st 12", house "12" and city
                                            // "<prefix>Town" before the comma, and the cut below
                                            // then leaves street "Main st".
                                            String cityPart = street.substring(cityIndex).trim();
                                            int commaIndex = cityPart.indexOf(",");
                                            if (commaIndex != -1) {
                                                cityPart = cityPart.substring(0, commaIndex);
                                            }

                                            city = StringUtils.trimCommas(cityPart);
                                            title = StringUtils.trimCommas(houseFromStreet);
                                            // This inner try means a failure while cutting the
                                            // street keeps the city and house already set, while
                                            // the street keeps its original text.
                                            try {
                                                if (!houseFromStreet.isEmpty()) {
                                                    // lastIndexOf cuts at the last occurrence, so "Route
                                                    // 12 12" leaves street "Route 12" rather than
                                                    // cutting at the first 12.
                                                    int houseIndex = streetPart.lastIndexOf(houseFromStreet);
                                                    if (houseIndex != -1) {
                                                        streetPart = streetPart.substring(0, houseIndex).trim();
                                                    }
                                                }

                                                if (streetPart.endsWith(",")) {
                                                    streetPart = streetPart.substring(0, streetPart.length() - 1);
                                                }

                                                street = StringUtils.trimCommas(streetPart);
                                            } catch (Throwable inner) {
                                                DebugLogger.getInstance().logException(inner);
                                            }
                                        } else {
                                            // Without the prefix, the text splits at its first
                                            // digit run: "Main st 12 Town" gives the street from
                                            // "Main st ", the house "12" and the city from "
                                            // Town". An empty text before the digits keeps the
                                            // whole text as the street, and the server city stays
                                            // unless the rest is non-empty.
                                            Matcher matcher = splitNumberPattern.matcher(street);
                                            if (matcher.find()) {
                                                String streetPart = StringUtils.trimCommas(matcher.group(1));
                                                String numberPart = StringUtils.trimCommas(matcher.group(2));
                                                String cityPart = StringUtils.trimCommas(matcher.group(3));

                                                if (streetPart == null || streetPart.isEmpty()) {
                                                    streetPart = street;
                                                }

                                                if (numberPart == null || numberPart.isEmpty()) {
                                                    numberPart = street;
                                                }

                                                if (cityPart != null && !cityPart.isEmpty()) {
                                                    city = cityPart;
                                                }

                                                title = numberPart;
                                                street = streetPart;
                                            } else {
                                                // With no digits at all, the whole street text
                                                // becomes the house, and the street keeps the same
                                                // text.
                                                title = street;
                                            }
                                        }
                                    } catch (Throwable inner) {
                                        // The house falls back to the street text
                                        title = street;
                                        DebugLogger.getInstance().logException(inner);
                                    }
                                }

                                // Coordinates have their own try, so a missing or non-numeric lat
                                // or lon leaves the location null but still adds the entry.
                                try {
                                    double lat = jsonObj.get("lat").getAsDouble();
                                    double lon = jsonObj.get("lon").getAsDouble();
                                    location = new LocationPoint(lat, lon);
                                } catch (Exception coordinatesError) {
                                    DebugLogger.getInstance().logException(coordinatesError);
                                }
                            } else if (kind.equals("street") || kind.equals("house")) {
                                city = jsonObj.get("city").getAsString();
                                street = jsonObj.get("street").getAsString();
                                title = jsonObj.get("house").getAsString();

                                // Incomplete street or house: split the house text into street, house number and city
                                if (city == null || (city.isEmpty() && street == null) || (street.isEmpty() && title != null && !title.isEmpty())) {
                                    // This path is entered, for example, with city "Town", street
                                    // "" and house "Main st 12"; the house text is then split the
                                    // same way the point branch splits its street.
                                    try {
                                        int cityIndex = title.indexOf(AddressParser.getCityPrefix());
                                        if (cityIndex != -1) {
                                            String streetPart = title.substring(0, cityIndex).trim();
                                            if (streetPart.startsWith(",")) {
                                                streetPart = streetPart.substring(1);
                                            }

                                            if (streetPart.endsWith(",")) {
                                                streetPart = streetPart.substring(0, streetPart.length() - 1);
                                            }

                                            Matcher matcher = trailingNumberPattern.matcher(streetPart);
                                            String houseFromStreet = "";
                                            if (matcher.find() && matcher.group(1) != null && !matcher.group(1).trim().equals("0")) {
                                                houseFromStreet = matcher.group(1).trim();
                                            }

                                            String cityPart = title.substring(cityIndex).trim();
                                            int commaIndex = cityPart.indexOf(",");
                                            if (commaIndex != -1) {
                                                cityPart = cityPart.substring(0, commaIndex);
                                            }

                                            city = StringUtils.trimCommas(cityPart);
                                            title = StringUtils.trimCommas(houseFromStreet);
                                            // Unlike the point branch, this cut has no inner try,
                                            // so a failure here goes to the catch below; city and
                                            // title are already updated, while street keeps its
                                            // server value.
                                            if (!houseFromStreet.isEmpty()) {
                                                int houseIndex = streetPart.lastIndexOf(houseFromStreet);
                                                if (houseIndex != -1) {
                                                    streetPart = streetPart.substring(0, houseIndex).trim();
                                                }
                                            }

                                            if (streetPart.endsWith(",")) {
                                                streetPart = streetPart.substring(0, streetPart.length() - 1);
                                            }

                                            street = StringUtils.trimCommas(streetPart);
                                        } else {
                                            // Here each part replaces the server value only when
                                            // it is non-empty. Text without digits leaves all
                                            // three fields unchanged, whereas the point branch
                                            // moves the whole text into the house.
                                            Matcher matcher = splitNumberPattern.matcher(title);
                                            if (matcher.find()) {
                                                String streetPart = StringUtils.trimCommas(matcher.group(1));
                                                String numberPart = StringUtils.trimCommas(matcher.group(2));
                                                String cityPart = StringUtils.trimCommas(matcher.group(3));

                                                if (streetPart != null && !streetPart.isEmpty()) {
                                                    street = streetPart;
                                                }

                                                if (numberPart != null && !numberPart.isEmpty()) {
                                                    title = numberPart;
                                                }

                                                if (cityPart != null && !cityPart.isEmpty()) {
                                                    city = cityPart;
                                                }
                                            }
                                        }
                                    } catch (Throwable inner) {
                                        // The error is only logged, and each field keeps whatever
                                        // was assigned before the failure; there is no fallback of
                                        // the house to the street text.
                                        DebugLogger.getInstance().logException(inner);
                                    }
                                }

                                // Coordinates are read in a separate try, as for points, so a
                                // failure leaves the location null and still adds the entry.
                                try {
                                    double lat = jsonObj.get("lat").getAsDouble();
                                    double lon = jsonObj.get("lon").getAsDouble();
                                    location = new LocationPoint(lat, lon);
                                } catch (Exception coordinatesError) {
                                    DebugLogger.getInstance().logException(coordinatesError);
                                }
                            }
                        }
                    }

                    // Built from the possibly reparsed street, the house as title, the city,
                    // description, location and type, the TAXI_MASTER provider and the optional
                    // place id.
                    SuggestedAddressWithPlace suggestedAddress = new SuggestedAddressWithPlace(street,
                            title,
                            city,
                            description,
                            location,
                            addressType,
                            SearchFacade.SearchProvider.TAXI_MASTER,
                            placeId);

                    result.add(suggestedAddress);
                }

                return result;
            } catch (Exception e) {
                // A throw anywhere in the loop ends parsing here, and the list keeps the entries
                // added before the failing element.
                DebugLogger.getInstance().logException(e);
                return result;
            }
        }

        return result;
    }
}
