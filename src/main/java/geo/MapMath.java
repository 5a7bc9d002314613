package geo;

import address.model.LocationPoint;

/**
 * Conversions between ground distances and degrees on a spherical earth.
 */
public class MapMath
{
	/** Length of one degree of latitude (and of longitude on the equator) in metres. */
	private static final double METERS_PER_DEGREE = 111320.0;

	/**
	 * Degrees of latitude that the given ground distance spans (the map's callers shift latitudes by it).
	 */
	public static double metersToDegrees(int meters, double latitude)
	{
		return meters / METERS_PER_DEGREE;
	}

	/**
	 * The box that holds the circle of the given radius in metres around the position.
	 */
	public static GeoBounds getBoundingBox(LocationPoint position, double radius)
	{
		double dLat = radius / METERS_PER_DEGREE;
		double dLng = dLat / Math.cos(Math.toRadians(position.getLatitude()));
		return new GeoBounds(position.getLatitude() - dLat, position.getLatitude() + dLat,
				position.getLongitude() - dLng, position.getLongitude() + dLng);
	}
}
