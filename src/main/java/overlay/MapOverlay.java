package overlay;

import android.graphics.Canvas;

import org.osmdroid.util.PointAccepter;

public class MapOverlay implements PointAccepter {

    public void draw(Canvas canvas) {
        throw null;
    }

    @Override
    public void a() {
        throw null;
    }

    @Override
    public void add(long x, long y) {
        throw null;
    }

    @Override
    public void c() {
        throw null;
    }

    public void setPosition(double[] latLon) {
        throw null;
    }
}
