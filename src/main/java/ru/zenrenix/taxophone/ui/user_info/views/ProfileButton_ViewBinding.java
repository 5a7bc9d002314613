/*
 * Assigns the title, icon and value views of a ProfileButton from its layout and clears them on
 * unbind(). A missing id or a wrong view type makes the constructor throw IllegalStateException,
 * and a repeated unbind() throws as well.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class ProfileButton_ViewBinding implements Unbinder {

    /**
     * Holds the bound button until unbind() sets it to null.
     */
    private ProfileButton target;

    public ProfileButton_ViewBinding(ProfileButton target, View view) {
        this.target = target;
        target.titleTextView = (TextView) Utils.findRequiredViewAsType(
                view, R.id.profile_button_title, "field 'titleTextView'", TextView.class
        );
        target.iconImageView = (ImageView) Utils.findRequiredViewAsType(
                view, R.id.profile_button_icon, "field 'iconImageView'", ImageView.class
        );
        target.valueTextView = (TextView) Utils.findRequiredViewAsType(
                view, R.id.profile_button_content, "field 'valueTextView'", TextView.class
        );
    }

    @Override
    public void unbind() {
        ProfileButton target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target reference is cleared first, which arms the guard above for any later call.
        this.target = null;
        target.titleTextView = null;
        target.iconImageView = null;
        target.valueTextView = null;
    }
}
