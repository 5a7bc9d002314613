/*
 * Parses a stored address suggestion from JSON, including an optional parent suggestion read the
 * same way, and formats its display name by which geocoder produced it and two flags read from
 * AddressCache. Numeric fields map to enums by position, the source field by its string value.
 */
package suggest;

import android.text.TextUtils;

import app.cache.AddressCache;

import com.google.gson.JsonObject;

import app.saved.SavedAddressesImporter;

import geo.GeoPoint2;

class SuggestItem {


	private enum AddressType {
		Street,
		POI,
		House;

		/**
		 * Ordinals past the end give null; a negative ordinal throws from the array access.
		 */
		public static AddressType fromOrdinal(int ordinal) {
			if (ordinal < values().length) {
				return values()[ordinal];
			}
			return null;
		}
	}


	private enum SourceType {
		YANDEX_TYPE("yandex"),
		LOCAL_DB_TYPE("local_db"),
		TM_TYPE("tm"),
		UNRECOGNIZED_TYPE("unrecognized"),
		TWOGIS_TYPE("2gis");

		private final String value;

		SourceType(String value) {
			this.value = value;
		}

		/**
		 * Compares with each constant's string form, so unknown or null text gives
		 * UNRECOGNIZED_TYPE rather than null.
		 */
		public static SourceType fromValue(String value) {
			for (SourceType sourceType : values()) {
				if (sourceType.toString().equals(value)) {
					return sourceType;
				}
			}
			return UNRECOGNIZED_TYPE;
		}

		@Override
		public String toString() {
			return value;
		}
	}


	private enum ItemType {
		GEO_INFO_TYPE,
		ADDRESS_ITEM_TYPE;

		public static ItemType fromOrdinal(int ordinal) {
			if (ordinal < values().length) {
				return values()[ordinal];
			}
			return null;
		}
	}


	private enum GeocoderType {
		Unknown,
		Yandex,
		LocalDB,
		TM,
		YandexSprav,
		DGisGeoSearch,
		DGisCompanySearch,
		DGisTransportSearch,
		Google;

		public static GeocoderType fromOrdinal(int ordinal) {
			if (ordinal < values().length) {
				return values()[ordinal];
			}
			return null;
		}
	}


	private ItemType type;
	private String street;
	private String house;
	private String city;
	private String poi;
	private String description;
	private GeoPoint2 geoPoint;
	private boolean fromMap;
	private String district;
	private GeocoderType geocoderType;
	private AddressType addressType;
	private String name;
	private SourceType sourceType;
	private SuggestItem parent;


	SuggestItem(JsonObject json) {
		// suggest_item_type, geo_point, is_from_map and geocoder_type are required and throw when
		// absent, while the type, name and source type fields are optional and stay null.
		type = ItemType.fromOrdinal(json.get("suggest_item_type").getAsInt());
		street = SavedAddressesImporter.getOptionalString("street", json);
		house = SavedAddressesImporter.getOptionalString("house", json);
		city = SavedAddressesImporter.getOptionalString("city", json);
		poi = SavedAddressesImporter.getOptionalString("poi", json);
		description = SavedAddressesImporter.getOptionalString("description", json);

		JsonObject geoPointJson = json.getAsJsonObject("geo_point");
		double latitude = geoPointJson.get("latitude").getAsDouble();
		double longitude = geoPointJson.get("longitude").getAsDouble();
		geoPoint = new GeoPoint2(latitude, longitude);

		fromMap = json.get("is_from_map").getAsBoolean();
		district = SavedAddressesImporter.getOptionalString("district", json);
		geocoderType = GeocoderType.fromOrdinal(json.get("geocoder_type").getAsInt());
		addressType = json.has("type_field") ? AddressType.fromOrdinal(json.get("type_field").getAsInt()) : null;
		name = json.has("name_field") ? json.get("name_field").getAsString() : null;
		sourceType = json.has("source_type_field") ? SourceType.fromValue(json.get("source_type_field").getAsString()) : null;

		parent = null;
		// getAsJsonObject gives null for a missing key, which ends the recursion; a present parent
		// is parsed by the same rules.
		JsonObject parentJson = json.getAsJsonObject("parent_field");
		if (parentJson != null) {
			parent = new SuggestItem(parentJson);
		}
	}


	private String formatFullAddress() {
		// With city C, street S and house 5 the result is C, S, 5, or 5, S, C when the flag is
		// set; without a house the same two orders apply to city and street.
		boolean houseBeforeStreet = AddressCache.getInstance().hasKey("house_before_street");
		if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(city)) {
			if (TextUtils.isEmpty(house)) {
				return !houseBeforeStreet
					? city + ", " + street
					: street + ", " + city;
			}
			// With houseBeforeStreet set, the house number leads the result.
			return !houseBeforeStreet
				? city + ", " + street + ", " + house
				: house + ", " + street + ", " + city;
		}
		// Street present but city empty returns the street, so the street check below is
		// reached only when street is empty.
		if (!TextUtils.isEmpty(street) && TextUtils.isEmpty(city)) {
			return street;
		}
		if (!TextUtils.isEmpty(street)) {
			return street;
		}
		// With no street the city alone is returned, which may be null.
		return city;
	}


	private String getCity() {
		return city;
	}


	String formatDisplayName() {
		String result;
		// For the LocalDB and TM geocoders only POI entries get the full address and other types
		// show just the city; geocoderType must be set, since equals is called on it.
		if (geocoderType.equals(GeocoderType.LocalDB) || geocoderType.equals(GeocoderType.TM)) {
			if (addressType == AddressType.POI) {
				result = formatFullAddress();
			} else {
				result = getCity();
			}
		} else {
			boolean maybeCompanyOrTransport = geocoderType == GeocoderType.DGisGeoSearch
				|| geocoderType == GeocoderType.DGisCompanySearch
				|| geocoderType == GeocoderType.DGisTransportSearch;

			result = city;
			// Other geocoders start from the city and add detail only when a POI is present and
			// differs from the city ignoring case: street and house, street alone, or the POI, so
			// city C with POI P and no street gives C, P.
			if (city != null && poi != null && !city.equalsIgnoreCase(poi)) {
				if (!TextUtils.isEmpty(street)) {
					if (!TextUtils.isEmpty(house)) {
						result = city + ", " + street + ", " + house;
					} else {
						result = city + ", " + street;
					}
				} else {
					result = city + ", " + poi;
				}
			}

			// For the three geocoder types in maybeCompanyOrTransport a missing city makes the
			// district the whole result.
			if (maybeCompanyOrTransport && district != null && city == null) {
				result = district;
			}
			// Another AddressCache key; the district is appended only when the city exists, so C,
			// S, 5 becomes C, S, 5, D.
			boolean showDistrict = AddressCache.getInstance().hasKey("twogis_show_region");
			if (maybeCompanyOrTransport && showDistrict && !TextUtils.isEmpty(district) && city != null) {
				// result starts from the city here, so the district is not repeated.
				result += ", " + district;
			}
		}
		return result;
	}


	GeoPoint2 getGeoPoint() {
		return geoPoint;
	}


	public boolean isFromMap() {
		return fromMap;
	}
}
