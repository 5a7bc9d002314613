package ru.zenrenix.taxophone.ui.auth

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Waits until the measured row has a size, then brings it into view inside the auth view and
 * stops listening.
 */
class AuthLayoutListener(
    private val measured: View,
    private val authView: AuthView,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (measured.height == 0 || !authView.isShown) {
            return
        }
        measured.viewTreeObserver.removeOnGlobalLayoutListener(this)
        measured.requestRectangleOnScreen(Rect(0, 0, measured.width, measured.height))
    }
}
