package geo;

import android.location.Location;

/**
 * A latitude/longitude pair in degrees that can measure the distance to another one.
 */
public class LatLng2
{
	private final double latitude;
	private final double longitude;

	public LatLng2(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Distance in metres along the WGS84 ellipsoid, as Location.distanceBetween reports it.
	 */
	public double distanceTo(LatLng2 other)
	{
		float[] results = new float[1];
		Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
		return results[0];
	}
}
