/*
 * Stateless animation helpers for changed screens, progress bars and touch feedback. Each helper
 * first checks that system animators are enabled; if not, enter() and press() leave views
 * untouched and progress() sets the value directly.
 */
package com.example.devicecontrol

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar

object UiMotion {
    /** Fades and gently settles a changed screen, capped at nine animated children. */
    fun enter(content: ViewGroup, animate: Boolean) {
        if (!animate || !ValueAnimator.areAnimatorsEnabled()) return
        var staged = 0
        for (index in 0 until content.childCount) {
            val child = content.getChildAt(index)
            // Only children whose class is exactly View are skipped; subclasses are animated.
            // After nine animated children, the rest keep their current state.
            if (child.javaClass == View::class.java || staged >= 9) continue
            child.alpha = 0f
            child.translationY = dp(content.context, 16).toFloat()
            child.animate().alpha(1f).translationY(0f)
                .setDuration(320)
                .setStartDelay(staged.toLong() * 24)
                .setInterpolator(DecelerateInterpolator())
                .start()
            staged++
        }
    }

    /** Changed determinate progress animates; unchanged re-renders update instantly. */
    fun progress(view: ProgressBar, value: Int, animate: Boolean) {
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            // Resetting to 0 and then setting the value on the next frame animates the bar from
            // empty, for example from 0 to 60.
            view.progress = 0
            view.post { view.setProgress(value, true) }
        } else {
            view.progress = value
        }
    }

    /** A small physical response for touch, without disturbing programmatic enable state. */
    fun press(view: View) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        // Replaces any state list animator already on the view.
        view.stateListAnimator = StateListAnimator().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled),
                pressScale(view, 0.98f, 90),
            )
            // An empty state set matches every other state, so release or disable scales back to 1
            // over 140 ms.
            addState(IntArray(0), pressScale(view, 1f, 140))
        }
    }

    /**
     * Animates both axes together from the current scale to the given value.
     */
    private fun pressScale(view: View, value: Float, duration: Long) = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(view, View.SCALE_X, value),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, value),
        )
        setDuration(duration)
    }
}
