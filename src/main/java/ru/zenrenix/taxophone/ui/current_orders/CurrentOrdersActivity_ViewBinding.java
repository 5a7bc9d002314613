/*
 * Connects a CurrentOrdersActivity to two views found under a supplied root: the constructor looks
 * each one up by resource id and writes it into the activity's fields. Unbind later clears those
 * fields and drops the held activity, and it can succeed only once.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import binding.ViewFinder;

public final class CurrentOrdersActivity_ViewBinding implements Unbinder {
  private CurrentOrdersActivity target;

  public CurrentOrdersActivity_ViewBinding(CurrentOrdersActivity target, View source) {
    this.target = target;

    target.topBarView = ViewFinder.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = ViewFinder.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    CurrentOrdersActivity target = this.target;
    // A null target means unbind has already run, so a second call throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarView = null;
    target.container = null;
  }
}
