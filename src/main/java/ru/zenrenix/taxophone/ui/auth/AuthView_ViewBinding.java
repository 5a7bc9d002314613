/*
 * Binds each view an AuthView uses to a view found under source, and clears each one in unbind.
 * The views cover name, phone and mail inputs, four digit views with their own on-screen keypad, a
 * mail confirmed block, profile inputs and a city reset row. The constructor looks up 52 views in
 * a fixed order. A missing id or a wrong type throws, which stops the remaining lookups and leaves
 * the earlier fields set. unbind works once only: the first call nulls target, and every later
 * call throws.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class AuthView_ViewBinding implements Unbinder {
  /**
   * Holds the view being bound from the constructor until the first unbind. Being null is the only
   * sign that unbinding has happened.
   */
  private AuthView target;

  /**
   * Each assignment below writes straight into an AuthView field, so those fields must be
   * non-private and non-final. source is the root whose subtree is searched by id.
   */
  public AuthView_ViewBinding(AuthView target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootLayout'", ConstraintLayout.class);
    // The three sign-up inputs must be TextInputEditText, so a plain EditText under these ids
    // would fail the cast.
    target.nameTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_name_value, "field 'nameTextInput'", TextInputEditText.class);
    target.phoneTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_phone_value, "field 'phoneTextInput'", TextInputEditText.class);
    target.mailTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_email_value, "field 'mailTextInput'", TextInputEditText.class);
    target.startAuthButton = Utils.findRequiredViewAsType(source, R.id.auth_view_start_auth, "field 'startAuthButton'", Button.class);
    // AppCompatCheckBox is the required type here, so a framework CheckBox would not pass.
    target.acceptCheckBox = Utils.findRequiredViewAsType(source, R.id.auth_view_privacy_accept, "field 'acceptCheckBox'", AppCompatCheckBox.class);
    // Only the FrameLayout holder is bound; whatever is later placed inside it is not looked up
    // here.
    target.webViewFrame = Utils.findRequiredViewAsType(source, R.id.auth_view_privacy_content, "field 'webViewFrame'", FrameLayout.class);
    target.actionInProgress = Utils.findRequiredViewAsType(source, R.id.auth_view_user_info_load_progress, "field 'actionInProgress'", ProgressBar.class);
    target.codeInputHeader = Utils.findRequiredViewAsType(source, R.id.auth_view_code_input_header, "field 'codeInputHeader'", TextView.class);
    // Digits 0 to 3 map one to one onto codeInput0 to codeInput3, and the same index runs through
    // the underline views below. Adding a digit means adding both a TextView id and an underline
    // id.
    target.codeInput0 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_0, "field 'codeInput0'", TextView.class);
    target.codeInput1 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_1, "field 'codeInput1'", TextView.class);
    target.codeInput2 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_2, "field 'codeInput2'", TextView.class);
    target.codeInput3 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_3, "field 'codeInput3'", TextView.class);
    // The underlines, like keyboardShadowView further down, are bound as plain Views with no cast,
    // so any view type under these ids is accepted.
    target.codeInputUnderline0 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_0, "field 'codeInputUnderline0'");
    target.codeInputUnderline1 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_1, "field 'codeInputUnderline1'");
    target.codeInputUnderline2 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_2, "field 'codeInputUnderline2'");
    target.codeInputUnderline3 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_3, "field 'codeInputUnderline3'");
    target.codeInputError = Utils.findRequiredViewAsType(source, R.id.auth_view_code_input_error, "field 'codeInputError'", TextView.class);
    target.codeNextRequest = Utils.findRequiredViewAsType(source, R.id.auth_view_next_code_request, "field 'codeNextRequest'", TextView.class);
    // Bound from the id auth_view_end_auth even though the field is called nextRequestButton. A
    // failed lookup reports the field name, not the id.
    target.nextRequestButton = Utils.findRequiredViewAsType(source, R.id.auth_view_end_auth, "field 'nextRequestButton'", Button.class);
    target.keyboardShadowView = Utils.findRequiredView(source, R.id.auth_view_keyboard_shadow, "field 'keyboardShadowView'");
    // The ten digit keys map by index, button0 to auth_view_button_0 and so on up to 9, and all
    // ten must be Buttons.
    target.button0 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_0, "field 'button0'", Button.class);
    target.button1 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_1, "field 'button1'", Button.class);
    target.button2 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_2, "field 'button2'", Button.class);
    target.button3 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_3, "field 'button3'", Button.class);
    target.button4 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_4, "field 'button4'", Button.class);
    target.button5 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_5, "field 'button5'", Button.class);
    target.button6 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_6, "field 'button6'", Button.class);
    target.button7 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_7, "field 'button7'", Button.class);
    target.button8 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_8, "field 'button8'", Button.class);
    target.button9 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_9, "field 'button9'", Button.class);
    // Enter and backspace are ImageButtons, not Buttons, so the layout needs that type under their
    // two ids.
    target.buttonEnter = Utils.findRequiredViewAsType(source, R.id.auth_view_button_enter, "field 'buttonEnter'", ImageButton.class);
    target.buttonBackSpace = Utils.findRequiredViewAsType(source, R.id.auth_view_button_bs, "field 'buttonBackSpace'", ImageButton.class);
    target.mailConfirmedTitle = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_header, "field 'mailConfirmedTitle'", TextView.class);
    target.mailConfirmed = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_img, "field 'mailConfirmed'", ImageView.class);
    target.mailConfirmedButton = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_button, "field 'mailConfirmedButton'", Button.class);
    target.updateProfile = Utils.findRequiredViewAsType(source, R.id.auth_view_update_profile, "field 'updateProfile'", Button.class);
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.auth_view_user_icon, "field 'profileImage'", ImageView.class);
    target.ratingView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_rating, "field 'ratingView'", TextView.class);
    // shadowView comes from auth_view_user_info_background as a plain View, one of the few uncast
    // lookups in this part, like cityResetClickableView below.
    target.shadowView = Utils.findRequiredView(source, R.id.auth_view_user_info_background, "field 'shadowView'");
    // Four icons in a fixed order, name, phone, mail and bDay, line up with the four profile
    // inputs that follow. Keep the pairs aligned when adding a field.
    target.nameImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_name_icon, "field 'nameImageView'", ImageView.class);
    target.phoneImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_phone_icon, "field 'phoneImageView'", ImageView.class);
    target.mailImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_mail_icon, "field 'mailImageView'", ImageView.class);
    target.bDayImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_b_day_icon, "field 'bDayImageView'", ImageView.class);
    // These profile inputs are views separate from the sign-up inputs above, with their own ids,
    // though both sets are TextInputEditText.
    target.profileNameTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_name_info_value, "field 'profileNameTextInput'", TextInputEditText.class);
    target.profilePhoneTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_phone_info_value, "field 'profilePhoneTextInput'", TextInputEditText.class);
    target.profileMailTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_mail_info_value, "field 'profileMailTextInput'", TextInputEditText.class);
    target.profileBDayTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_b_day_info_value, "field 'profileBDayTextInput'", TextInputEditText.class);
    target.cityResetSupTitle = Utils.findRequiredViewAsType(source, R.id.city_reset_sup_title, "field 'cityResetSupTitle'", TextView.class);
    target.cityResetTitle = Utils.findRequiredViewAsType(source, R.id.city_reset_title, "field 'cityResetTitle'", TextView.class);
    target.cityResetImageView = Utils.findRequiredViewAsType(source, R.id.city_reset_arrow, "field 'cityResetImageView'", ImageView.class);
    // The last lookup; the clickable area is an uncast View, so only its id must exist under
    // source.
    target.cityResetClickableView = Utils.findRequiredView(source, R.id.city_reset_clickable, "field 'cityResetClickableView'");
  }

  /**
   * Releases every field the constructor set. A second call throws IllegalStateException because
   * target is already null.
   */
  @Override
  public void unbind() {
    AuthView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared in the order they were bound, one line per lookup. A field added to the
    // constructor needs a matching line here, or the AuthView keeps that view after unbinding.
    target.rootLayout = null;
    target.nameTextInput = null;
    target.phoneTextInput = null;
    target.mailTextInput = null;
    target.startAuthButton = null;
    target.acceptCheckBox = null;
    target.webViewFrame = null;
    target.actionInProgress = null;
    target.codeInputHeader = null;
    target.codeInput0 = null;
    target.codeInput1 = null;
    target.codeInput2 = null;
    target.codeInput3 = null;
    target.codeInputUnderline0 = null;
    target.codeInputUnderline1 = null;
    target.codeInputUnderline2 = null;
    target.codeInputUnderline3 = null;
    target.codeInputError = null;
    target.codeNextRequest = null;
    target.nextRequestButton = null;
    target.keyboardShadowView = null;
    // After these lines, any use of button0 to button9 by AuthView meets null.
    target.button0 = null;
    target.button1 = null;
    target.button2 = null;
    target.button3 = null;
    target.button4 = null;
    target.button5 = null;
    target.button6 = null;
    target.button7 = null;
    target.button8 = null;
    target.button9 = null;
    target.buttonEnter = null;
    target.buttonBackSpace = null;
    target.mailConfirmedTitle = null;
    target.mailConfirmed = null;
    target.mailConfirmedButton = null;
    target.updateProfile = null;
    target.profileImage = null;
    target.ratingView = null;
    target.shadowView = null;
    target.nameImageView = null;
    target.phoneImageView = null;
    target.mailImageView = null;
    target.bDayImageView = null;
    target.profileNameTextInput = null;
    target.profilePhoneTextInput = null;
    target.profileMailTextInput = null;
    target.profileBDayTextInput = null;
    target.cityResetSupTitle = null;
    target.cityResetTitle = null;
    target.cityResetImageView = null;
    // Last of the 52 fields; after this the AuthView holds no bound views until a new binding is
    // created.
    target.cityResetClickableView = null;
  }
}
