/*
 * Binds an AgreementView's root layout, TouchImageView, progress bar and share button to views
 * found under source, and clears them again in unbind.
 */
package ru.zenrenix.taxophone.ui.agreement;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TouchImageView;

import butterknife.internal.Utils;

public final class AgreementView_ViewBinding implements Unbinder {
  private AgreementView target;

  public AgreementView_ViewBinding(AgreementView target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.agreement_root, "field 'rootLayout'", ConstraintLayout.class);
    // Cast to the project's TouchImageView, so a plain ImageView under agreement_image would fail
    // the lookup.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.agreement_image, "field 'imageView'", TouchImageView.class);
    target.waitProgressBar = Utils.findRequiredViewAsType(source, R.id.agreement_progress, "field 'waitProgressBar'", ProgressBar.class);
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.agreement_share, "field 'shareButton'", Button.class);
  }

  @Override
  public void unbind() {
    // Copied to a local first, so the fields can still be cleared after this.target is set to
    // null.
    AgreementView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.imageView = null;
    target.waitProgressBar = null;
    target.shareButton = null;
  }
}
