/*
 * Binds the views of an inflated UserInfoActivity layout to that object's fields and clears them
 * again later. The constructor looks up each view by resource id inside the given root view and
 * stores it on the target. unbind() nulls the same seven fields, so the target no longer holds any
 * of the views. The calls pair up: one construction, then at most one unbind().
 */
package ru.zenrenix.taxophone.ui.user_info;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class UserInfoActivity_ViewBinding implements Unbinder {

    /**
     * The object being bound; unbind() sets it to null, and its null check uses that to detect a
     * second call.
     */
    private UserInfoActivity target;

    public UserInfoActivity_ViewBinding(UserInfoActivity target, View view) {
        this.target = target;
        // Each lookup is required: a missing id or a view of another type throws
        // IllegalStateException, and the quoted field name goes into that message.
        target.rootView = (ConstraintLayout) Utils.findRequiredViewAsType(
                view, R.id.screen_root, "field 'rootView'", ConstraintLayout.class
        );
        target.topBarView = (TopBarView) Utils.findRequiredViewAsType(
                view, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class
        );
        target.container = (ViewGroup) Utils.findRequiredViewAsType(
                view, R.id.content_container, "field 'container'", ViewGroup.class
        );
        // topMenuBackground is typed as a plain View, so findRequiredView does no cast check for
        // it.
        target.topMenuBackground = Utils.findRequiredView(
                view, R.id.top_menu_background, "field 'topMenuBackground'"
        );
        target.topMenuLayout = (LinearLayout) Utils.findRequiredViewAsType(
                view, R.id.top_menu_layout, "field 'topMenuLayout'", LinearLayout.class
        );
        target.menuUserExitTextView = (TextView) Utils.findRequiredViewAsType(
                view, R.id.top_menu_layout_account_exit, "field 'menuUserExitTextView'", TextView.class
        );
        target.menuUserDeleteTextView = (TextView) Utils.findRequiredViewAsType(
                view, R.id.top_menu_layout_account_delete, "field 'menuUserDeleteTextView'", TextView.class
        );
    }

    @Override
    public void unbind() {
        UserInfoActivity target = this.target;
        if (target == null) {
            // A second unbind() fails here instead of silently doing nothing.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.rootView = null;
        target.topBarView = null;
        target.container = null;
        target.topMenuBackground = null;
        target.topMenuLayout = null;
        target.menuUserExitTextView = null;
        target.menuUserDeleteTextView = null;
    }
}
