/*
 * Binds the content container and top bar of a SelectLangActivity from a source view, by the same
 * ids and types as the privacy policy activity, and nulls both in unbind().
 */
package ru.zenrenix.taxophone.ui.select_lang;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Binds the views of R.layout.activity_tariffs into the activity fields of SelectLangActivity;
 * unbind() clears them.
 */
public final class SelectLangActivity_ViewBinding implements Unbinder {
  private SelectLangActivity target;

  public SelectLangActivity_ViewBinding(SelectLangActivity target, View source) {
    this.target = target;

    // Any ViewGroup passes for the container. The top bar lookup throws unless the view under
    // R.id.top_bar_view is a TopBarView.
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.top_bar_view, "field 'topBarView'", TopBarView.class);
  }

  @Override
  public void unbind() {
    SelectLangActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.topBarView = null;
  }
}
