/*
 * View binding for the dgis_add_road_event_card layout, whose root is a LinearLayout. It holds a
 * description EditText, three lane sub-bindings, event-type and lane labels with their containers,
 * and a spacer. bind looks up each required view by ID in a fixed order and wraps the three lane
 * views in DgisAddRoadEventLaneBinding, and both inflate overloads funnel into bind. Any missing
 * view aborts the whole binding with a NullPointerException that names that ID.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.alneria.sdk.R;

/**
 * The binding class for the {@code dgis_add_road_event_card.xml} layout file.
 */
public final class DgisAddRoadEventCardBinding {
  /**
   * The root view of the existing layout file.
   */
  private final LinearLayout rootView;

  /**
   * The binding reference to the EditText with the ID {@code dgisAddRoadEventCardDescription}.
   */
  public final EditText dgisAddRoadEventCardDescription;

  /**
   * The binding reference to the view with the ID {@code dgisAddRoadEventCardEventLane0}.
   */
  public final DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane0;

  /**
   * The binding reference to the view with the ID {@code dgisAddRoadEventCardEventLane1}.
   */
  public final DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane1;

  /**
   * The binding reference to the view with the ID {@code dgisAddRoadEventCardEventLane2}.
   */
  public final DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane2;

  /**
   * The binding reference to the TextView with the ID {@code dgisAddRoadEventCardEventTypeText}.
   */
  public final TextView dgisAddRoadEventCardEventTypeText;

  /**
   * The binding reference to the LinearLayout with the ID
   * {@code dgisAddRoadEventCardEventTypesContainer}.
   */
  public final LinearLayout dgisAddRoadEventCardEventTypesContainer;

  /**
   * The binding reference to the TextView with the ID {@code dgisAddRoadEventCardLaneText}.
   */
  public final TextView dgisAddRoadEventCardLaneText;

  /**
   * The binding reference to the LinearLayout with the ID
   * {@code dgisAddRoadEventCardLanesContainer}.
   */
  public final LinearLayout dgisAddRoadEventCardLanesContainer;

  /**
   * The binding reference to the View with the ID {@code dgisAddRoadEventCardSpacer}.
   */
  public final View dgisAddRoadEventCardSpacer;

  /**
   * Private, so instances come only from bind, which checks every lookup for null first; all
   * fields are therefore non-null once an instance exists.
   */
  private DgisAddRoadEventCardBinding(
      LinearLayout rootView,
      EditText dgisAddRoadEventCardDescription,
      DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane0,
      DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane1,
      DgisAddRoadEventLaneBinding dgisAddRoadEventCardEventLane2,
      TextView dgisAddRoadEventCardEventTypeText,
      LinearLayout dgisAddRoadEventCardEventTypesContainer,
      TextView dgisAddRoadEventCardLaneText,
      LinearLayout dgisAddRoadEventCardLanesContainer,
      View dgisAddRoadEventCardSpacer
      ) {
    this.rootView = rootView;
    this.dgisAddRoadEventCardDescription = dgisAddRoadEventCardDescription;
    this.dgisAddRoadEventCardEventLane0 = dgisAddRoadEventCardEventLane0;
    this.dgisAddRoadEventCardEventLane1 = dgisAddRoadEventCardEventLane1;
    this.dgisAddRoadEventCardEventLane2 = dgisAddRoadEventCardEventLane2;
    this.dgisAddRoadEventCardEventTypeText = dgisAddRoadEventCardEventTypeText;
    this.dgisAddRoadEventCardEventTypesContainer = dgisAddRoadEventCardEventTypesContainer;
    this.dgisAddRoadEventCardLaneText = dgisAddRoadEventCardLaneText;
    this.dgisAddRoadEventCardLanesContainer = dgisAddRoadEventCardLanesContainer;
    this.dgisAddRoadEventCardSpacer = dgisAddRoadEventCardSpacer;
  }

