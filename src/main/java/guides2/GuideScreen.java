package guides2;

import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
     * The guide's pages are shown with the given fragment manager; pageCount is how many there are.
     */
    void showGuide(GuideContent content, FragmentManager fragmentManager, int pageCount);

    void setOnTryAgain(Function0<Unit> onTryAgain);

     void setDismissButton(Function0<Unit> callback);
}
