/*
 * Shows a full-screen, screenshot-blocked lock message while ManagedScreenLock reports a lock
 * request, and pins the app with lock task mode when Android permits it. onResume chooses between
 * pinning and unlocking. Every state-changing action runs on one worker thread under
 * ManagedAgent.mutex, after which the UI thread either re-renders or finishes. The companion
 * tracks the live instance so closeUnlocked can end lock task, and displayedMessage publishes the
 * message confirmed on screen with focus.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ScrollView
import java.util.concurrent.Executors

class ManagedLockActivity : Activity() {
    private lateinit var control: ManagedScreenLock
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Error text shown on the next render. It is set from worker results and from dialer failures.
     */
    private var notice = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        control = ManagedScreenLock(this)
        // Each new instance replaces current; the identity checks elsewhere stop an older instance
        // from clearing a newer one's state.
        current = this
        // FLAG_SECURE keeps the message out of screenshots and recent-apps thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        render()
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        render()
        // A new intent may carry a changed message, so the screen is rebuilt and the visible
        // message is confirmed again.
        confirmVisibleMessage()
    }

    override fun onResume() {
        super.onResume()
        if (!control.requested()) return finish()
        // If device ownership, approval or support is missing, the lock is lifted on the worker
        // instead of pinning the app.
        if (!ManagedPolicies(this).isOwner() || !control.approved() || !control.supported()) {
            work { control.unlock() }
            return
        }
        runCatching {
            val manager = getSystemService(DevicePolicyManager::class.java)
            check(manager.isLockTaskPermitted(packageName)) { "Android has not approved message lock." }
            // startLockTask is called only when not already locked, so each resume does not start
            // it again.
            if (!control.locked()) startLockTask()
            confirmVisibleMessage()
        }.onFailure {
            // Any failure, including lock task not being permitted, becomes the notice and the
            // lock is lifted.
            notice = it.message.orEmpty()
            work { control.unlock() }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus clears displayedMessage, but only when this instance is the current one.
        if (hasFocus) confirmVisibleMessage() else if (current === this) displayedMessage = null
    }

    private fun confirmVisibleMessage() {
        // The check is posted to the decor view so it runs after pending UI work. The message is
        // published only when the window has focus and the lock is both requested and active.
        window.decorView.post {
            if (hasWindowFocus() && control.requested() && control.locked()) displayedMessage = control.message()
        }
    }

    override fun onPause() {
        if (current === this) displayedMessage = null
        super.onPause()
    }

    @Deprecated("A managed lock is ended using host unlock or local recovery.")
    override fun onBackPressed() {
        // Back does not leave the lock screen.
    }

    override fun onDestroy() {
        if (current === this) current = null
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Each render rebuilds the whole content view; re-rendering after notice changes is how errors
     * appear.
     */
    private fun render() {
        if (!control.requested()) return finish()
        val design = Design(this)
        val page = design.column(24).apply {
            background = ForestBackground(this@ManagedLockActivity)
            setPadding(dp(24), dp(44), dp(24), dp(36))
        }
        page.addView(design.eyebrow("DEVICEPILOT · MANAGED PHONE"))
        val section = design.section("lock", "Phone temporarily locked").apply {
            setPadding(0, dp(28), 0, dp(24))
        }
        page.addView(section)
        page.addView(design.panel(22).apply {
            addView(design.label("Message from your account owner", 13, Palette.muted))
            addView(design.label(control.message(), 24, bold = true).apply {
                setPadding(0, dp(16), 0, dp(20))
                setTextIsSelectable(true)
            })
            addView(design.label(
                "The account owner can choose Unlock phone. Your apps and personal data have not been erased.",
                14,
                Palette.muted,
            ))
        })
        if (notice.isNotBlank()) page.addView(design.label(notice, 14, Palette.error).apply {
            setPadding(0, dp(16), 0, dp(12))
        })
        // Runs a full sync on the worker; afterwards the activity finishes if the lock is no
        // longer requested.
        page.addView(design.button("Check for unlock", false) { work { ManagedAgent(this).sync() } }.apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
        })
        page.addView(design.label("Home returns to this message after using the phone dialer.", 12, Palette.muted).apply {
            setPadding(0, dp(14), 0, dp(10))
        })
        page.addView(design.button("Phone & emergency calls", false) {
            runCatching {
                // A null emergency intent raises an error, which is turned into the notice below.
                startActivity(control.emergencyIntent() ?: error("Emergency dialer unavailable."))
            }.onFailure {
                notice = "Could not open the emergency dialer. Use local recovery to restore access."
                render()
            }
        })
        page.addView(design.button("Offline recovery", false) { recoveryDialog() })
        page.addView(design.label(
            "Enter the recovery code set on this phone to unlock offline and stop future message locks until you approve again. The code is never sent to the account owner.",
            12,
            Palette.muted,
        ).apply { setPadding(0, dp(16), 0, 0) })
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            addView(page)
        })
    }

    private fun recoveryDialog() {
        // The input is a masked numeric field, capped at 6 digits and excluded from autofill.
        val input = EditText(this).apply {
            hint = "6-digit recovery code"
            contentDescription = "Message lock recovery code"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(6))
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Restore access offline")
            .setView(input)
            .setMessage("Unlock this phone and withdraw approval for new message locks.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Recover", null)
            .create()
        dialog.setOnShowListener {
            // The code is read and the field cleared before dismissing. A recover failure becomes
            // the notice, while a failure of the following sync is ignored.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val secret = input.text.toString()
                input.text.clear()
                dialog.dismiss()
                work {
                    control.recover(secret)
                    runCatching { ManagedAgent(this).sync() }
                    Unit
                }
            }
        }
        dialog.show()
    }

    /**
     * The single worker runs actions one at a time in submission order, each under
     * ManagedAgent.mutex. Back on the UI thread, the error message, or empty text on success,
     * replaces notice. The activity then finishes if the lock is no longer requested, or
     * re-renders.
     */
    private fun work(action: () -> Unit) {
        worker.execute {
            val result = runCatching { synchronized(ManagedAgent.mutex) { action() } }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                notice = result.exceptionOrNull()?.message.orEmpty()
                if (!control.requested()) finish() else render()
            }
        }
    }

    companion object {
        private var current: ManagedLockActivity? = null

        /**
         * Does nothing unless a live instance exists whose lock is no longer requested. A
         * stopLockTask failure is ignored so finish still runs.
         */
        internal fun closeUnlocked() {
            val lock = current ?: return
            if (!lock.control.requested()) {
                runCatching { lock.stopLockTask() }
                lock.finish()
            }
        }

        /**
         * Volatile so reads from other threads see the latest UI-thread write; null means no
         * message is confirmed visible.
         */
        @Volatile
        internal var displayedMessage: String? = null
    }
}
