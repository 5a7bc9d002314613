/*
 * View binding for the dgis_add_road_event_marker layout, whose root is a single ImageView exposed
 * by both getRoot and the dgisAddRoadEventMarker field. The inflate overloads create the view,
 * attach it if asked, and pass it to bind, which rejects null and casts.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.alneria.sdk.R;

/**
 * The binding class for the {@code dgis_add_road_event_marker.xml} layout file.
 */
public final class DgisAddRoadEventMarkerBinding {
  /**
   * The root view of the existing layout file.
   */
  private final ImageView rootView;

  /**
   * The same ImageView as the root view.
   */
  public final ImageView dgisAddRoadEventMarker;

  private DgisAddRoadEventMarkerBinding(ImageView rootView, ImageView dgisAddRoadEventMarker) {
    this.rootView = rootView;
    this.dgisAddRoadEventMarker = dgisAddRoadEventMarker;
  }

  public static DgisAddRoadEventMarkerBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The marker is the root itself, so both fields hold one object; a root of another type throws
    // ClassCastException.
    ImageView dgisAddRoadEventMarker = (ImageView) rootView;
    return new DgisAddRoadEventMarkerBinding((ImageView) rootView,
        dgisAddRoadEventMarker
        );
  }

  public static DgisAddRoadEventMarkerBinding inflate(
      LayoutInflater inflater, 
      ViewGroup parent, 
      boolean attachToParent) {
    View view = inflater.inflate(R.layout.dgis_add_road_event_marker, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /**
   * Passes a null parent without attaching, so the root gets no layout params from a parent.
   */
  public static DgisAddRoadEventMarkerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public ImageView getRoot() {
    return rootView;
  }
}
