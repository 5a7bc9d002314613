/*
 * Implements osmdroid's PointAccepter sequence (init, add for each point, end), plus a draw call
 * on a Canvas and a position setter taking a double array.
 */
package overlay;

import android.graphics.Canvas;

import org.osmdroid.util.PointAccepter;

public class MapOverlay implements PointAccepter {

    public void draw(Canvas canvas) {
        throw null;
    }

    @Override
    public void init() {
        throw null;
    }

    @Override
    public void add(long x, long y) {
        throw null;
    }

    @Override
    public void end() {
        throw null;
    }

    public void setPosition(double[] latLon) {
        throw null;
    }
}
