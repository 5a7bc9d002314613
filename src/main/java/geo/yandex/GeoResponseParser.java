/*
 * Turns geocoder JSON responses into lists of SuggestedAddress objects. parseFirst and parseAll
 * descend from the root through response, GeoObjectCollection and featureMember, then hand each
 * member to parseGeoObject. parseGeoObject reads the point, kind and nested address details
 * through small null-tolerant lookup helpers. Parse failures are logged rather than thrown, so
 * callers get back a list, possibly empty, instead of an exception. The class holds no fields, so
 * one instance can be shared.
 */
package geo.yandex;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import address.model.LocationPoint;
import address.model.SuggestedAddress;
import address.model.TitledSuggestedAddress;

import address.search.SearchFacade;

import app.rx.schedulers.DebugLogger;

class GeoResponseParser {
    /**
     * Reads GeoObject.Point.pos and returns null when the object, Point, pos or the string itself
     * is missing or empty.
     */
    private LocationPoint parsePoint(JsonObject geoObject) {
        if (geoObject == null || !geoObject.has("Point")) {
            return null;
        }
        JsonObject point = geoObject.getAsJsonObject("Point");
        JsonElement posJson = point.get("pos");
        if (posJson == null) {
            return null;
        }
        String latLonString = posJson.getAsString();
        if (latLonString == null || latLonString.isEmpty()) {
            return null;
        }

        final String delimiter = " ";
        // For "37.61 55.75" the split gives ["37.61", "55.75"], so index 1 becomes latitude 55.75
        // and index 0 becomes longitude 37.61.
        String[] latLonArr = latLonString.split(delimiter);
        //Response format: lon lat
        double latitude = Double.parseDouble(latLonArr[1]);
        double longitude = Double.parseDouble(latLonArr[0]);

        return new LocationPoint(latitude, longitude);
    }

    /**
     * Empty-string variant of getStringOr, so lookups such as LocalityName never yield null.
     */
    private String getStringOrEmpty(JsonObject parentObject, String key) {
        return getStringOr(parentObject, key, "");
    }

    /**
     * Returns defaultValue when the parent or key is null or the key is absent; a present key is
     * returned through getAsString.
     */
    private String getStringOr(JsonObject parentObject, String key, String defaultValue) {
        if(parentObject == null || key == null) {
            return defaultValue;
        }

        if (!parentObject.has(key)) {
            return defaultValue;
        }

        return parentObject.get(key).getAsString();
    }

    /**
     * Walks every key but the last as a nested object and reads the last key as a string, so any
     * missing link gives null. For {"Thoroughfare", "Premise", "PremiseNumber"} it enters
     * Thoroughfare, then Premise inside the loop, then reads PremiseNumber. A null parent also
     * gives null, which lets callers pass the optional DependentLocality object directly.
     */
    private String getNestedString(JsonObject parentObject, String[] keys) {
        if(parentObject == null || keys.length < 1) {
            return null;
        }

        if (keys.length == 1) {
            return getStringOr(parentObject, keys[0], null);
        }

        if (!parentObject.has(keys[0])) {
            return null;
        }

        JsonObject nestedParent = parentObject.getAsJsonObject(keys[0]);
        // Starts at index 1 because keys[0] is already entered, and stops before the last key,
        // which is read as a string below.
        for (int i = 1; i < keys.length - 1; i++) {
            if (!nestedParent.has(keys[i])) {
                return null;
            }
            nestedParent = nestedParent.getAsJsonObject(keys[i]);
        }

        return getStringOr(nestedParent, keys[keys.length - 1], null);
    }

    /**
     * Maps the geocoder kind to an AddressType: house becomes HOUSE, route and street become
     * STREET, and every other value, listed or not, stays POINT.
     */
    private SuggestedAddress.AddressType parseKind(String precision) {
        SuggestedAddress.AddressType type = SuggestedAddress.AddressType.POINT;
        switch(precision) {
            case "house":
                type = SuggestedAddress.AddressType.HOUSE;
                break;
            case "route":
            case "street":
                type = SuggestedAddress.AddressType.STREET;
                break;
            case "airport":
            case "area":
            case "bridge":
            case "cemetery":
            case "country":
            case "district":
            case "hydro":
            case "km":
            case "locality":
            case "metro":
            case "other":
            case "province":
            case "poi":
            case "railway":
            case "vegetation": break;
        }
        return type;
    }

