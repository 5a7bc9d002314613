package geo;

/**
 * A city's service area as a closed ring of points (the last point joins the first).
 */
public class Polygon2
{
	private final GeoPoint2[] points;

	public Polygon2(GeoPoint2[] points)
	{
		this.points = points;
	}

	public GeoPoint2[] getPoints()
	{
		return points;
	}
}
