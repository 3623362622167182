/*
 * Checks that a cold launcher start shows the splash and then the welcome screen, and that time
 * spent paused does not shorten the splash. A start with saved state, or one with a deep link,
 * goes straight to the welcome screen.
 */
package com.example.devicecontrol

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 1: the cold-start splash, then the welcome screen. */
class LaunchSplashTest : ControllerScreens() {
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ControllerActivity::class.java)
    private val splash get() = app.getString(R.string.splash_version, BuildConfig.VERSION_NAME)

    /**
     * Runs the main looper's queued work over the given span of virtual time, so the splash timer
     * moves on without real waiting.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun coldLauncherStartShowsSplashThenWelcome() {
        val start = Robolectric.buildActivity(ControllerActivity::class.java, launcher).setup()
        val activity = start.get()
        listOf(app.getString(R.string.splash_powered_by), splash, app.getString(R.string.splash_copyright))
            .forEach { assertTrue(it, screenText(activity).contains(it)) }
        assertFalse(screenText(activity).contains("Sign in"))
        // Time spent paused does not count: the splash is still there after it.
        start.pause()
        advance(10)
        assertTrue(screenText(activity).contains(splash))
        start.resume()
        // Two resumed seconds are enough to end the splash, where ten paused seconds were not.
        advance(2)
        assertTrue(screenText(activity).contains("A little clarity."))
        assertFalse(screenText(activity).contains(splash))
    }

    @Test
    fun savedStateOrDeepLinkSkipsSplash() {
        // An empty Bundle already counts as restored state.
        val restored = Robolectric.buildActivity(ControllerActivity::class.java, launcher).setup(Bundle()).get()
        assertTrue(screenText(restored).contains("A little clarity."))
        val linked = launch(Uri.parse("devicepilot://checkout")).get()
        assertFalse(screenText(linked).contains(splash))
        assertTrue(screenText(linked).contains("A little clarity."))
    }
}
