package com.example.devicecontrol

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class ControllerActivity : Activity() {
    private lateinit var ui: Design
    private lateinit var content: LinearLayout
    private lateinit var session: MobileSession
    private val api: MobileApi = MobileApi()

    private var screen: String = "welcome"
    private var busy: Boolean = false
    private var notice: String = ""
    private var successfulNotice: Boolean = false
    private var account: JSONObject? = null
    private var emailDraft: String = ""
    private var recoveryEmail: String = ""
    // Time in milliseconds after which another reset code may be requested.
    private var resendAvailableAt: Long = 0
    private var resendControl: TextView? = null
    private val recoveryHandler = Handler(Looper.getMainLooper())
    private val recoveryTick = object : Runnable {
        override fun run() {
            updateResendControl()
        }
    }
    private var invitations: JSONArray = JSONArray()
    private var motionPage: String? = null

    private fun passwordRecovery() {
        // One function draws both steps: "forgot" asks for the email, "reset" takes the code and
        // the new password.
        val reset = screen == "reset"
        backButton()
        gap(24)
        add(ui.section("lock", if (reset) "Choose a new password" else "Forgot your password?",
            "Recover your mobile customer account"))
        gap(24)
        add(ui.label(if (reset) "Check your inbox." else "Let's get you back in.", 29, bold = true))
        gap(12)
        add(ui.label(
            if (reset) "Enter the eight-digit code from your latest email. It expires 15 minutes after the request. Allow a few minutes for email delivery." else "Enter your account email. If it's eligible, we'll email a code so you can choose a new password here.",
            15, Palette.muted))
        gap(22)
        if (notice.isNotBlank()) {
            message(notice, !successfulNotice)
            gap(18)
        }
        // Fields and buttons below are added into the panel by pointing content at it; content
        // must be restored at line 130 or later views land inside the panel.
        val saved = content
        val panel = ui.panel(22)
        add(panel)
        content = panel
        if (!reset) {
            // Prefers the email already used for recovery and otherwise prefills the draft typed
            // on the sign-in screen; 254 caps the length of an email address.
            val email = field("Email address", if (recoveryEmail.isBlank()) emailDraft else recoveryEmail, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254)
            email.addTextChangedListener(draftWatcher { recoveryEmail = it })
            gap(22)
            button(if (busy) "Requesting code…" else "Email reset code", enabled = !busy) {
                val address = email.text.toString().trim()
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    email.error = "Enter a valid email address"
                } else {
                    recoveryEmail = address
                    sendRecoveryCode()
                }
            }
        } else {
            add(ui.label(recoveryEmail, 14, Palette.green, bold = true))
            gap(18)
            val code = field("Reset code", "", InputType.TYPE_CLASS_NUMBER, 8)
            // The code and both password fields opt out of saved view state so a recreated
            // activity does not restore them.
            code.isSaveEnabled = false
            code.letterSpacing = 0.16f
            code.gravity = Gravity.CENTER
            gap(18)
            val password = field("New password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128)
            password.isSaveEnabled = false
            gap(7)
            add(ui.label("Use at least 12 characters.", 12, Palette.muted))
            gap(18)
            val confirmation = field("Confirm new password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128)
            confirmation.isSaveEnabled = false
            gap(22)
            button(if (busy) "Resetting password…" else "Reset password", enabled = !busy) {
                val value = password.text.toString()
                val entered = code.text.toString()
                when {
                    // Local checks run in order and report only the first failing field; the
                    // server still gets the final say.
                    !entered.matches(Regex("[0-9]{8}")) -> code.error = "Enter all eight digits"
                    value.length < 12 -> password.error = "Use at least 12 characters"
                    confirmation.text.toString() != value -> confirmation.error = "Passwords must match"
                    else -> {
                        hideKeyboard()
                        request({ api.request("/auth/reset-password", "POST", JSONObject()
                            .put("email", recoveryEmail).put("code", entered)
                            .put("password", value).put("password_confirmation", value)) }) { data ->
                            session.clear()
                            emailDraft = recoveryEmail
                            screen = "login"
                            notice = data.getString("message")
                            successfulNotice = true
                        }
                    }
                }
            }
            gap(12)
            resendControl = ui.textAction("Resend code") {
                // Checks the deadline again on tap, because the enabled state is refreshed at most
                // once a second and may lag.
                if (!busy && System.currentTimeMillis() >= resendAvailableAt) sendRecoveryCode()
            }
            add(resendControl!!)
            updateResendControl()
            gap(8)
            add(ui.textAction("Use a different email") {
                if (!busy) {
                    screen = "forgot"
                    notice = ""
                    render()
                }
            })
        }
        content = saved
        gap(18)
        add(ui.textAction("Back to sign in") {
            if (!busy) {
                screen = "login"
                notice = ""
                successfulNotice = false
                render()
            }
        })
    }

    private fun sendRecoveryCode() {
        hideKeyboard()
        request({ api.request("/auth/forgot-password", "POST", JSONObject().put("email", recoveryEmail)) }) { data ->
            screen = "reset"
            // The deadline uses the server's retry_after_seconds, falling back to 60 s; e.g. 90
            // gives now + 90,000 ms. The multiply is done in Long to avoid Int overflow.
            resendAvailableAt = System.currentTimeMillis() + data.optInt("retry_after_seconds", 60) * 1000L
            notice = data.getString("message")
            successfulNotice = true
        }
    }

    private fun updateResendControl() {
        // Drops any pending tick first, so repeated calls (each render, each tick) never stack
        // several once-a-second callbacks.
        recoveryHandler.removeCallbacks(recoveryTick)
        val control = resendControl ?: return
        // The tick can fire after leaving the reset screen while resendControl still points at the
        // old view; this stops the countdown there.
        if (screen != "reset") return
        // Rounds the wait up to whole seconds so the label never reads 0 while a resend is still
        // blocked; e.g. 1,200 ms left gives (1,200 + 999) / 1000 = 2 s, and 1 ms left gives 1 s. A
        // past deadline goes negative and is clamped to 0.
        val seconds = ((resendAvailableAt - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
        control.text = if (seconds > 0) resources.getQuantityString(R.plurals.auth_resend_wait, seconds.toInt(), seconds)
        else getString(R.string.auth_resend_code)
        control.isEnabled = !busy && seconds == 0L
        // Re-arms itself once a second only while waiting; at zero the loop ends and the control
        // stays enabled.
        if (seconds > 0) recoveryHandler.postDelayed(recoveryTick, 1_000)
    }

    private fun home() {
        val customer = account?.optJSONObject("customer")
        val entitlements = account?.optJSONObject("entitlements")
        val header = ui.row()
        val copy = ui.column()
        copy.addView(ui.eyebrow("DEVICEPILOT"))
        space(copy, 7)
        // Greets by the first word of the customer name. Note that optString returns "" when there
        // is no name, so the fallback only applies when customer itself is null.
        copy.addView(ui.label(customer?.optString("name")?.substringBefore(' ')?.let { "Hi, $it." } ?: "Your dashboard", 28, bold = true))
        header.addView(copy, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(ui.iconButton("refresh", if (busy) "Refreshing" else "Refresh", !busy) { refresh() })
        add(header)
        gap(22)
        if (notice.isNotBlank()) {
            message(notice, true)
            gap(16)
        }
        // With no account loaded, this shows a loading or retry card and returns, so nothing below
        // runs with a null account.
        if (account == null) {
            card {
                addView(ui.label(if (busy) "Loading your workspace…" else "Let's reconnect", 20, bold = true))
                space(this, 9)
                addView(ui.label(if (busy) "Getting your latest devices and plan." else "Check your internet connection and try again.", 14, Palette.muted))
                if (busy) {
                    space(this, 18)
                    addView(ProgressBar(this@ControllerActivity).apply { contentDescription = "Loading account" },
                        LinearLayout.LayoutParams(dp(28), dp(28)))
                }
            }
            if (!busy) {
                gap(16)
                button("Try connecting again") { refresh() }
            }
            return
        }

        trialCard()
        // Missing entitlements or fields count as 0, so the allowance card still renders.
        val used = entitlements?.optInt("devices_used") ?: 0
        val limit = entitlements?.optInt("device_limit") ?: 0
        val reserved = entitlements?.optInt("devices_reserved") ?: 0
        val available = entitlements?.optInt("devices_available") ?: 0
        val devices = account?.optJSONArray("devices") ?: JSONArray()
        card(Palette.navy) {
            val status = ui.row()
            status.addView(ui.label("DEVICE ALLOWANCE", 11, Palette.mint, bold = true).apply { letterSpacing = .09f }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            status.addView(ui.icon("shield", Palette.mint, 22))
            addView(status)
            space(this, 14)
            val summary = ui.row()
            summary.addView(ui.label("$used of $limit", 36, Color.WHITE, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            summary.addView(ui.label(if (entitlements?.optBoolean("active") == true) "$available available" else "Plan inactive", 13, Color.WHITE, bold = true))
            addView(summary)
            space(this, 6)
            addView(ui.label("permanent slots used", 13, Palette.mint))
            space(this, 16)
            addView(ProgressBar(this@ControllerActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                // At least 1 so a zero limit never gives the bar a zero max.
                max = maxOf(limit, 1)
                // The secondary bar stacks reserved slots on top of used ones; e.g. 3 used and 2
                // reserved fill to 5 of the limit.
                secondaryProgress = used + reserved
                UiMotion.progress(
                    this, used, animate = motionPage != "main/Home/true")
                progressTintList = ColorStateList.valueOf(0xffa5e7db.toInt()); secondaryProgressTintList = ColorStateList.valueOf(0xffd4c397.toInt()); progressBackgroundTintList = ColorStateList.valueOf(0xff426859.toInt()); contentDescription = "$used permanently used, $reserved reserved, $available available, $limit total device slots"
            }, LinearLayout.LayoutParams(-1, dp(5)))
            space(this, 12)
            addView(ui.label(if (reserved > 0) "$reserved reserved for setup · removal does not return a used slot." else "Removing a phone does not return its slot.", 12, Palette.mint))
        }
        gap(14)
        val actions = ui.row()
        // Sets the screen before refresh so the reloaded data is shown on the add-device screen.
        actions.addView(shortcut("plus", "Add device", "Connect a new phone") { screen = "add_device"; refresh() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(shortcut("online", "${devices.length()} connected", "View your phones") { navigate("Devices") },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
        add(actions)
        gap(14)
        val subscription = account?.optJSONObject("subscription")
        actionRow("package", subscription?.optString("plan_name") ?: "Choose your device plan",
            if (subscription == null) "Compare packages and device limits" else "View subscription details") {
            navigate(if (subscription == null) "Packages" else "Account")
        }
        gap(22)
        sectionHeading("Your devices", "See all") { navigate("Devices") }
        gap(12)
        if (devices.length() == 0) emptyDevices()
        else repeat(minOf(devices.length(), 2)) { index ->
            deviceCard(devices.getJSONObject(index)); gap(12)
        }
        if (invitations.length() > 0) {
            gap(16)
            actionRow("message", "${invitations.length()} pending invitation${if (invitations.length() == 1) "" else "s"}", "Share a code or cancel a reservation") { screen = "add_device"; refresh() }
        }
        gap(22)
        add(ui.label("Controls require Android enrollment and confirmation on the target phone.", 12, Palette.muted))
    }

}
