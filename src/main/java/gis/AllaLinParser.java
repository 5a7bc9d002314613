/*
 * Turns a JSON search response into a list of suggested addresses. parseItems gates on isSuccess,
 * then walks result.items one by one: administrative divisions give the region and city, the item
 * type decides which of street, house and company are filled, and coordinates come from a geometry
 * string via parsePoint, from a station's first platform, or from a branch's lat/lon pair. Items
 * with no coordinates are dropped, and parseObjectType maps the raw type onto the subclass's own
 * category. Any exception while reading one item is logged and skips only that item, and the
 * parser keeps no mutable state, so one instance can be shared.
 */
package gis;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtils;

import address.model.LocationPoint;
import address.model.SuggestedAddress;
import address.model.SuggestedAddressAllaLin;

import address.search.SearchFacade;
import address.search.SearchSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import app.rx.schedulers.DebugLogger;

class AllaLinParser {

    // вылавливаем содержимое скобок в строке вида POINT(54.123 56.123)
    private static final Pattern POINT_PATTERN = Pattern.compile("POINT\\((.*)\\)");

    /**
     * Applied only to names taken from adm_div; street, house and company names are kept exactly
     * as received.
     */
    private String normalizeSpaces(String source) {
        return source.replaceAll("\u00a0", " "); // replace "nbsp"(u00A0) with simple space
    }

    /**
     * The null and empty checks come first because a switch on a null String throws; every type
     * not listed here, such as building, street or parking, becomes ORDINAL.
     */
    SuggestedAddressAllaLin.AllaLinAddressType parseObjectType(String type) {
        if (type == null || type.equals("")) {
            return SuggestedAddressAllaLin.AllaLinAddressType.UNKNOWN;
        } else {
            switch (type) {
                case "branch":
                    return SuggestedAddressAllaLin.AllaLinAddressType.COMPANY;
                case "station":
                case "station_entrance":
                case "station_platform":
                    return SuggestedAddressAllaLin.AllaLinAddressType.STATION;
                default:
                    return SuggestedAddressAllaLin.AllaLinAddressType.ORDINAL;
            }
        }
    }

    /**
     * Reads the "selection" string of the geometry, takes what the static pattern captures between
     * "POINT(" and the last closing bracket, and parses its first two space-separated numbers; for
     * example "POINT(37.61 55.75)" yields longitude 37.61 and latitude 55.75.
     */
    LocationPoint parsePoint(JsonObject geometryObj) {
        String geoSelection = null;
        double longitude = 0.0;
        double latitude = 0.0;
        if (geometryObj != null) {
            JsonElement geoAttr = geometryObj.get("selection");
            geoSelection = geoAttr.getAsString();
        }
        if (geoSelection != null && !geoSelection.isEmpty()) {
            Matcher matcher = POINT_PATTERN.matcher(geoSelection);
            if (matcher.find() && matcher.groupCount() > 0) {
                String coordinates = matcher.group(1);
                if (coordinates != null) {
                    // Splitting on a single space means parts after the second are ignored, and
                    // fewer than two parts leave both coordinates at zero.
                    String[] coordinateParts = coordinates.split(" ");
                    if (coordinateParts.length > 1) {
                        try {
                            longitude = Double.parseDouble(coordinateParts[0]);
                            latitude = Double.parseDouble(coordinateParts[1]);
                        } catch (NullPointerException | NumberFormatException e) {
                            // A value that fails to parse is only logged, and any coordinate not
                            // yet assigned stays at zero.
                            DebugLogger.getInstance().logException(e);
                        }
                    }
                }
            }
        }
        // The pattern captures text like "54.123 56.123"; the first number is the longitude and the
        // second the latitude, and LocationPoint takes the latitude first.
        // When the geometry is absent or unparsable, the point is (0, 0) rather than null.
        return new LocationPoint(latitude, longitude);
    }

    /**
     * Success needs all three: a "result" object, a "meta" object, and meta.code equal to 200; for
     * example meta {"code": 404} or a missing meta both give false.
     */
    boolean isSuccess(JsonElement response) {
        JsonObject responseObject = (JsonObject) response;

        JsonObject result = responseObject.getAsJsonObject("result");
        if (result == null) {
            return false;
        }

        JsonObject meta = responseObject.getAsJsonObject("meta");
        if (meta == null) {
            return false;
        }

        JsonElement code = meta.get("code");
        if (code == null) {
            return false;
        }

        int statusCode = code.getAsInt();
        return statusCode == 200;
    }

