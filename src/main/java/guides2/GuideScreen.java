package guides2;

import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.m_2;

import callbacks.UnitCallback;

import kotlin.Unit;

/**
 * Surface that shows one guide and reports the retry and dismiss buttons back through callbacks.
 */
public interface GuideScreen {
    interface GuideContent {
        String getDescription();
        String getStringById(int resId);
        void loadImage(String url, ImageView imageView, ProgressBar progressBar, boolean isChanged);
    }

    /**
     * The guide is placed into the container with this id, using the given fragment manager.
     */
    void showGuide(GuideContent content, m_2 fragmentManager, int containerId);

    void setOnTryAgain(UnitCallback<Unit> onTryAgain);

     void setDismissButton(UnitCallback<Unit> callback);
}
