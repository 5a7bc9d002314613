package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import ui.widgets.OverScrollView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;

public class MarkerCustomView extends OverScrollView {

    private List<ImageView> imageViews = new ArrayList<>();
    private ViewGroup container;
    private int rootViewLayoutResource;

    public MarkerCustomView(Context context) {
        super(context);
    }

    /**
     * Rebuilds the container from the list. It is skipped until inflateRootView has run, and with
     * an empty list the old children stay.
     */
    @Override
    public void onReadyToShow() {
        if (container != null && imageViews != null && !imageViews.isEmpty()) {
            container.removeAllViews();
            for (ImageView imageView : imageViews) {
                container.addView(imageView);
            }
        }
    }

    /**
     * setRootViewLayoutResource must be called first. The layout must contain
     * marker_with_custom_view_container.
     */
    public void inflateRootView() {
        LayoutInflater.from(getContext()).inflate(rootViewLayoutResource, this, true);
        container = findViewById(R.id.marker_with_custom_view_container);
    }

    /**
     * Stores the caller's list itself, not a copy. Changes to it show at the next bindContent.
     */
    public void setImageViewDrawable(List<ImageView> imageViews) {
        this.imageViews = imageViews;
    }

    public void setRootViewLayoutResource(int layoutResId) {
        this.rootViewLayoutResource = layoutResId;
    }
}
