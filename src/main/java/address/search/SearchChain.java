/*
 * Finds addresses near a map position by calling several backends (LocalAddressSearch,
 * NearbyAddressSearch with different flag sets, AllaLinSearch, ReverseGeocoder and
 * geo.yandex.ReverseGeocoder) and merging what they return. The single-backend helpers at the
 * bottom each wrap one call. The combined methods above them either join two helpers' lists (the
 * "And" names) or call the second helper only when the first list is empty (the "Then" names).
 * Most results pass through AddressSorter.sortByDistance with the same pos before they are
 * returned. Every call runs synchronously on the caller's thread, and searchGeocoder can add a
 * one-second sleep.
 */
package address.search;

import android.os.SystemClock;

import java.util.ArrayList;

import address.model.LocationPoint;
import address.model.SuggestedAddress;
import gis.AllaLinSearch;
import address.search2.LocalAddressSearch;
import app.address3.NearbyAddressSearch;
import app.geocoder.ReverseGeocoder;
import ru.zenrenix.taxophone.TaxophoneApplication;

class SearchChain {
	
	/**
	 * Both backends are always queried, one after the other. The geocoder list is appended to the
	 * ZenreNix list in place, so that list must be mutable, and the merged list is passed through
	 * AddressSorter again. Nothing here removes an address that both sources return.
	 */
	ArrayList<SuggestedAddress> searchZenreNixAndGeocoder(LocationPoint pos, double distance) {
		ArrayList<SuggestedAddress> zenreNixResult = searchZenreNix(pos, distance);
        ArrayList<SuggestedAddress> geocoderResult = searchGeocoder(pos);

        zenreNixResult.addAll(geocoderResult);

        return AddressSorter.sortByDistance(pos, zenreNixResult);
	}

    /**
     * 2GIS is queried only when the ZenreNix search finds nothing.
     */
    ArrayList<SuggestedAddress> searchZenreNixThenAllaLin(LocationPoint pos, double localDistance, double distance2GIS) {
        // With any ZenreNix hit inside localDistance, distance2GIS is never used. With none, the
        // 2GIS radius alone decides what comes back.
        ArrayList<SuggestedAddress> zenreNixResult = searchZenreNix(pos, localDistance);

        if (zenreNixResult.isEmpty()) {
            zenreNixResult.addAll(searchAllaLin(pos, distance2GIS));
        }

        return AddressSorter.sortByDistance(pos, zenreNixResult);
    }

    /**
     * The geocoder takes no radius, so localDistance bounds only the ZenreNix search. A first
     * result of even one item suppresses the geocoder call.
     */
    ArrayList<SuggestedAddress> searchZenreNixThenGeocoder(LocationPoint pos, double localDistance) {
        ArrayList<SuggestedAddress> zenreNixResult = searchZenreNix(pos, localDistance);

        if (zenreNixResult.isEmpty()) {
            zenreNixResult.addAll(searchGeocoder(pos));
        }

        return AddressSorter.sortByDistance(pos, zenreNixResult);
    }

    /**
     * Makes one NearbyAddressSearch call. It differs from searchYandexOnly only in the second flag
     * and from searchLocalDatabase only in the first.
     */
    ArrayList<SuggestedAddress> searchYandexAndOffline(LocationPoint pos, double distance) {
        ArrayList<SuggestedAddress> internetResults = NearbyAddressSearch.searchNearby(pos, distance, true, true, false);
        return AddressSorter.sortByDistance(pos, internetResults);
    }

    ArrayList<SuggestedAddress> searchLocalAndGeocoder(LocationPoint pos, double distance) {
        ArrayList<SuggestedAddress> offlineResults = searchLocalDatabase(pos, distance);
        ArrayList<SuggestedAddress> geocodingResults = searchGeocoder(pos);

        offlineResults.addAll(geocodingResults);

        return AddressSorter.sortByDistance(pos, offlineResults);
    }

