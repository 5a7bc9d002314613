/*
 * Holds a fixed latitude/longitude box in degrees: the constructor stores the four edges and the
 * getters return them as given.
 */
package geo;

/**
 * A latitude/longitude box in degrees.
 */
public class GeoBounds
{
	private final double minLatitude;
	private final double maxLatitude;
	private final double minLongitude;
	private final double maxLongitude;

	/**
	 * MapMath.getBoundingBox fills it with the centre minus and plus its half-spans.
	 */
	public GeoBounds(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude)
	{
		this.minLatitude = minLatitude;
		this.maxLatitude = maxLatitude;
		this.minLongitude = minLongitude;
		this.maxLongitude = maxLongitude;
	}

	public double getMinLatitude()
	{
		return minLatitude;
	}

	public double getMaxLatitude()
	{
		return maxLatitude;
	}

	public double getMinLongitude()
	{
		return minLongitude;
	}

	public double getMaxLongitude()
	{
		return maxLongitude;
	}
}
