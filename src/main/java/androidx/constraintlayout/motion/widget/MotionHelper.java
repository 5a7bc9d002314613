/*
 * Extends ConstraintHelper and listens for MotionLayout transitions, reading two optional boolean
 * XML attributes, onShow and onHide, when it is created. setProgress stores a progress value and
 * passes it to applyProgress for each view the helper references, or for every non-helper sibling
 * when it references none. applyProgress, drawHelper and the three transition callbacks are empty
 * here, so nothing visible happens unless they are overridden.
 */
package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

public class MotionHelper extends ConstraintHelper  implements MotionLayout.TransitionListener {
  private boolean onShow;
  private boolean onHide;
  private float progress;
  protected View[] views;
  public float getProgress() {
    return this.progress;
  }
  protected MotionHelper() {
    super(null);
  }
  public MotionHelper(Context context) {
    super(context);
  }
  public MotionHelper(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public MotionHelper(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
  @Override
  protected void init(AttributeSet attrs) {
    super.init(attrs);
    // With no attributes, both flags keep their default of false.
    if (attrs != null) {
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MotionHelper);
      int N = a.getIndexCount();
      for (int i = 0; i < N; i++) {
        int attr = a.getIndex(i);
        if (attr == R.styleable.MotionHelper_onShow) {
          onShow = a.getBoolean(attr, onShow);
        } else if (attr == R.styleable.MotionHelper_onHide) {
          onHide = a.getBoolean(attr, onHide);
        } 
      } 
      a.recycle();
    } 
  }
  public void setProgress(float progress) {
    this.progress = progress;
    // The mCount referenced views are resolved again on every call, which requires the parent to
    // be a ConstraintLayout or the cast fails.
    if (this.mCount > 0) {
      this.views = getViews((ConstraintLayout) (getParent()));
      for (int i = 0; i < this.mCount; i++) {
        View v = this.views[i];
        applyProgress(v, progress);
      } 
    } else {
      // Here the parent only needs to be a ViewGroup, and the progress reaches all of its children
      // except helpers.
      ViewGroup par = (ViewGroup) getParent();
      for (int i = 0; i < par.getChildCount(); i++) {
        View v = par.getChildAt(i);
        // Skipping helpers means this helper and any other MotionHelper never receive the
        // progress.
        if ((v instanceof MotionHelper)) {
          continue;
        }
        applyProgress(v, progress);
      } 
    } 
  }
  public boolean isEnabledByDefault() {
    return false;
  }
  @Override public void onTransitionChange(MotionLayout layout, int currentId, int nextId, float progress) {  }
  @Override public void onTransitionStarted(MotionLayout layout, int startId, int endId) {  }
  @Override public void onTransitionCompleted(MotionLayout layout, int currentId) {  }
  public void drawHelper(Canvas canvas) {  }
  public void applyProgress(View view, float progress) {  }
  public boolean getOnHide() {
  return onHide;
}
  public boolean getOnShow() {
  return onShow;
}
}
