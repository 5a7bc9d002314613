/*
 * View binding for the dgis_compass_control layout, whose root is a single ImageButton exposed by
 * both getRoot and the dgisCompass field. The inflate overloads inflate detached, attach on
 * request, and end in bind, which rejects a null view and casts.
 */
package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ru.alneria.sdk.R;

/**
 * The binding class for the {@code dgis_compass_control.xml} layout file.
 */
public final class DgisCompassControlBinding {
  /**
   * The root view of the existing layout file.
   */
  private final ImageButton rootView;

  /**
   * The same ImageButton as the root view.
   */
  public final ImageButton dgisCompass;

  private DgisCompassControlBinding(ImageButton rootView, ImageButton dgisCompass) {
    this.rootView = rootView;
    this.dgisCompass = dgisCompass;
  }

  public static DgisCompassControlBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // No lookup by ID is needed because the root is the compass button; a root that is not an
    // ImageButton throws ClassCastException here.
    ImageButton dgisCompass = (ImageButton) rootView;
    return new DgisCompassControlBinding((ImageButton) rootView,
        dgisCompass
        );
  }

  public static DgisCompassControlBinding inflate(
      LayoutInflater inflater, 
      ViewGroup parent, 
      boolean attachToParent) {
    View view = inflater.inflate(R.layout.dgis_compass_control, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static DgisCompassControlBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public ImageButton getRoot() {
    return rootView;
  }
}
