/*
 * Fills 26 view fields of a FavoriteView from a root view. They cover the favorites list, the
 * name, entrance, apartment and comment inputs, the address views, the map layer, container and
 * pin, the empty-state text, the action button, a progress bar and the suggestion search block.
 * The constructor does one required lookup per field by resource id. Unbind nulls them all and
 * releases the target, and a second unbind throws.
 */
package ru.zenrenix.taxophone.ui.favorite;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressTextView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.base.InterceptableConstraintLayoutLayout;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

import binding.ViewFinder;

public final class FavoriteView_ViewBinding implements Unbinder {
  /**
   * Set once in the constructor and nulled on the first unbind, after which unbind throws.
   */
  private FavoriteView target;

  public FavoriteView_ViewBinding(FavoriteView target, View source) {
    this.target = target;

    // The root comes from favorite_root_view rather than from the root_view id used by other
    // bindings.
    target.rootLayout = ViewFinder.findRequiredViewAsType(source, R.id.favorite_root_view, "field 'rootLayout'", ConstraintLayout.class);
    target.topBarView = ViewFinder.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.favoritesRecyclerView = ViewFinder.findRequiredViewAsType(source, R.id.favorite_recycler, "field 'favoritesRecyclerView'", RecyclerView.class);
    // Name, entrance, apartment and comment each bind a TextInputLayout and its TextInputEditText
    // from separate ids, so the two halves of each pair are held in separate fields.
    target.nameInputLayout = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_name_layout, "field 'nameInputLayout'", TextInputLayout.class);
    target.nameEditText = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_name, "field 'nameEditText'", TextInputEditText.class);
    // Read from an id ending in _layout but typed FavoriteAddressTextView, and it has no separate
    // edit-text partner in this block.
    target.addressTextView = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_address_layout, "field 'addressTextView'", FavoriteAddressTextView.class);
    target.entranceInputLayout = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_entrance_layout, "field 'entranceInputLayout'", TextInputLayout.class);
    target.entranceEditText = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_entrance, "field 'entranceEditText'", TextInputEditText.class);
    target.apartmentInputLayout = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_apartment_layout, "field 'apartmentInputLayout'", TextInputLayout.class);
    target.apartmentEditText = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_apartment, "field 'apartmentEditText'", TextInputEditText.class);
    target.commentInputLayout = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_comment_layout, "field 'commentInputLayout'", TextInputLayout.class);
    target.commentEditText = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input_comment, "field 'commentEditText'", TextInputEditText.class);
    // The touchable layer, map container and pin are three independent lookups. None of them
    // depends on another being found first.
    target.mapTouchableLayer = ViewFinder.findRequiredViewAsType(source, R.id.map_touchable_layer, "field 'mapTouchableLayer'", MapViewTouchableLayer.class);
    target.mapContainer = ViewFinder.findRequiredViewAsType(source, R.id.map_container, "field 'mapContainer'", FrameLayout.class);
    target.pinView = ViewFinder.findRequiredViewAsType(source, R.id.favorite_position_pin, "field 'pinView'", PinView.class);
    target.emptyListTextView = ViewFinder.findRequiredViewAsType(source, R.id.favorite_empty, "field 'emptyListTextView'", TextView.class);
    target.actionButton = ViewFinder.findRequiredViewAsType(source, R.id.favorite_action_button, "field 'actionButton'", Button.class);
    target.loadProgressBar = ViewFinder.findRequiredViewAsType(source, R.id.favorite_load_progress, "field 'loadProgressBar'", ProgressBar.class);
    // Bound as a FavoriteAddressEditTextView from favorite_input, which is a separate view from
    // addressTextView above.
    target.addressInputEditTextView = ViewFinder.findRequiredViewAsType(source, R.id.favorite_input, "field 'addressInputEditTextView'", FavoriteAddressEditTextView.class);
    target.suggestedRecyclerView = ViewFinder.findRequiredViewAsType(source, R.id.suggested_recycler, "field 'suggestedRecyclerView'", RecyclerView.class);
    target.mapOpenLayout = ViewFinder.findRequiredViewAsType(source, R.id.favorite_open_map, "field 'mapOpenLayout'", FrameLayout.class);
    target.mapOpenTextView = ViewFinder.findRequiredViewAsType(source, R.id.favorite_open_map_button, "field 'mapOpenTextView'", TextView.class);
    // Bound as a plain View with no type argument, as draggableAnchorView is.
    target.searchBackgroundLayout = ViewFinder.findRequiredView(source, R.id.favorite_search_back, "field 'searchBackgroundLayout'");
    // Typed as InterceptableConstraintLayoutLayout, so the view at favorite_search_fields is
    // expected to be of that class.
    target.suggestedLayout = ViewFinder.findRequiredViewAsType(source, R.id.favorite_search_fields, "field 'suggestedLayout'", InterceptableConstraintLayoutLayout.class);
    target.draggableAnchorView = ViewFinder.findRequiredView(source, R.id.favorite_draggable_element, "field 'draggableAnchorView'");
    target.suggestedContainer = ViewFinder.findRequiredViewAsType(source, R.id.favorite_search_fields_container, "field 'suggestedContainer'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    FavoriteView target = this.target;
    // A null target means this binding was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All 26 fields set in the constructor are nulled here in the same order, so keep both lists
    // in step when views change.
    target.rootLayout = null;
    target.topBarView = null;
    target.favoritesRecyclerView = null;
    target.nameInputLayout = null;
    target.nameEditText = null;
    target.addressTextView = null;
    target.entranceInputLayout = null;
    target.entranceEditText = null;
    target.apartmentInputLayout = null;
    target.apartmentEditText = null;
    target.commentInputLayout = null;
    target.commentEditText = null;
    target.mapTouchableLayer = null;
    target.mapContainer = null;
    target.pinView = null;
    target.emptyListTextView = null;
    target.actionButton = null;
    target.loadProgressBar = null;
    target.addressInputEditTextView = null;
    target.suggestedRecyclerView = null;
    target.mapOpenLayout = null;
    target.mapOpenTextView = null;
    target.searchBackgroundLayout = null;
    target.suggestedLayout = null;
    target.draggableAnchorView = null;
    target.suggestedContainer = null;
  }
}
