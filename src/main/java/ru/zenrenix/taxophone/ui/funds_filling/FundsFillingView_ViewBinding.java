/*
 * Binds the thirteen views of a FundsFillingView from a source view. These are the title, subtitle
 * and amount texts, an account icon, the value input with its hint, a scroll view with the list
 * layout for cards, an action button, a loading indicator, a group of account views, and a
 * confirmation image with its message. Each field is filled by resource id through ViewFinder with
 * its expected class. unbind drops the target and then nulls the same thirteen fields, so the
 * binder can be unbound once.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class FundsFillingView_ViewBinding implements Unbinder {
  private FundsFillingView target;

  public FundsFillingView_ViewBinding(FundsFillingView target, View source) {
    this.target = target;

    target.titleTextView = ViewFinder.findViewAsType(source, R.id.item_payment_options_title, "field 'titleTextView'", TextView.class);
    target.subtitleTextView = ViewFinder.findViewAsType(source, R.id.item_payment_options_subtitle, "field 'subtitleTextView'", TextView.class);
    target.amountTextView = ViewFinder.findViewAsType(source, R.id.item_payment_options_amount, "field 'amountTextView'", TextView.class);
    target.accountImageView = ViewFinder.findViewAsType(source, R.id.account_icon, "field 'accountImageView'", ImageView.class);
    target.valueEditText = ViewFinder.findViewAsType(source, R.id.bonus_selected_value, "field 'valueEditText'", EditText.class);
    target.valueHintTextView = ViewFinder.findViewAsType(source, R.id.amount_selected_value_hint, "field 'valueHintTextView'", TextView.class);
    target.cardsContainerScroll = ViewFinder.findViewAsType(source, R.id.payment_options_list_scroller, "field 'cardsContainerScroll'", NestedScrollView.class);
    target.cardsContainerLayout = ViewFinder.findViewAsType(source, R.id.payment_options_list_layout, "field 'cardsContainerLayout'", LinearLayout.class);
    target.actionButton = ViewFinder.findViewAsType(source, R.id.action_button, "field 'actionButton'", Button.class);
    target.userInfoLoad = ViewFinder.findViewAsType(source, R.id.user_info_load_progress, "field 'userInfoLoad'", ProgressBar.class);
    // A ConstraintLayout Group sets the visibility of all the views it references together, so
    // this one field is enough to show or hide that whole set of account views.
    target.clientInfoGroup = ViewFinder.findViewAsType(source, R.id.account_group, "field 'clientInfoGroup'", Group.class);
    target.transferConfirmed = ViewFinder.findViewAsType(source, R.id.transfer_confirmed_img, "field 'transferConfirmed'", ImageView.class);
    target.transferConfirmedMsg = ViewFinder.findViewAsType(source, R.id.transfer_confirmed_img_msg, "field 'transferConfirmedMsg'", TextView.class);
  }

  @Override
  public void unbind() {
    FundsFillingView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first makes any later unbind throw, so the fields are never cleared
    // twice through the same binder.
    this.target = null;

    target.titleTextView = null;
    target.subtitleTextView = null;
    target.amountTextView = null;
    target.accountImageView = null;
    target.valueEditText = null;
    target.valueHintTextView = null;
    target.cardsContainerScroll = null;
    target.cardsContainerLayout = null;
    target.actionButton = null;
    target.userInfoLoad = null;
    target.clientInfoGroup = null;
    target.transferConfirmed = null;
    target.transferConfirmedMsg = null;
  }
}
