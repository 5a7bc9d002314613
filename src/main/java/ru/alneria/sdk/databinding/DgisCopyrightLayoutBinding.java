package ru.alneria.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.alneria.sdk.R;

/**
 * The binding class for the {@code dgis_copyright_layout.xml} layout file.
 */
public final class DgisCopyrightLayoutBinding {
  /**
   * The root view of the existing layout file.
   */
  private final LinearLayout rootView;

  /**
   * The binding reference to the ImageView with the ID {@code ivLogo}.
   */
  public final ImageView ivLogo;

  /**
   * The binding reference to the LinearLayout with the ID {@code llTextHolder}.
   */
  public final LinearLayout llTextHolder;

  /**
   * The binding reference to the TextView with the ID {@code tvApi}.
   */
  public final TextView tvApi;

  private DgisCopyrightLayoutBinding(
      LinearLayout rootView,
      ImageView ivLogo,
      LinearLayout llTextHolder,
      TextView tvApi
      ) {
    this.rootView = rootView;
    this.ivLogo = ivLogo;
    this.llTextHolder = llTextHolder;
    this.tvApi = tvApi;
  }

  /**
   * Requires ivLogo, llTextHolder and tvApi, checked in that order; the first one missing is the
   * one reported.
   */
  public static DgisCopyrightLayoutBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.ivLogo;
      ImageView ivLogo = rootView.findViewById(id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.llTextHolder;
      LinearLayout llTextHolder = rootView.findViewById(id);
      if (llTextHolder == null) {
        break missingId;
      }

      id = R.id.tvApi;
      TextView tvApi = rootView.findViewById(id);
      if (tvApi == null) {
        break missingId;
      }

      return new DgisCopyrightLayoutBinding((LinearLayout) rootView, ivLogo, llTextHolder, tvApi);
    }
    // Reaches here only on a break, so id names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  public static DgisCopyrightLayoutBinding inflate(
      LayoutInflater inflater, 
      ViewGroup parent, 
      boolean attachToParent) {
    // Not attached while inflating; the view is added afterwards only when attachToParent is true.
    View view = inflater.inflate(R.layout.dgis_copyright_layout, parent, false);
    if (attachToParent) {
      parent.addView(view);
    }
    return bind(view);
  }

  public static DgisCopyrightLayoutBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public LinearLayout getRoot() {
    return rootView;
  }
}
