/*
 * Keeps one Matrix that maps the drawable into the view. resetZoom fits and centres the image at
 * zoom 1. The scale detector post-scales the matrix around the pinch focus while currentZoom
 * tracks the total, and the gesture detector post-translates it for panning or resets it on a
 * double tap. Both detectors see every touch event, and a size change fits the image again.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that zooms with two fingers (from 1x up to the maximum zoom) and pans with one.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float maxZoom = 3f;
    /**
     * Zoom relative to the fitted image; 1 means fitted, and pinches keep it between 1 and
     * maxZoom.
     */
    private float currentZoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The matrix scale type makes the view draw through imageMatrix instead of fitting the
        // image itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the product stays in range: with currentZoom 2 and maxZoom 3,
                // a factor of 1.8 becomes min(1.8, 1.5) = 1.5, so zoom reaches exactly 3; a factor
                // of 0.3 becomes max(0.5, 0.3) = 0.5, which brings zoom back to 1.
                float factor = Math.max(1f / currentZoom, Math.min(detector.getScaleFactor(), maxZoom / currentZoom));
                currentZoom *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted zoom panning is ignored; the scroll distances are previous minus
                // current position, so they are negated to move the image with the finger.
                if (currentZoom > 1f) {
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(imageMatrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        // Values below 1 become 1, so zooming out past the fitted size is never allowed.
        this.maxZoom = Math.max(1f, maxZoom);
    }

    /**
     * Back to the whole image fitted into the view.
     */
    public void resetZoom() {
        currentZoom = 1f;
        imageMatrix.reset();
        // Without a drawable, or before the view has a size, the matrix stays the identity.
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            // For example, a 1000x500 view and a 2000x500 drawable give scale min(0.5, 1) = 0.5
            // and an offset of (0, 125), which centres the 1000x250 image.
            float scale = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(), (float) getHeight() / getDrawable().getIntrinsicHeight());
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((getWidth() - getDrawable().getIntrinsicWidth() * scale) / 2f, (getHeight() - getDrawable().getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(imageMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so later move and up events keep arriving at
        // both detectors.
        return true;
    }
}
