/*
 * Wires the four widgets of one account item (the icon and three text views) into
 * AccountItemView's fields; unbind clears them again.
 */
package ru.zenrenix.taxophone.ui.balance_detail.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Binds the views of R.layout.account_item_view into the view fields of AccountItemView; unbind()
 * clears them.
 */
public final class AccountItemView_ViewBinding implements Unbinder {
  private AccountItemView target;

  public AccountItemView_ViewBinding(AccountItemView target, View source) {
    this.target = target;

    // Each lookup searches under source and checks the class; a missing or mismatched view throws
    // before the later fields are set.
    target.iconImageView = Utils.findRequiredViewAsType(source, R.id.icon_image_view, "field 'iconImageView'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title_text_view, "field 'titleTextView'", TextView.class);
    target.subtitleTextView = Utils.findRequiredViewAsType(source, R.id.subtitle_text_view, "field 'subtitleTextView'", TextView.class);
    target.valueTextView = Utils.findRequiredViewAsType(source, R.id.value_text_view, "field 'valueTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    AccountItemView target = this.target;
    // Blocks a second unbind; when it throws, the fields are already null from the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconImageView = null;
    target.titleTextView = null;
    target.subtitleTextView = null;
    target.valueTextView = null;
  }
}
