/*
 * Connects the views of an inflated UserInfoView layout to that view's fields and can later
 * disconnect them. The constructor finds each view by resource id inside the given root and
 * assigns it to the target, mixing platform widgets with the custom LinkToProfilePart and
 * ProfileButton types. unbind() nulls every field the constructor set and drops the target
 * reference, so it must follow construction and may run only once.
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart;
import ru.zenrenix.taxophone.ui.user_info.views.ProfileButton;

public final class UserInfoView_ViewBinding implements Unbinder {

    /**
     * The bound object; it is null once unbind() has run, which the guard in unbind() checks.
     */
    private UserInfoView target;

    public UserInfoView_ViewBinding(UserInfoView target, View view) {
        this.target = target;
        // Every lookup is required: a missing id or a view of another type throws
        // IllegalStateException with the quoted field name in the message, so the layout must
        // contain all fourteen ids.
        target.rootLayout = (ConstraintLayout) Utils.findRequiredViewAsType(
                view, R.id.root_view, "field 'rootLayout'", ConstraintLayout.class
        );
        target.profileImageView = (ImageView) Utils.findRequiredViewAsType(
                view, R.id.menu_header_icon, "field 'profileImageView'", ImageView.class
        );
        target.clientNameTextView = (TextView) Utils.findRequiredViewAsType(
                view, R.id.menu_header_icon_need_auth, "field 'clientNameTextView'", TextView.class
        );
        target.clientRatingTextView = (TextView) Utils.findRequiredViewAsType(
                view, R.id.menu_header_user_rating, "field 'clientRatingTextView'", TextView.class
        );
        // profileClickableView and whiteFlap are typed as plain View, so findRequiredView does no
        // cast check for them.
        target.profileClickableView = Utils.findRequiredView(
                view, R.id.rounded_corners_background, "field 'profileClickableView'"
        );
        target.profileEditImageView = (ImageView) Utils.findRequiredViewAsType(
                view, R.id.profile_edit_icon, "field 'profileEditImageView'", ImageView.class
        );
        // Only the outer LinkToProfilePart is stored here; its inner icon, text and arrow fields
        // are the ones LinkToProfilePart_ViewBinding assigns.
        target.balanceLink = (LinkToProfilePart) Utils.findRequiredViewAsType(
                view, R.id.detail_link, "field 'balanceLink'", LinkToProfilePart.class
        );
        // The four ProfileButton fields likewise get only the outer view; their title, icon and
        // value fields are what ProfileButton_ViewBinding assigns.
        target.tripsProfileButton = (ProfileButton) Utils.findRequiredViewAsType(
                view, R.id.trips, "field 'tripsProfileButton'", ProfileButton.class
        );
        target.bonusesProfileButton = (ProfileButton) Utils.findRequiredViewAsType(
                view, R.id.bonuses, "field 'bonusesProfileButton'", ProfileButton.class
        );
        target.inviteProfileButton = (ProfileButton) Utils.findRequiredViewAsType(
                view, R.id.invites, "field 'inviteProfileButton'", ProfileButton.class
        );
        target.friendsBonusesProfileButton = (ProfileButton) Utils.findRequiredViewAsType(
                view, R.id.friends_bonuses, "field 'friendsBonusesProfileButton'", ProfileButton.class
        );
        target.bonusLink = (LinkToProfilePart) Utils.findRequiredViewAsType(
                view, R.id.promo_info_link, "field 'bonusLink'", LinkToProfilePart.class
        );
        target.whiteFlap = Utils.findRequiredView(view, R.id.white_flap, "field 'whiteFlap'");
        target.loadInProgress = (ProgressBar) Utils.findRequiredViewAsType(
                view, R.id.load_progress, "field 'loadInProgress'", ProgressBar.class
        );
    }

    @Override
    public void unbind() {
        UserInfoView target = this.target;
        // A second unbind() throws instead of doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // The cleared fields are exactly the fourteen the constructor assigned, so none keeps a
        // view after unbinding.
        target.rootLayout = null;
        target.profileImageView = null;
        target.clientNameTextView = null;
        target.clientRatingTextView = null;
        target.profileClickableView = null;
        target.profileEditImageView = null;
        target.balanceLink = null;
        target.tripsProfileButton = null;
        target.bonusesProfileButton = null;
        target.inviteProfileButton = null;
        target.friendsBonusesProfileButton = null;
        target.bonusLink = null;
        target.whiteFlap = null;
        target.loadInProgress = null;
    }
}
