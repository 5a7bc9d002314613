/*
 * Binds nine settings controls of a SettingsView: clickable rows and link views for city and
 * language, and five TaxophoneCheckbox items. The constructor looks them up in order and throws at
 * the first missing or mistyped id. unbind() nulls all nine and can run only once.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;

/**
 * Binds the views of R.layout.layout_settings_view into the view fields of SettingsView; unbind()
 * clears them.
 */
public final class SettingsView_ViewBinding implements Unbinder {
  private SettingsView target;

  public SettingsView_ViewBinding(SettingsView target, View source) {
    this.target = target;

    // Each clickable row is a plain View paired with a LinkToOtherViewView that is bound after it.
    // Only the row's id is checked, not its class.
    target.changeCityClickable = Utils.findRequiredView(source, R.id.changeCityClickable, "field 'changeCityClickable'");
    target.changeCityView = Utils.findRequiredViewAsType(source, R.id.changeCityView, "field 'changeCityView'", LinkToOtherViewView.class);
    // All five checkboxes, including smsNotifyItem bound last, must be TaxophoneCheckbox or a
    // subclass in the layout.
    target.pushInfoItem = Utils.findRequiredViewAsType(source, R.id.pushInfoItem, "field 'pushInfoItem'", TaxophoneCheckbox.class);
    target.mailInfoItem = Utils.findRequiredViewAsType(source, R.id.mailInfoItem, "field 'mailInfoItem'", TaxophoneCheckbox.class);
    target.navigationItem = Utils.findRequiredViewAsType(source, R.id.navigationItem, "field 'navigationItem'", TaxophoneCheckbox.class);
    target.callsNotifyItem = Utils.findRequiredViewAsType(source, R.id.callsNotifyItem, "field 'callsNotifyItem'", TaxophoneCheckbox.class);
    target.changeLanguageClickable = Utils.findRequiredView(source, R.id.changeLanguageClickable, "field 'changeLanguageClickable'");
    target.changeLanguageView = Utils.findRequiredViewAsType(source, R.id.changeLanguageView, "field 'changeLanguageView'", LinkToOtherViewView.class);
    target.smsNotifyItem = Utils.findRequiredViewAsType(source, R.id.smsNotifyItem, "field 'smsNotifyItem'", TaxophoneCheckbox.class);
  }

  @Override
  public void unbind() {
    SettingsView target = this.target;
    // A second unbind() throws here before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.changeCityClickable = null;
    target.changeCityView = null;
    target.pushInfoItem = null;
    target.mailInfoItem = null;
    target.navigationItem = null;
    target.callsNotifyItem = null;
    target.changeLanguageClickable = null;
    target.changeLanguageView = null;
    target.smsNotifyItem = null;
  }
}
