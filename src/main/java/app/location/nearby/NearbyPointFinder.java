/*
 * Maps a coordinate to a City by testing it against city zones with GeoUtils.isInsideCity. It
 * searches either a list the caller passes or the cities of the companies from
 * VirtualServiceManager, and it also supplies a position for the selected service's active
 * address. A match is the first city, in list order, whose zone contains the point; distances are
 * never compared.
 */
package app.location.nearby;

import android.location.Location;

import java.util.List;

import app.address2.AddressBeforeCreating;
import app.events.VirtualServiceManager;
import app.map.MapSettings;
import app.util.GeoUtils;
import order_map.GeoPosition;
import city.City;
import company.Company;

public class NearbyPointFinder {
    public static City findNearestPoint(double latitude, double longitude, List<City> points) {
        // A null or empty list gives null, and so does a point that lies inside no city.
        if (points == null || points.isEmpty()) return null;
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        // сначала мы пытаемся найти город, который является дефолтным
        for (City city : points) {
            if (city != null && city.isDefault()) {
                // The point is matched against the city's zone widened by the service radius.
                if (GeoUtils.isInsideCity(location, city, true)) {
                    return city;
                }
            }
        }

        // если дефолтный не нашли, пытаемся просто найти
        for (City city : points) {
            // This second pass goes over the same list and includes the default cities again. Null
            // entries are skipped in both passes.
            if (city != null) {
                if (GeoUtils.isInsideCity(location, city, true)) {
                    return city;
                }
            }
        }
        return null;
    }

    public static City findPointForLocation(AddressBeforeCreating loc, boolean isCityCenter) {
        if (loc == null) return null;
        // Fallback result: a City that carries only a name, taken from the address city or, when
        // that is null, from its subtitle. It is returned when no company city contains the point.
        City city = new City();
        String name = loc.getCity() == null
                ? loc.getSubtitle()
                : loc.getCity();
        city.setName(name);
        Location userLocation = new Location("");
        userLocation.setLatitude(loc.getLatitude());
        userLocation.setLongitude(loc.getLongitude());
        List<Company> companies = VirtualServiceManager.getInstance().getServices();

        for (Company company : companies) {
            if (company == null) continue;
            // With isCityCenter set, only companies marked city-based are searched; otherwise the
            // cities of every company are searched. Companies are walked in the order the manager
            // returns them, and the first match wins.
            if (isCityCenter) {
                if (company.isCityBased() && company.getCities() != null) {
                    for (City cityInCompanyArea : company.getCities()) {
                        if (cityInCompanyArea == null) continue;
                        if (GeoUtils.isInsideCity(userLocation, cityInCompanyArea, true)) {
                            return cityInCompanyArea;
                        }
                    }
                }
            } else {
                if (company.getCities() != null) {
                    for (City cityInCompanyArea : company.getCities()) {
                        if (cityInCompanyArea == null) continue;
                        if (GeoUtils.isInsideCity(userLocation, cityInCompanyArea, true)) {
                            return cityInCompanyArea;
                        }
                    }
                }
            }
        }
        return city;
    }

    //позиция активного адреса выбранного сервиса, иначе позиция из настроек карты
    public static GeoPosition getCurrentPosition() {
        City city = VirtualServiceManager.getInstance().getActiveAddressOfSelectedService();
        // A missing city, missing coordinates or coordinates that fail isValid all fall back to
        // the map's default position.
        if (city == null
                || city.getCoordinates() == null
                || !city.getCoordinates().isValid()) {
            return MapSettings.getInstance().getDefaultPosition();
        } else {
            return new GeoPosition(city.getLatitude(), city.getLongitude());
        }

    }
}
