package com.example.devicecontrol

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.devicecontrol.stubs.AndroidKeyStoreStandIn
import com.example.devicecontrol.stubs.BackendStandIn
import com.example.devicecontrol.stubs.BackendState
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base for tests that run the app against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val backend: BackendState get() = BackendStandIn.state

    @Before
    fun startStandIns() {
        BackendStandIn.start()
        BackendStandIn.reset()
        AndroidKeyStoreStandIn.register()
        // A customer login that is not remembered is held by the process, so it would outlive a test.
        MobileSession(app).clear()
    }

    /** Runs the paused main looper until [condition] holds, letting background work finish. */
    protected fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    protected fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Every shown text of the activity's window, one per line. */
    protected fun screenText(activity: Activity): String =
        views(activity.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.joinToString("\n")

    protected fun waitForText(activity: Activity, text: String, timeoutMs: Long = 15_000) =
        waitFor("\"$text\" on screen; it shows:\n${screenText(activity)}", timeoutMs) { screenText(activity).contains(text) }

    /** The shown view whose text (or content description) equals [text], else one that contains it. */
    protected fun view(activity: Activity, text: String): View {
        val shown = views(activity.window.decorView).filter { it.isShown }
        fun label(v: View) = (v as? TextView)?.text?.toString() ?: v.contentDescription?.toString()
        return shown.firstOrNull { label(it) == text } ?: shown.firstOrNull { label(it)?.contains(text) == true }
            ?: throw AssertionError("No \"$text\" on screen; it shows:\n${screenText(activity)}")
    }

    /** Taps [text] as a person would: once it is enabled (background work may still hold it). */
    protected fun click(activity: Activity, text: String) {
        waitFor("\"$text\" to be enabled") { view(activity, text).isEnabled }
        check(view(activity, text).performClick()) { "\"$text\" has no click action" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types into the shown field whose hint contains [hint]. */
    protected fun type(activity: Activity, hint: String, value: String) {
        val field = views(activity.window.decorView).filterIsInstance<EditText>()
            .firstOrNull { it.isShown && it.hint?.toString()?.contains(hint) == true }
            ?: throw AssertionError("No field \"$hint\"; fields: " + views(activity.window.decorView).filterIsInstance<EditText>().map { it.hint })
        field.setText(value)
    }

    /** Registers a customer through the API as the app does and returns its bearer token. */
    protected fun registerCustomer(email: String = "owner@example.com", password: String = "correct horse battery"): String =
        MobileApi().request(
            "/auth/register", "POST",
            JSONObject().put("name", "Owner").put("email", email).put("password", password)
                .put("password_confirmation", password).put("remember", true),
        ).getString("token")
}
