package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

/**
 * A ring that fills clockwise from startAngle by arcAngle degrees: the time an auction offer has
 * run.
 */
public class ArcView extends View {

    /** Grows the arc of an ArcView from its current angle to the given one. */
    public static class ArcAngleAnimation extends Animation {
        private final ArcView arcView;
        private final float fromAngle;
        private final float toAngle;

        public ArcAngleAnimation(ArcView arcView, float toAngle) {
            this.arcView = arcView;
            this.fromAngle = arcView.arcAngle;
            this.toAngle = toAngle;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            arcView.setArcAngle(fromAngle + (toAngle - fromAngle) * interpolatedTime);
        }
    }

    /** A listener that overrides only the events it needs; the rest do nothing. */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            // nothing to do at the start
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // nothing to do at the end
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing to do on repeat
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float startAngle;
    private float arcAngle;

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        paint.setColor(ContextCompat.getColor(context, R.color.vtm_info_text_color));
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, startAngle, arcAngle, false, paint);
    }
}
