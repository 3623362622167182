package com.example.devicecontrol

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * The cold-start splash: the halo traces in around the app mark, then [onDone] runs once, after
 * [DURATION] ms of showing time. Paused time does not count; dispose drops it without [onDone].
 */
class LaunchSplash(private val activity: Activity, private val onDone: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val finish = Runnable { end() }
    private var animator: ValueAnimator? = null
    private var remaining = DURATION
    private var startedAt = 0L
    private var running = false
    private var active = false

    fun show() {
        val ui = Design(activity)
        val halo = SplashHalo(activity).apply { arrival = 0f }
        val mark = FrameLayout(activity).apply {
            addView(halo, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_splash)
                contentDescription = activity.getString(R.string.app_name)
            }, FrameLayout.LayoutParams(activity.dp(72), activity.dp(72), Gravity.CENTER))
        }
        val footer = ui.column().apply {
            setPadding(0, 0, 0, activity.dp(36))
            addView(ui.label(activity.getString(R.string.splash_powered_by), 13, 0xFFBEE7D1.toInt(), true).apply { gravity = Gravity.CENTER })
            addView(ui.label(activity.getString(R.string.splash_version, BuildConfig.VERSION_NAME), 12, Palette.mint).apply { gravity = Gravity.CENTER; setPadding(0, activity.dp(6), 0, 0) })
            addView(ui.label(activity.getString(R.string.splash_copyright), 12, Palette.mint).apply { gravity = Gravity.CENTER; setPadding(0, activity.dp(4), 0, 0) })
        }
        activity.setContentView(FrameLayout(activity).apply {
            setBackgroundColor(activity.getColor(R.color.splash_navy))
            addView(mark, FrameLayout.LayoutParams(activity.dp(168), activity.dp(168), Gravity.CENTER))
            addView(footer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            interpolator = DecelerateInterpolator()
            addUpdateListener { halo.arrival = it.animatedValue as Float }
        }
        active = true
        start()
    }

    /** Continues a paused splash; gives null once the splash has ended or was dropped. */
    fun resume(): Unit? {
        if (!active) return null
        if (!running) start()
        return Unit
    }

    fun pause() {
        if (!running) return
        running = false
        handler.removeCallbacks(finish)
        remaining -= SystemClock.uptimeMillis() - startedAt
        animator?.pause()
    }

    fun dispose() {
        active = false
        running = false
        handler.removeCallbacks(finish)
        animator?.cancel()
        animator = null
    }

    private fun start() {
        running = true
        startedAt = SystemClock.uptimeMillis()
        handler.postDelayed(finish, maxOf(remaining, 0L))
        animator?.let { if (it.isPaused) it.resume() else if (!it.isStarted) it.start() }
    }

    private fun end() {
        if (!active) return
        dispose()
        onDone()
    }

    private companion object {
        const val DURATION = 1400L
    }
}