    /*
    Разбирает один элемент featureMember из ответа геокодера
     */
    private TitledSuggestedAddress parseGeoObject(JsonElement responseObjectJson) throws JsonParseException {
        // A member without GeoObject passes through the null-tolerant steps below and ends in the
        // early return, giving an UNKNOWN result with an empty title.
        JsonObject geoObject = (responseObjectJson.getAsJsonObject() != null) ?
                responseObjectJson.getAsJsonObject().getAsJsonObject("GeoObject")
                : null;
        LocationPoint geoPosition = parsePoint(geoObject);
        String description = getStringOr(geoObject, "description", null);
        JsonObject geocoderMetadata = (geoObject != null) ?
                geoObject.getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData")
                : null;


        String kind = null;
        if (geocoderMetadata != null) {
            kind = geocoderMetadata.get("kind").getAsString();
        }
        SuggestedAddress.AddressType addressType = SuggestedAddress.AddressType.UNKNOWN;
        if (kind != null) {
            addressType = parseKind(kind);
        }

        String address;
        String city;
        String street = null;
        String house;
        // The try covers the address-detail walk; a JsonParseException here falls back to
        // name-only data in the catch block.
        try {
            JsonObject addressDetails = (geocoderMetadata != null) ?
                    geocoderMetadata.getAsJsonObject("AddressDetails").getAsJsonObject("Country")
                    : null;
            address = (addressDetails != null) ?
                    addressDetails.get("AddressLine").getAsString()
                    : null;
            JsonObject administrativeAreaDetails = (addressDetails != null) ?
                    addressDetails.getAsJsonObject("AdministrativeArea")
                    : null;
            JsonElement localityJson = null;
            JsonObject subAreaDetails = null;
            String state;
            String locality;
            String dependentLocality;
            String subArea = "";

            // Locality is looked up under SubAdministrativeArea when that exists, otherwise
            // directly under AdministrativeArea, and with no AdministrativeArea directly under
            // Country.
            if (administrativeAreaDetails != null) {
                state = administrativeAreaDetails.get("AdministrativeAreaName").getAsString();
                subAreaDetails = administrativeAreaDetails.getAsJsonObject("SubAdministrativeArea");
                if (subAreaDetails == null) {
                    localityJson = administrativeAreaDetails.get("Locality");
                } else {
                    localityJson = subAreaDetails.get("Locality");
                    subArea = subAreaDetails.get("SubAdministrativeAreaName").getAsString();
                }
            } else {
                state = "";
                if (addressDetails != null) {
                    localityJson = addressDetails.get("Locality");
                }
            }

            // The area name serves as both address and title here. subArea falls back to the full
            // AddressLine when there is no SubAdministrativeArea or its name is empty, and
            // areaTitle turns a null into an empty string.
            if (!(localityJson instanceof JsonObject)) {
                // Без Locality улица, дом и город не заполняются
                if (subAreaDetails == null || TextUtils.isEmpty(subArea)) {
                    subArea = address;
                }
                String areaTitle = subArea != null ? subArea : "";
                return new TitledSuggestedAddress(
                        null,
                        null,
                        null,
                        subArea,
                        areaTitle,
                        description,
                        geoPosition,
                        addressType,
                        SearchFacade.SearchProvider.YANDEX);
            }

            JsonObject localityDetails = (JsonObject) localityJson;
            JsonObject dependentLocalityDetails = localityDetails.getAsJsonObject("DependentLocality");
            locality = getStringOrEmpty(localityDetails, "LocalityName");

            dependentLocality = dependentLocalityDetails != null? dependentLocalityDetails.get("DependentLocalityName").getAsString() : null;
            // state becomes the city. For POINT and STREET it prefers the locality name, then the
            // sub-area name, and otherwise keeps the administrative area name; other kinds take
            // the locality name even when it is empty. A STREET with empty LocalityName and
            // sub-area "X" gets city "X".
            switch (addressType) {
                case POINT:
                case STREET:
                    if (!TextUtils.isEmpty(locality)) {
                        state = locality;
                    } else if (!TextUtils.isEmpty(subArea)) {
                        state = subArea;
                    }
                    break;
                default:
                    state = locality;
                    break;
            }


            // Street and house come from Locality's Thoroughfare first, and from
            // DependentLocality's Thoroughfare only when that yields null.
            street = getNestedString(localityDetails, new String[]{"Thoroughfare", "ThoroughfareName"});
            if (street == null) {
               street = getNestedString(dependentLocalityDetails, new String[]{"Thoroughfare", "ThoroughfareName"});
            }

            house = getNestedString(localityDetails, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});
            if (house == null) {
                house = getNestedString(dependentLocalityDetails, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});
            }

