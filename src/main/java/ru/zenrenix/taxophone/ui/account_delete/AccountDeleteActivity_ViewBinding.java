/*
 * Wires an AccountDeleteActivity's top bar, content container, white flap view and progress bar to
 * views found under a source view, and undoes that in unbind. Every lookup is required, so the
 * constructor can only run once the layout holding all four ids sits under source. unbind may run
 * only once per binding.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class AccountDeleteActivity_ViewBinding implements Unbinder {
  private AccountDeleteActivity target;

  public AccountDeleteActivity_ViewBinding(AccountDeleteActivity target, View source) {
    this.target = target;

    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // Looked up as a plain View with no cast, so a view of any type under this id is accepted.
    target.whiteFlap = Utils.findRequiredView(source, R.id.white_flap, "field 'whiteFlap'");
    target.loadInProgress = Utils.findRequiredViewAsType(source, R.id.load_progress, "field 'loadInProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    AccountDeleteActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBarView = null;
    target.container = null;
    target.whiteFlap = null;
    target.loadInProgress = null;
  }
}
