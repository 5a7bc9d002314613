/*
 * Inflates the checkbox attribute layout into this scrolling container and makes a tap anywhere on
 * its root count as a tap on the image view.
 */
package app.attribute.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ui.widgets.OverScrollView;

public class CheckboxAttributeView extends OverScrollView {
    public CheckboxAttributeView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_attribute_checkbox, this, true);

        findViewById(R.id.root).setOnClickListener(this::onRootClick);
    }

    /**
     * Forwards the root tap through performClick, so the image view's own click listener, if one
     * is set, handles it.
     */
    private void onRootClick(View view) {
        View imageView = findViewById(R.id.image_view);
        imageView.performClick();
    }

    @Override
    protected void onReadyToShow() {

    }
}