    /**
     * Falls back to 2GIS only on an empty local result. The two radii are independent, so the
     * fallback can search a wider area than the local pass.
     */
    ArrayList<SuggestedAddress> searchLocalThenAllaLin(LocationPoint pos, double localDistance, double distance2GIS) {
        ArrayList<SuggestedAddress> offlineResult = searchLocalDatabase(pos, localDistance);

        if (offlineResult.isEmpty()) {
            offlineResult.addAll(searchAllaLin(pos, distance2GIS));
        }

        return AddressSorter.sortByDistance(pos, offlineResult);
    }

    ArrayList<SuggestedAddress> searchLocalThenGeocoder(LocationPoint pos, double distance) {
        ArrayList<SuggestedAddress> offlineResult = searchLocalDatabase(pos, distance);

        if (offlineResult.isEmpty()) {
            offlineResult.addAll(searchGeocoder(pos));
        }

        return AddressSorter.sortByDistance(pos, offlineResult);
    }

    /**
     * Combines at most one near hit from searchFirstResult with every result of the far
     * NearbyAddressSearch call, and the far call runs even when a near hit exists. Example: with
     * nearDistance 50 and farDistance 500, the reverse-geocoded address plus each far result are
     * returned, so the same place can appear twice.
     */
    ArrayList<SuggestedAddress> searchFirstAndYandex(LocationPoint pos, double nearDistance, double farDistance) {
        ArrayList<SuggestedAddress> nearbyIfNotFar = searchFirstResult(pos, nearDistance);
        ArrayList<SuggestedAddress> farYandexResults = NearbyAddressSearch.searchNearby(pos, farDistance, true, false, false);

        // Only the far list needs the null check, because searchFirstResult returns a list on
        // every path.
        if (farYandexResults != null && !farYandexResults.isEmpty()) {
            nearbyIfNotFar.addAll(farYandexResults);
        }

        return AddressSorter.sortByDistance(pos, nearbyIfNotFar);
    }

    ArrayList<SuggestedAddress> searchFirstAndLocal(LocationPoint pos, double nearDistance, double farDistance) {
        ArrayList<SuggestedAddress> nearbyIfNotFar = searchFirstResult(pos, nearDistance);
        ArrayList<SuggestedAddress> farOfflineResults = searchLocalDatabase(pos, farDistance);

        if (farOfflineResults != null && !farOfflineResults.isEmpty()) {
            nearbyIfNotFar.addAll(farOfflineResults);
        }

        return AddressSorter.sortByDistance(pos, nearbyIfNotFar);
    }

    ArrayList<SuggestedAddress> searchFirstAndGeocoder(LocationPoint pos, double radius) {
        ArrayList<SuggestedAddress> nearbyIfNotFar = searchFirstResult(pos, radius);
        ArrayList<SuggestedAddress> geocodingResults = searchGeocoder(pos);

        if (geocodingResults != null && !geocodingResults.isEmpty()) {
            nearbyIfNotFar.addAll(geocodingResults);
        }

        return AddressSorter.sortByDistance(pos, nearbyIfNotFar);
    }

    /**
     * Unlike searchFirstAndYandex, the far search is skipped once searchFirstResult finds an
     * address. The result therefore holds either exactly one near address or only far results.
     */
    ArrayList<SuggestedAddress> searchFirstThenYandex(LocationPoint pos, double nearDistance, double farDistance) {
        ArrayList<SuggestedAddress> nearestSingle = searchFirstResult(pos, nearDistance);

        if (nearestSingle.isEmpty()) {
            nearestSingle.addAll(NearbyAddressSearch.searchNearby(pos, farDistance, true, false, false));
        }

        return AddressSorter.sortByDistance(pos, nearestSingle);
    }

    ArrayList<SuggestedAddress> searchFirstThenGeocoder(LocationPoint pos, double distance) {
        ArrayList<SuggestedAddress> nearestSingle = searchFirstResult(pos, distance);

        if (nearestSingle.isEmpty()) {
            nearestSingle.addAll(searchGeocoder(pos));
        }

        return AddressSorter.sortByDistance(pos, nearestSingle);
    }

