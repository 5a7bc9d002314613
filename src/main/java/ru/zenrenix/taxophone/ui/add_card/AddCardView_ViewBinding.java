/*
 * Binds an AddCardView's root layout, progress bar, background view, add button and error text to
 * views under source, and releases them in unbind. A lookup throws an exception naming its field
 * when the id is absent under source or the view has another type. The layout must therefore hold
 * all five ids with matching types.
 */
package ru.zenrenix.taxophone.ui.add_card;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class AddCardView_ViewBinding implements Unbinder {
  private AddCardView target;

  public AddCardView_ViewBinding(AddCardView target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", ConstraintLayout.class);
    target.waitProgress = Utils.findRequiredViewAsType(source, R.id.add_card_progress, "field 'waitProgress'", ProgressBar.class);
    // Kept as a plain View, so only the id has to match and no cast can fail.
    target.whiteBackgroundView = Utils.findRequiredView(source, R.id.transparent_white_background, "field 'whiteBackgroundView'");
    target.addCardButton = Utils.findRequiredViewAsType(source, R.id.add_card_button, "field 'addCardButton'", Button.class);
    target.errorTextView = Utils.findRequiredViewAsType(source, R.id.add_card_error_msg, "field 'errorTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    AddCardView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.waitProgress = null;
    target.whiteBackgroundView = null;
    target.addCardButton = null;
    target.errorTextView = null;
  }
}
