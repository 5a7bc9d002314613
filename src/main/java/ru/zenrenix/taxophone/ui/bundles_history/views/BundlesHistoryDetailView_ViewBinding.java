/*
 * Butter Knife binding for BundlesHistoryDetailView: the constructor fills eight view fields of
 * the target from ids in source, and unbind() nulls all of them after clearing its own target
 * reference. From then on those fields read as null.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views;

import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * Binds the views of R.layout.layout_bundles_history_detail_view into the view fields of
 * BundlesHistoryDetailView; unbind() clears them.
 */
public final class BundlesHistoryDetailView_ViewBinding implements Unbinder {
  private BundlesHistoryDetailView target;

  public BundlesHistoryDetailView_ViewBinding(BundlesHistoryDetailView target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", ConstraintLayout.class);
    target.draggableContainer = Utils.findRequiredViewAsType(source, R.id.draggable_container, "field 'draggableContainer'", FrameLayout.class);
    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'mapContainer'", FrameLayout.class);
    // topContainer and middleContainer must be InterceptableFrameLayout instances; a plain
    // FrameLayout under these ids makes the typed lookup throw.
    target.topContainer = Utils.findRequiredViewAsType(source, R.id.top_container, "field 'topContainer'", InterceptableFrameLayout.class);
    target.middleContainer = Utils.findRequiredViewAsType(source, R.id.middle_container, "field 'middleContainer'", InterceptableFrameLayout.class);
    target.bottomContainer = Utils.findRequiredViewAsType(source, R.id.bottom_container, "field 'bottomContainer'", FrameLayout.class);
    // backgroundView is the only untyped lookup here, so any View subclass under background_view
    // is accepted.
    target.backgroundView = Utils.findRequiredView(source, R.id.background_view, "field 'backgroundView'");
    target.mapViewTouchableLayer = Utils.findRequiredViewAsType(source, R.id.map_view_touchable_layer, "field 'mapViewTouchableLayer'", MapViewTouchableLayer.class);
  }

  @Override
  public void unbind() {
    BundlesHistoryDetailView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields, so a repeated unbind() stops at the null
    // check above.
    this.target = null;

    target.rootView = null;
    target.draggableContainer = null;
    target.mapContainer = null;
    target.topContainer = null;
    target.middleContainer = null;
    target.bottomContainer = null;
    target.backgroundView = null;
    target.mapViewTouchableLayer = null;
  }
}
