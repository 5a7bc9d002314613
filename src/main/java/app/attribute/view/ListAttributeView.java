/*
 * Inflates the list attribute layout into this scrolling container and gives its arrow view the
 * accent version of the "more" icon; the class holds no state or click handling of its own.
 */
package app.attribute.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ui.widgets.OverScrollView;

public class ListAttributeView extends OverScrollView {
    public ListAttributeView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View currentView = layoutInflater.inflate(R.layout.layout_attribute_list, this, true);
        ImageView arrowView = currentView.findViewById(R.id.layout_attr_arrow);
        // The image is set in code, replacing whatever the inflated layout gave the arrow view.
        arrowView.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.ic_attrs_more));
    }

    /**
     * Nothing to prepare before showing, because the whole view is built in the constructor.
     */
    @Override
    protected void onReadyToShow() {

    }
}
