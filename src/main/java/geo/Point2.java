/*
 * Immutable integer point with a strict order: isBefore compares x first, breaks ties on y, and
 * answers false for null or equal points.
 */
package geo;

public class Point2
{
	private final int x;
	private final int y;

	public Point2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public static Point2 origin()
	{
		return new Point2(0, 0);
	}

	@SuppressWarnings("SimplifiableIfStatement")
	public boolean isBefore(Point2 p)
	{
		if (p == null) {
			return false;
		}
		if (x < p.x) {
			return true;
		}
		if (x > p.x) {
			return false;
		}
		return y < p.y;
	}
}
