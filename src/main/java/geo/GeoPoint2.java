package geo;

/**
 * A vertex of a city's service area, in degrees.
 */
public class GeoPoint2
{
	private final double latitude;
	private final double longitude;

	public GeoPoint2(double latitude, double longitude)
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
}
