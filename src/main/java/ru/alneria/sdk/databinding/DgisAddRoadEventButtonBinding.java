/*
 * View binding for the dgis_add_road_event_button layout, whose root is a single TextView. The
 * inflate overloads inflate without attaching, add the view to parent if asked, then hand it to
 * bind. bind rejects a null view with a NullPointerException naming rootView, and exposes the same
 * TextView through getRoot and the public dgisAddRoadEventButton field.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.alneria.sdk.R;

/**
 * The binding class for the {@code dgis_add_road_event_button.xml} layout file.
 */
public final class DgisAddRoadEventButtonBinding {
  /**
   * The root view of the existing layout file.
   */
  private final TextView rootView;

  /**
   * The same TextView as the root view.
   */
  public final TextView dgisAddRoadEventButton;

  private DgisAddRoadEventButtonBinding(
      TextView rootView,
      TextView dgisAddRoadEventButton
      ) {
    this.rootView = rootView;
    this.dgisAddRoadEventButton = dgisAddRoadEventButton;
  }

  public static DgisAddRoadEventButtonBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // No child lookup is needed because the root view is the button itself; a root that is not a
    // TextView throws ClassCastException here.
    TextView dgisAddRoadEventButton = (TextView) rootView;
    return new DgisAddRoadEventButtonBinding((TextView) rootView,
        dgisAddRoadEventButton
        );
  }

  public static DgisAddRoadEventButtonBinding inflate(
      LayoutInflater inflater, 
      ViewGroup parent, 
      boolean attachToParent) {
    View view = inflater.inflate(R.layout.dgis_add_road_event_button, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static DgisAddRoadEventButtonBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public TextView getRoot() {
    return rootView;
  }
}