    /**
     * Differs from searchLocalDatabase only in the third NearbyAddressSearch flag.
     */
    ArrayList<SuggestedAddress> searchLocalStrict(LocationPoint pos, double distance) {
        ArrayList<SuggestedAddress> offlineResult = NearbyAddressSearch.searchNearby(pos, distance, false, true, true);
        return AddressSorter.sortByDistance(pos, offlineResult);
    }
	
	ArrayList<SuggestedAddress> searchAllaLin(LocationPoint pos, double searchRadius) {
        // The request uses fixed field and object-type lists and asks for distance sorting with
        // the sort-point flag set.
        String fields = "items.address,items.adm_div,items.point,items.full_address_name,items.geometry.selection";
        String types = "attraction,building,street,gate,parking,adm_div.place";
        String sort = "distance";
        boolean sortPoint = true;

        // The point is sent as "longitude,latitude" in Double's default text form. The radius is
        // truncated toward zero by the int cast, so 1500.9 becomes 1500 and 0.9 becomes 0.
        ArrayList<SuggestedAddress> result = AllaLinSearch.search(null,
                pos.getLongitude() + "," + pos.getLatitude(),
                (int) searchRadius,
                fields, types, "discovery", sort, sortPoint ? "1" : "0",
                null, null, SearchSettings.getTwogisApiKey(),
                null, null, null);
        return AddressSorter.sortByDistance(pos, result);
    }
    
    ArrayList<SuggestedAddress> searchYandexOnly(LocationPoint pos, double distance) {
        ArrayList<SuggestedAddress> internetResults = NearbyAddressSearch.searchNearby(pos, distance, true, false, false);
        return AddressSorter.sortByDistance(pos, internetResults);
    }

    ArrayList<SuggestedAddress> searchZenreNix(LocationPoint pos, double expandedDistance) {
        ArrayList<SuggestedAddress> inputResults = LocalAddressSearch.searchLocal(pos, expandedDistance, TaxophoneApplication.instance());
        return AddressSorter.sortByDistance(pos, inputResults);
    }

    ArrayList<SuggestedAddress> searchLocalDatabase(LocationPoint pos, double distance) {
        ArrayList<SuggestedAddress> offlineResult = NearbyAddressSearch.searchNearby(pos, distance, false, true, false);
        return AddressSorter.sortByDistance(pos, offlineResult);
    }

    /**
     * Returns at most one address: the reverse-geocode hit, else the first nearby result; an
     * empty list when both fail.
     */
    ArrayList<SuggestedAddress> searchFirstResult(final LocationPoint pos, double radius) {
        // The radius is truncated to int for the reverse geocoder but is passed as a double to
        // NearbyAddressSearch below.
        final SuggestedAddress reverseResult = ReverseGeocoder.reverseGeocode(pos, (int) radius);

        if (reverseResult != null) {
            // The local is final so the anonymous list initializer can read it. The double-brace
            // form builds a one-element list.
            return new ArrayList<SuggestedAddress>() {{
                add(reverseResult);
            }};
        }

        // Reached only when reverse geocoding returned null. The nearby list is not sorted here,
        // so get(0) is whichever element the search returned first.
        final ArrayList<SuggestedAddress> nearbyResults = NearbyAddressSearch.searchNearby(pos, radius, false, true, false);

        if (nearbyResults != null && !nearbyResults.isEmpty()) {
            return new ArrayList<SuggestedAddress>() {{
                add(nearbyResults.get(0));
            }};
        }

        // Returns an empty list, not null; the "Then" and "And" callers use the result without a
        // null check.
        return new ArrayList<>();
    }

    ArrayList<SuggestedAddress> searchGeocoder(LocationPoint pos) {
        // Outside the geocoder's area: pause, then return no results
        if (!geo.yandex.ReverseGeocoder.isInsideArea(pos)) {
            // The sleep blocks the calling thread for one second. Any method that reaches
            // searchGeocoder for a position outside the area takes at least that long to return.
            SystemClock.sleep(1000L);
            return new ArrayList<>();
        }

        ArrayList<SuggestedAddress> geoCodeResults = geo.yandex.ReverseGeocoder.reverseGeocode(pos);
        return AddressSorter.sortByDistance(pos, geoCodeResults);
    }
}
