@file:JvmName("ViewAnimations")

package ru.zenrenix.taxophone.utils.animation_utils

import android.animation.ValueAnimator
import android.view.View

private const val HEIGHT_ANIMATION_DURATION = 250L

/** Fades the view in and makes it visible. */
fun View.animateShow() = AnimationUtils.animateShow(this)

/** Fades the view out; it is gone at the end. */
fun View.animateHide() = AnimationUtils.animateHide(this)

/** Changes the view's height smoothly from its current height to the given one, in pixels. */
fun View.animateHeight(height: Int) {
    visibility = View.VISIBLE
    val animator = ValueAnimator.ofInt(this.height, height)
    animator.addUpdateListener { AnimationUtils.setHeight(this, it.animatedValue as Int) }
    animator.duration = HEIGHT_ANIMATION_DURATION
    animator.start()
}

/** The height the view wants at its parent's width. */
fun View.measureFullHeight(): Int = AnimationUtils.measureHeight(this)