    /**
     * Returns an empty list, never null, for a null response (what the request helpers return on
     * failure) or an unsuccessful one; otherwise the list follows the order of result.items, minus
     * skipped items.
     */
    ArrayList<SuggestedAddress> parseItems(JsonElement response) {

        ArrayList<SuggestedAddress> out = new ArrayList<>();

        if (response == null) {
            return out;
        }
        if (!isSuccess(response)) {
            return out;
        }

        JsonObject responseObject = (JsonObject) response;
        // Removing "ads" from this object changes the caller's response in place; only "items" is
        // read afterwards.
        JsonObject result = responseObject.getAsJsonObject("result");

        //отсекакем рекламу
        result.remove("ads");

        JsonArray items = result.getAsJsonArray("items");
        for (JsonElement el : items) {
            try {
                JsonObject address = (JsonObject) el;
                JsonArray adm_div = address.getAsJsonArray("adm_div");
                String region = null, city = null;
                // City or settlement names go into region and district or district_area names into
                // city; when several entries share a kind the last one wins, and an item without
                // adm_div leaves both null.
                if (adm_div != null) {
                    for (JsonElement ael : adm_div) {
                        JsonObject adm = (JsonObject) ael;
                        String type = adm.get("type").getAsString();
                        if (type.equalsIgnoreCase("city") || type.equalsIgnoreCase("settlement")) {
                            region = normalizeSpaces(adm.get("name").getAsString());
                        } else if (type.equalsIgnoreCase("district") || type.equalsIgnoreCase("district_area")) {
                            city = normalizeSpaces(adm.get("name").getAsString());
                        }
                    }
                }

                // This raw type drives the field choice below, the coordinate source, the building
                // fallback and parseObjectType.
                String type = address.get("type").getAsString();

                String street = null, house = null, company = null, companyRegion = null;
                boolean isBuilding = false;
                // Only the first address component is read: a street_number component fills street
                // and house, a number component fills house only, and any other kind leaves both
                // null.
                if (type.equalsIgnoreCase("building") || type.equalsIgnoreCase("branch")) { //улица и дом или орг.
                    JsonObject addr = address.getAsJsonObject("address");
                    if (addr != null) {
                        JsonArray components = addr.getAsJsonArray("components");
                        if (components != null && components.size() >= 1) {
                            // данные дома берем из первого компонента
                            JsonObject data = components.get(0).getAsJsonObject();
                            String componentType = data.get("type").getAsString();
                            if (componentType.equalsIgnoreCase("street_number")) {
                                street = data.get("street").getAsString();
                                house = data.get("number").getAsString();
                            } else if (componentType.equalsIgnoreCase("number")) {
                                house = data.get("number").getAsString();
                            }
                        }
                    }
                    // A branch also gets a company name, preferring "name" over "full_name", and
                    // copies region into companyRegion before the fallback region below can apply.
                    if (type.equalsIgnoreCase("branch")) {
                        JsonElement nameEl = address.has("name") ? address.get("name") : address.get("full_name");
                        company = nameEl.getAsString();
                        companyRegion = region;
                    }
                } else if (type.equalsIgnoreCase("street")) { // наименование улицы
                    // Only the street name is set, so with no house or company the item stays of
                    // type STREET.
                    JsonElement streetEl = address.has("name") ? address.get("name") : address.get("full_name");
                    street = streetEl.getAsString();
                } else if (address.has("subtype") && address.get("subtype").getAsString().equalsIgnoreCase("district")) {
                    // Reached only when the type is none of building, branch or street; a district
                    // subtype becomes a named POINT flagged isBuilding, with companyRegion left
                    // null.
                    JsonElement districtEl = address.has("name") ? address.get("name") : address.get("full_name");
                    company = districtEl.getAsString();
                    isBuilding = true;
                } else if (type.equalsIgnoreCase("parking")) { // для парковки подставляем общее название
                    // Parking items get a localized label instead of their own name, and no
                    // companyRegion.
                    company = TaxophoneApplication.instance().getResources().getString(R.string.gis_parking_object);
                } else { // в остальных случаях берем name или full_name
                    // Any other type is named from "name", then "full_name", else an empty string,
                    // so company is never null here and the item always ends up as a POINT.
                    JsonElement nameElement;
                    if (address.has("name")) {
                        nameElement = address.get("name");
                        company = nameElement.getAsString();
                    } else if (address.has("full_name")) {
                        nameElement = address.get("full_name");
                        company = nameElement.getAsString();
                    } else {
                        company = "";
                    }
                    companyRegion = region;
                }

                // The settings region is a fallback only when adm_div gave neither name and a
                // company is set; companyRegion keeps whatever was copied earlier.
                if (region == null && city == null && company != null) {
                    region = SearchSettings.getTwogisRegionName();
                }

                ArrayList<String> transports = new ArrayList<>();

                JsonObject geometryObj = null;
                LocationPoint point = null;

                // Coordinate sources in order of precedence: a top-level geometry for any type,
                // else the first platform for station or station_platform, else the lat/lon point
                // of a branch; station_entrance has no fallback.
                JsonElement geometryEl = address.get("geometry");
                if (geometryEl != null) {
                    geometryObj = geometryEl.getAsJsonObject();
                } else if (type.equalsIgnoreCase("station") || type.equalsIgnoreCase("station_platform")) {
                    JsonElement platformsEl = address.get("platforms");
                    if (platformsEl != null) {
                        JsonArray array = platformsEl.getAsJsonArray();
                        // Only the first platform supplies geometry and route types; an empty
                        // array leaves geometryObj null.
                        JsonObject item = array != null && array.size() >= 1 ? array.get(0).getAsJsonObject() : null;
                        if (item != null) {
                            geometryObj = item.get("geometry").getAsJsonObject();
                            JsonElement transportsEl = item.get("route_types");
                            if (transportsEl != null) {
                                JsonArray transportsArray = transportsEl.getAsJsonArray();
                                if (transportsArray != null) {
                                    // Each route type is trimmed and mapped through
                                    // StringUtils.getTransportName, and names that are blank
                                    // before or after mapping are dropped.
                                    for (JsonElement transport : transportsArray) {
                                        String name = transport.getAsString();
                                        if (!TextUtils.isEmpty(name)) {
                                            name = name.trim();
                                            name = StringUtils.getTransportName(name);
                                            if (!TextUtils.isEmpty(name)) {
                                                transports.add(name);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (type.equalsIgnoreCase("branch")) {
                    JsonElement pointEl = address.get("point");
                    // lat and lon go straight into LocationPoint in its own order, with no parsing
                    // of a POINT string.
                    if (pointEl != null && pointEl instanceof JsonObject) {
                        JsonObject pointObj = pointEl.getAsJsonObject();
                        if (pointObj != null) {
                            double lat = pointObj.get("lat").getAsDouble();
                            double lon = pointObj.get("lon").getAsDouble();
                            point = new LocationPoint(lat, lon);
                        }
                    }
                }

                // parsePoint never returns null, so once a geometry object is found the item is
                // kept, at (0, 0) if its selection could not be parsed.
                if (geometryObj != null) {
                    point = parsePoint(geometryObj);
                }

                // A null point here means none of the three coordinate sources applied to this
                // item.
                if (point == null) { // объекты без координат пропускаем
                    continue;
                }

                // Later checks override earlier ones, giving POINT over HOUSE over STREET; for
                // example, a branch whose first component is street_number has street, house and
                // company set and becomes POINT.
                SuggestedAddress.AddressType addressType = SuggestedAddress.AddressType.STREET;
                if (house != null) {
                    addressType = SuggestedAddress.AddressType.HOUSE;
                }
                if (company != null) {
                    addressType = SuggestedAddress.AddressType.POINT;
                }
                // This runs after addressType has been chosen, so a building named only through
                // this branch is set to POINT here.
                if (street == null && house == null && company == null && type.equalsIgnoreCase("building")) {
                    // Applies only to a building whose components gave neither street nor house,
                    // so its name becomes the company.
                    JsonElement buildingEl = address.has("name") ? address.get("name") : address.get("full_name");
                    company = buildingEl.getAsString();
                    addressType = SuggestedAddress.AddressType.POINT;
                }

                // The provider is always DOUBLE_GIS, and parseObjectType receives the raw type, so
                // a building or street maps to ORDINAL.
                SuggestedAddressAllaLin suggest = new SuggestedAddressAllaLin(street, house, region, company, city, companyRegion, isBuilding, point, addressType, SearchFacade.SearchProvider.DOUBLE_GIS, parseObjectType(type));
                // Transport names are attached only for station items whose first platform listed
                // route types.
                if (!transports.isEmpty()) {
                    suggest.setTransport(transports);
                }
                out.add(suggest);
            } catch (Exception e) {
                // Any failure while reading one item, such as a missing member or a member of the
                // wrong JSON kind, is logged and skips just that item while the loop continues.
                DebugLogger.getInstance().logException(e);
            }
        }
        return out;
    }

}