  /**
   * Unlike the single-view bindings, rootView is not null-checked here, so a null root fails at
   * the first findViewById with a plain NullPointerException instead of the labeled message.
   */
  public static DgisAddRoadEventCardBinding bind(View rootView) {
    int id;
    // The labeled block gives all nine lookups one shared error path. Each lookup stores its
    // resource ID in id before searching, and break missingId jumps past the return with id still
    // holding the first ID that was not found.
    missingId: {
      id = R.id.dgisAddRoadEventCardDescription;
      // findViewById searches the root and its descendants, and the result is cast to the declared
      // type on assignment. A view with this ID but a different class therefore throws
      // ClassCastException instead of taking the missing-ID path.
      EditText dgisAddRoadEventCardDescription = rootView.findViewById(id);
      if (dgisAddRoadEventCardDescription == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardEventLane0;
      View dgisAddRoadEventCardEventLane0 = rootView.findViewById(id);
      if (dgisAddRoadEventCardEventLane0 == null) {
        break missingId;
      }
      // Each lane view is wrapped as soon as it is found, and DgisAddRoadEventLaneBinding.bind
      // casts it to ImageView, so a lane of another class fails here.
      DgisAddRoadEventLaneBinding binding_dgisAddRoadEventCardEventLane0 = DgisAddRoadEventLaneBinding.bind(dgisAddRoadEventCardEventLane0);

      id = R.id.dgisAddRoadEventCardEventLane1;
      View dgisAddRoadEventCardEventLane1 = rootView.findViewById(id);
      if (dgisAddRoadEventCardEventLane1 == null) {
        break missingId;
      }
      DgisAddRoadEventLaneBinding binding_dgisAddRoadEventCardEventLane1 = DgisAddRoadEventLaneBinding.bind(dgisAddRoadEventCardEventLane1);

      id = R.id.dgisAddRoadEventCardEventLane2;
      View dgisAddRoadEventCardEventLane2 = rootView.findViewById(id);
      if (dgisAddRoadEventCardEventLane2 == null) {
        break missingId;
      }
      DgisAddRoadEventLaneBinding binding_dgisAddRoadEventCardEventLane2 = DgisAddRoadEventLaneBinding.bind(dgisAddRoadEventCardEventLane2);

      id = R.id.dgisAddRoadEventCardEventTypeText;
      TextView dgisAddRoadEventCardEventTypeText = rootView.findViewById(id);
      if (dgisAddRoadEventCardEventTypeText == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardEventTypesContainer;
      LinearLayout dgisAddRoadEventCardEventTypesContainer = rootView.findViewById(id);
      if (dgisAddRoadEventCardEventTypesContainer == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardLaneText;
      TextView dgisAddRoadEventCardLaneText = rootView.findViewById(id);
      if (dgisAddRoadEventCardLaneText == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardLanesContainer;
      LinearLayout dgisAddRoadEventCardLanesContainer = rootView.findViewById(id);
      if (dgisAddRoadEventCardLanesContainer == null) {
        break missingId;
      }

      id = R.id.dgisAddRoadEventCardSpacer;
      View dgisAddRoadEventCardSpacer = rootView.findViewById(id);
      if (dgisAddRoadEventCardSpacer == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. The root is cast to LinearLayout, so a root
      // of another type throws ClassCastException even when every child was found.
      return new DgisAddRoadEventCardBinding((LinearLayout) rootView, dgisAddRoadEventCardDescription,
          binding_dgisAddRoadEventCardEventLane0, binding_dgisAddRoadEventCardEventLane1,
          binding_dgisAddRoadEventCardEventLane2, dgisAddRoadEventCardEventTypeText,
          dgisAddRoadEventCardEventTypesContainer, dgisAddRoadEventCardLaneText,
          dgisAddRoadEventCardLanesContainer, dgisAddRoadEventCardSpacer);
    }
    // getResourceName turns the failing numeric ID into its full name in the form
    // package:id/entry, for example the entry dgisAddRoadEventCardSpacer when the spacer is
    // missing. An ID unknown to these resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static DgisAddRoadEventCardBinding inflate(
      LayoutInflater inflater, 
      ViewGroup parent, 
      boolean attachToParent) {
    // Inflating with attach set to false makes inflate return the layout's own root, which bind
    // needs, while parent still supplies layout params for that root. Attaching is then done by
    // hand below.
    View view = inflater.inflate(R.layout.dgis_add_road_event_card, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params generated by a
   * parent.
   */
  public static DgisAddRoadEventCardBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Returns the same LinearLayout that bind received, typed as the layout's root.
   */
  public LinearLayout getRoot() {
    return rootView;
  }
}
