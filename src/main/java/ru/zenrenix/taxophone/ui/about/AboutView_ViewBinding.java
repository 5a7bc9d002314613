/*
 * Binds fourteen views of the about panel into an AboutView's fields and nulls them all on unbind.
 * Ten of them go through findRequiredView with a view class. The four divider fields go through
 * findOptionalView with no type argument.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class AboutView_ViewBinding implements Unbinder {
  private AboutView target;

  /**
   * Lookups run in field order against the one view passed in. The target must declare every field
   * assigned here, with a type that accepts the bound view.
   */
  public AboutView_ViewBinding(AboutView target, View view) {
    this.target = target;

    target.rootLayout = ViewFinder.findRequiredView(view, R.id.about_root_view, "field 'rootLayout'", ConstraintLayout.class);
    target.iconImageView = ViewFinder.findRequiredView(view, R.id.about_icon, "field 'iconImageView'", ImageView.class);
    target.appNameTextView = ViewFinder.findRequiredView(view, R.id.about_title, "field 'appNameTextView'", TextView.class);
    target.updateButton = ViewFinder.findRequiredView(view, R.id.about_update, "field 'updateButton'", Button.class);
    target.privacyTextView = ViewFinder.findRequiredView(view, R.id.about_view_privacy, "field 'privacyTextView'", TextView.class);
    target.privacyDivider = ViewFinder.findOptionalView(view, R.id.about_view_privacy_divider, "field 'privacyDivider'");
    target.userDataTextView = ViewFinder.findRequiredView(view, R.id.about_view_user_data_change, "field 'userDataTextView'", TextView.class);
    target.userDataChangeDivider = ViewFinder.findOptionalView(view, R.id.about_view_user_data_change_divider, "field 'userDataChangeDivider'");
    target.demoTextView = ViewFinder.findRequiredView(view, R.id.about_view_demo, "field 'demoTextView'", TextView.class);
    target.demoTextViewDivider = ViewFinder.findOptionalView(view, R.id.about_view_demo_divider, "field 'demoTextViewDivider'");
    target.yandexMapTermsView = ViewFinder.findRequiredView(view, R.id.about_view_map_terms, "field 'yandexMapTermsView'", TextView.class);
    target.yandexMapTermsDivider = ViewFinder.findOptionalView(view, R.id.about_view_map_terms_divider, "field 'yandexMapTermsDivider'");
    target.versionTextView = ViewFinder.findRequiredView(view, R.id.about_view_version, "field 'versionTextView'", TextView.class);
    // The limited-mode text is the last lookup. unbind clears the same fourteen fields in the same
    // order, so a new binding needs its own line there too.
    target.limitedModeTextView = ViewFinder.findRequiredView(view, R.id.about_view_limit_mode, "field 'limitedModeTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    AboutView target = this.target;
    // A second call finds target already null and throws, so each binding can be unbound only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the panel's references to these views after unbind.
    target.rootLayout = null;
    target.iconImageView = null;
    target.appNameTextView = null;
    target.updateButton = null;
    target.privacyTextView = null;
    target.privacyDivider = null;
    target.userDataTextView = null;
    target.userDataChangeDivider = null;
    target.demoTextView = null;
    target.demoTextViewDivider = null;
    target.yandexMapTermsView = null;
    target.yandexMapTermsDivider = null;
    target.versionTextView = null;
    target.limitedModeTextView = null;
  }
}
