/*
 * Fills the view references of a FavoriteAddressEditTextView from a source view and clears them
 * again. The constructor looks up seven views by resource id through ViewFinder, passing each a
 * label that names the field it fills, and writes each result straight into that field on the
 * target. unbind later sets the same seven fields to null. The binder keeps its target between the
 * two calls and drops it on unbind, so each instance can be unbound once.
 */
package ru.zenrenix.taxophone.ui.favorite.views;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class FavoriteAddressEditTextView_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value here is what marks the bindings as
   * already cleared.
   */
  private FavoriteAddressEditTextView target;

  public FavoriteAddressEditTextView_ViewBinding(FavoriteAddressEditTextView target, View source) {
    this.target = target;

    target.rootLayout = ViewFinder.findViewAsType(source, R.id.root_view, "field 'rootLayout'", ConstraintLayout.class);
    target.iconImageView = ViewFinder.findViewAsType(source, R.id.address_icon, "field 'iconImageView'", ImageView.class);
    target.supTitleTextView = ViewFinder.findViewAsType(source, R.id.address_name_sup, "field 'supTitleTextView'", TextView.class);
    target.searchEditText = ViewFinder.findViewAsType(source, R.id.address_name, "field 'searchEditText'", EditText.class);
    target.subTitleTextView = ViewFinder.findViewAsType(source, R.id.address_name_sub, "field 'subTitleTextView'", TextView.class);
    target.searchProgressBar = ViewFinder.findViewAsType(source, R.id.progress_icon, "field 'searchProgressBar'", ProgressBar.class);
    target.deleteImageView = ViewFinder.findViewAsType(source, R.id.icon_delete_address, "field 'deleteImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    FavoriteAddressEditTextView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.iconImageView = null;
    target.supTitleTextView = null;
    target.searchEditText = null;
    target.subTitleTextView = null;
    target.searchProgressBar = null;
    target.deleteImageView = null;
  }
}
