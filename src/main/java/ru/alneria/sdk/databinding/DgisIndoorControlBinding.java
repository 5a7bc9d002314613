/*
 * View binding for the dgis_indoor_control layout, whose root is a ConstraintLayout containing a
 * scroll view, a container for levels, and top and bottom fade views. bind casts the root once,
 * then looks up four children by ID, failing with a NullPointerException that names the first
 * missing ID. Both inflate overloads end in bind.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.alneria.sdk.R;

/**
 * The binding class for the {@code dgis_indoor_control.xml} layout file.
 */
public final class DgisIndoorControlBinding {
  /**
   * The root view of the existing layout file.
   */
  private final ConstraintLayout rootView;

  /**
   * The same ConstraintLayout as the root view.
   */
  public final ConstraintLayout dgisIndoorControl;

  /**
   * The binding reference to the View with the ID {@code dgisIndoorControlBottomFade}.
   */
  public final View dgisIndoorControlBottomFade;

  /**
   * The binding reference to the LinearLayout with the ID
   * {@code dgisIndoorControlLevelsContainer}.
   */
  public final LinearLayout dgisIndoorControlLevelsContainer;

  /**
   * The binding reference to the ScrollView with the ID {@code dgisIndoorControlScrollView}.
   */
  public final ScrollView dgisIndoorControlScrollView;

  /**
   * The binding reference to the View with the ID {@code dgisIndoorControlTopFade}.
   */
  public final View dgisIndoorControlTopFade;

  private DgisIndoorControlBinding(
      ConstraintLayout rootView,
      ConstraintLayout dgisIndoorControl,
      View dgisIndoorControlBottomFade,
      LinearLayout dgisIndoorControlLevelsContainer,
      ScrollView dgisIndoorControlScrollView,
      View dgisIndoorControlTopFade
      ) {
    this.rootView = rootView;
    this.dgisIndoorControl = dgisIndoorControl;
    this.dgisIndoorControlBottomFade = dgisIndoorControlBottomFade;
    this.dgisIndoorControlLevelsContainer = dgisIndoorControlLevelsContainer;
    this.dgisIndoorControlScrollView = dgisIndoorControlScrollView;
    this.dgisIndoorControlTopFade = dgisIndoorControlTopFade;
  }

  public static DgisIndoorControlBinding bind(View rootView) {
    int id;
    missingId: {
      // The root is also a named field, so it is cast before any lookup. This cast cannot break to
      // the label, so a root of another type throws ClassCastException at once.
      ConstraintLayout dgisIndoorControl = (ConstraintLayout) rootView;

      // Each lookup writes its ID to id first, so the shared error path after the block reports
      // exactly the ID that came back null.
      id = R.id.dgisIndoorControlBottomFade;
      View dgisIndoorControlBottomFade = rootView.findViewById(id);
      if (dgisIndoorControlBottomFade == null) {
        break missingId;
      }

      id = R.id.dgisIndoorControlLevelsContainer;
      LinearLayout dgisIndoorControlLevelsContainer = rootView.findViewById(id);
      if (dgisIndoorControlLevelsContainer == null) {
        break missingId;
      }

      id = R.id.dgisIndoorControlScrollView;
      ScrollView dgisIndoorControlScrollView = rootView.findViewById(id);
      if (dgisIndoorControlScrollView == null) {
        break missingId;
      }

      id = R.id.dgisIndoorControlTopFade;
      View dgisIndoorControlTopFade = rootView.findViewById(id);
      if (dgisIndoorControlTopFade == null) {
        break missingId;
      }

      // rootView and dgisIndoorControl receive the same object, cast twice, so getRoot and the
      // public field always refer to one view.
      return new DgisIndoorControlBinding((ConstraintLayout) rootView, dgisIndoorControl,
          dgisIndoorControlBottomFade, dgisIndoorControlLevelsContainer,
          dgisIndoorControlScrollView, dgisIndoorControlTopFade);
    }
    // getResourceName resolves the numeric ID into a package:id/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static DgisIndoorControlBinding inflate(
      LayoutInflater inflater, 
      ViewGroup parent, 
      boolean attachToParent) {
    // Inflating with attach set to false returns the layout root itself while parent still
    // supplies layout params. If attachToParent is true and parent is null, addView throws.
    View view = inflater.inflate(R.layout.dgis_indoor_control, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static DgisIndoorControlBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }
}
