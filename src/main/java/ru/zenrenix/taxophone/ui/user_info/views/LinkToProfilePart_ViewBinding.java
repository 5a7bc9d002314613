/*
 * Assigns the icon, text and arrow views of a LinkToProfilePart from its layout and clears them
 * again on unbind(). Each lookup is required, so the view passed in must hold all three ids with
 * matching types, and unbind() may be called only once.
 */
package ru.zenrenix.taxophone.ui.user_info.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class LinkToProfilePart_ViewBinding implements Unbinder {

    /**
     * Non-null from construction until unbind(), whose null check uses it to refuse a second call.
     */
    private LinkToProfilePart target;

    public LinkToProfilePart_ViewBinding(LinkToProfilePart target, View view) {
        this.target = target;
        target.iconImageView = (ImageView) Utils.findRequiredViewAsType(
                view, R.id.link_icon, "field 'iconImageView'", ImageView.class
        );
        target.textView = (TextView) Utils.findRequiredViewAsType(
                view, R.id.link_view, "field 'textView'", TextView.class
        );
        target.arrowImageView = (ImageView) Utils.findRequiredViewAsType(
                view, R.id.link_arrow, "field 'arrowImageView'", ImageView.class
        );
    }

    @Override
    public void unbind() {
        LinkToProfilePart target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.iconImageView = null;
        target.textView = null;
        target.arrowImageView = null;
    }
}