            // A non-empty name replaces the AddressLine as the address text.
            String name = geoObject.get("name").getAsString();
            if (!TextUtils.isEmpty(name)) {
                address = name;
            }


            // HOUSE fills a missing street from the DependentLocality name and then the object
            // name, looks for a Premise directly under DependentLocality, and finally sets house
            // to an empty string so it is not null. STREET uses the same two street fallbacks.
            switch(addressType) {
                case HOUSE:
                    if (street == null) {
                        street = dependentLocality;
                    }
                    if (house == null) {
                        house = getNestedString(dependentLocalityDetails, new String[]{"Premise", "PremiseNumber"});
                    }
                    if (street == null) {
                        street = name;
                    }
                    if (house == null) {
                        house = "";
                    }
                    break;
                case STREET:
                    if (street == null) {
                        street = dependentLocality;
                    }
                    if (street == null) {
                        street = name;
                    }
                    break;
                default:
                    break;
            }

            // A null or empty state gives an empty city rather than null.
            city = !TextUtils.isEmpty(state) ? state : "";
        } catch (JsonParseException e) {
            DebugLogger.getInstance().logException(e);
            address = geoObject.get("name").getAsString();
            house = null;
            city = null;
        }

        // The title is the raw name, or null when absent, whichever branch set the address.
        String title = getStringOr(geoObject,"name",null);
        if (addressType == SuggestedAddress.AddressType.STREET) {
            geoPosition = null; // Не используем координаты для STREET
        }
        return new TitledSuggestedAddress(
                street,
                house,
                city,
                address,
                title,
                description,
                geoPosition,
                addressType,
                SearchFacade.SearchProvider.YANDEX);
    }

    /*
     * Возвращается только первый найденный адрес
     */
    ArrayList<SuggestedAddress> parseFirst(JsonElement response) {
        // Only featureMember[0] is parsed, so the list holds at most one address; an empty member
        // array makes get(0) throw, which the catch turns into an empty list.
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        if (response == null) {
            return addresses;
        }
        // A missing response, GeoObjectCollection or featureMember makes a lookup throw, which is
        // logged and swallowed here.
        try {
            JsonElement responseJson = response.getAsJsonObject().getAsJsonObject("response");

            JsonArray members = responseJson.getAsJsonObject().getAsJsonObject("GeoObjectCollection")
                    .getAsJsonArray("featureMember");
            JsonElement responseObjectJson = members.get(0);
            TitledSuggestedAddress address = parseGeoObject(responseObjectJson);
            addresses.add(address);
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }
        return addresses;
    }

    ArrayList<SuggestedAddress> parseAll(JsonElement response) {
        // Parses members in order; if one throws, the loop stops and the addresses parsed before
        // it are returned.
        ArrayList<SuggestedAddress> addresses = new ArrayList<SuggestedAddress>();
        if (response == null) {
            return addresses;
        }
        try {
            JsonElement responseJson = response.getAsJsonObject().getAsJsonObject("response");

            JsonArray members = responseJson.getAsJsonObject().getAsJsonObject("GeoObjectCollection")
                    .getAsJsonArray("featureMember");
            for (JsonElement element : members) {
                JsonElement responseObjectJson = element;
                TitledSuggestedAddress address = parseGeoObject(responseObjectJson);
                addresses.add(address);
            }
        } catch (Exception e) {
            DebugLogger.getInstance().logException(e);
        }
        return addresses;
    }
}
