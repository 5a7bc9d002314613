/*
 * View binding for the dgis_add_road_event_lane layout, whose root is a single ImageView with no
 * named fields, so getRoot is the only accessor. Both inflate overloads end in bind, which rejects
 * null and casts to ImageView.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.alneria.sdk.R;

/**
 * The binding class for the {@code dgis_add_road_event_lane.xml} layout file.
 */
public final class DgisAddRoadEventLaneBinding {
  /**
   * The root view of the existing layout file.
   */
  private final ImageView rootView;

  private DgisAddRoadEventLaneBinding(ImageView rootView) {
    this.rootView = rootView;
  }

  public static DgisAddRoadEventLaneBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new DgisAddRoadEventLaneBinding((ImageView) rootView);
  }

  public static DgisAddRoadEventLaneBinding inflate(
      LayoutInflater inflater, 
      ViewGroup parent, 
      boolean attachToParent) {
    // Attaching by hand after inflate keeps the returned view the layout root rather than parent;
    // attachToParent true needs a non-null parent.
    View view = inflater.inflate(R.layout.dgis_add_road_event_lane, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static DgisAddRoadEventLaneBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public ImageView getRoot() {
    return rootView;
  }
}
