/*
 * Builds a fixed number of guide pages, each a fragment that stacks a cropped background image, a
 * fitted picture and a centered progress spinner in one FrameLayout. The adapter gives every
 * fragment the shared guide content and its page index. The index travels in the fragment
 * arguments, while the content is set straight on the new instance. onCreateView asks the content
 * for the background URL and for the picture URL of its index, and lets content.loadImage fill
 * each view, handing it the spinner.
 */
package pager;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import guides2.GuideScreen;

/**
 * One page per guide screen: the guide background with the screen's picture over it, both loaded
 * through the guide content.
 */
public class GuidesPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Shared by every page and handed to each fragment in getItem.
     */
    private final GuideScreen.GuideContent content;
    /**
     * Page count as the caller gives it; the pager asks getItem only for positions 0 to count - 1.
     */
    private final int count;

    public GuidesPagerAdapter(GuideScreen.GuideContent content, FragmentManager fm, int count) {
        // 1: only the current fragment is resumed
        super(fm, 1);
        this.content = content;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A new fragment on each call, because the state adapter may ask again for a position
        // whose fragment it destroyed.
        return GuidePageFragment.newInstance(content, position);
    }

    public static class GuidePageFragment extends Fragment {
        /**
         * Argument key for the page index, which survives a re-creation of the fragment, unlike
         * the content field.
         */
        private static final String ARG_INDEX = "index";

        /**
         * Not kept across a re-creation of the fragment; such a page stays empty until the pager
         * gets a new adapter.
         */
        private GuideScreen.GuideContent content;

        static GuidePageFragment newInstance(GuideScreen.GuideContent content, int index) {
            GuidePageFragment fragment = new GuidePageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_INDEX, index);
            fragment.setArguments(args);
            // Set on this instance only, after the arguments, so no saved state carries it.
            fragment.content = content;
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            ImageView background = new ImageView(inflater.getContext());
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageView picture = new ImageView(inflater.getContext());
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ProgressBar progress = new ProgressBar(inflater.getContext());
            // The order of addView is the drawing order: background at the bottom, picture over
            // it, spinner on top.
            root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            if (content != null) {
                String backgroundUrl = content.getDescription();
                if (backgroundUrl != null && !backgroundUrl.isEmpty()) {
                    // The background passes false and the picture true as the last loadImage flag;
                    // both loads share the one spinner.
                    content.loadImage(backgroundUrl, background, progress, false);
                }
                String pictureUrl = content.getStringById(requireArguments().getInt(ARG_INDEX));
                if (pictureUrl != null && !pictureUrl.isEmpty()) {
                    content.loadImage(pictureUrl, picture, progress, true);
                } else {
                    // With no picture URL the spinner is hidden here, even if a background load
                    // was started with it.
                    progress.setVisibility(View.GONE);
                }
            } else {
                // With no content nothing loads, so the spinner is hidden and the page stays
                // blank.
                progress.setVisibility(View.GONE);
            }
            return root;
        }
    }
}
