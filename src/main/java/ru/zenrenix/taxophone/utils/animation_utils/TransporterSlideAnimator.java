package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Slides the transporter (partner) info panel up over the order details with a shadow behind it,
 * while the link that opened it fades out; hiding does the reverse.
 */
public class TransporterSlideAnimator {
    private static final long DURATION = 250;

    private final View content;
    private final View shadow;

    public TransporterSlideAnimator(View content, View shadow) {
        this.content = content;
        this.shadow = shadow;
    }

    /**
     * bottomOffset is the height kept free below the panel (the order buttons).
     */
    public void show(@Nullable View linkView, int bottomOffset, Runnable onEnd) {
        content.animate().cancel();
        shadow.animate().cancel();
        content.setVisibility(View.VISIBLE);
        shadow.setAlpha(0f);
        shadow.setVisibility(View.VISIBLE);
        content.setTranslationY(panelHeight());
        shadow.animate().alpha(1f).setDuration(DURATION).start();
        if (linkView != null) {
            linkView.animate().alpha(0f).setDuration(DURATION).start();
        }
        content.animate().translationY(-bottomOffset).setDuration(DURATION).withEndAction(onEnd).start();
    }

    public void hide(@Nullable View linkView, Runnable onEnd) {
        content.animate().cancel();
        shadow.animate().cancel();
        shadow.animate().alpha(0f).setDuration(DURATION).start();
        if (linkView != null) {
            linkView.animate().alpha(1f).setDuration(DURATION).start();
        }
        content.animate().translationY(panelHeight()).setDuration(DURATION).withEndAction(() -> {
            content.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
            onEnd.run();
        }).start();
    }

    private float panelHeight() {
        return content.getHeight() > 0 ? content.getHeight() : AnimationUtils.measureHeight(content);
    }
}
