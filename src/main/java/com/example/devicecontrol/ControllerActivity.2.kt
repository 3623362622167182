package com.example.devicecontrol

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION", "LongMethod")
class ControllerActivity : Activity() {

    private val api = MobileApi()
    private lateinit var session: MobileSession
    private lateinit var ui: Design
    private lateinit var content: LinearLayout

    private var screen = "welcome"
    private var account: JSONObject? = null
    private var packages = JSONArray()
    private var orders = JSONArray()
    private var registrationOptions: JSONObject? = null
    private var optionsLoading = false
    private var tab = "Home"
    private var notice = ""
    private var successfulNotice = false
    private var emailDraft = ""
    private var nameDraft = ""
    private var rememberLoginDraft = false
    private var pendingPurchase: JSONObject? = null
    private var busy = false

    private var signupStatus: LinearLayout? = null
    private var signupSubmit: Button? = null
    private var recoveryEmail: String? = null
    private val signupFields = mutableListOf<EditText>()

    private fun welcome() {
        brand()
        gap(28)
        content.addView(DeviceScene(this), LinearLayout.LayoutParams(-1, dp(236)))
        gap(28)
        add(ui.eyebrow("CONNECTED. CLEAR. IN YOUR CONTROL."))
        gap(10)
        add(ui.label("A little clarity.\nFor every device.", 34, bold = true))
        gap(12)
        add(ui.label("Connect your phones, check their status and find a plan that fits.", 16, Palette.muted))
        gap(26)
        button("Sign in") { screen = "login"; notice = ""; render() }
        gap(8)
        add(ui.textAction("Create an account") { screen = "register"; notice = ""; render() })
        gap(24)
        divider(content)
        gap(14)
        actionRow("device", "Connect this phone", "Have a setup code? Start here.") {
            startActivity(Intent(this, DevicePairingActivity::class.java))
        }
        gap(18)
        add(ui.label("For devices you own or have permission to manage.", 12, Palette.muted).apply { gravity = Gravity.CENTER })
    }

    // Shared sign-in and registration screen; registration stays disabled
    // until the server reports that signups are enabled.
    private fun authentication() {
        val registering = screen == "register"
        backButton()
        gap(22)

        val hero = ui.column(padding = 22)
        hero.background = HeroBackground(this, dp(24))
        hero.addView(ui.eyebrow("DEVICEPILOT", Palette.mint))
        space(hero, 17)
        hero.addView(ui.label(if (registering) "A clear start." else "Welcome back.", 32, Color.WHITE, true))
        space(hero, 9)
        hero.addView(ui.label(
            if (registering) "Your account. Your devices. One workspace." else "Your devices and plans, together in one place.",
            15,
            Palette.mint
        ))
        add(hero)
        gap(20)

        if (notice.isNotBlank()) {
            message(notice, !successfulNotice)
            gap(18)
        }

        val outer = content
        // From here until content is restored below, add() and gap() place views inside this panel
        // rather than the outer column; outer keeps the column so the footer lands after the
        // panel.
        ui.panel(22).also { content.addView(it); content = it }
        if (registering) {
            add(ui.section("account", "Create your account"))
            gap(22)
        }

        if (registering) {
            // The trial note appears only when a trial object exists and its enabled flag is true.
            registrationOptions?.optJSONObject("trial")?.takeIf { it.optBoolean("enabled") }?.let {
                message(
                    "${registrationOptions!!.getJSONObject("trial").optInt("days", 7)}-day trial · one target phone · no automatic charge."
                )
                gap(18)
            }
        }

        if (registering) {
            signupStatus = ui.column()
            add(signupStatus!!)
            gap(8)
        }

        var name: EditText? = null
        if (registering) {
            name = field("Full name", nameDraft, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100)
            gap(18)
        }
        val email = field("Email address", emailDraft, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254)
        gap(18)
        val password = field("Password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128)
        // Never keep a password in the framework's automatic activity state.
        password.isSaveEnabled = false
        password.imeOptions = if (registering) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        // Drafts are copied on each edit because render() rebuilds every view, and this keeps
        // typed values across re-renders.
        email.addTextChangedListener(draftWatcher { emailDraft = it })
        name?.addTextChangedListener(draftWatcher { nameDraft = it })
        var confirm: EditText? = null
        if (registering) {
            gap(7)
            add(ui.label("Use at least 12 characters.", 12, Palette.muted))
            gap(18)
            confirm = field("Confirm password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128)
            confirm.isSaveEnabled = false
            signupFields += listOfNotNull(name, email, password, confirm)
        }

        gap(14)
        val remember = CheckBox(this).apply {
            text = getString(R.string.auth_remember_me)
            textSize = 14f
            setTextColor(Palette.text)
            isChecked = rememberLoginDraft
            isEnabled = !busy
            setOnCheckedChangeListener { _, checked -> rememberLoginDraft = checked }
        }
        // Above 1.30 font scale the checkbox and recovery link are stacked, since side by side
        // they would not fit. In a row the checkbox takes the leftover width with weight 1; in a
        // column it spans the full width.
        val loginActions = if (resources.configuration.fontScale > 1.30f) ui.column() else ui.row()
        loginActions.addView(
            remember,
            if (loginActions.orientation == LinearLayout.HORIZONTAL)
                LinearLayout.LayoutParams(0, -2, 1f)
            else
                LinearLayout.LayoutParams(-1, -2)
        )
        if (!registering) {
            loginActions.addView(ui.textAction("Forgot password?") {
                if (!busy) {
                    // The typed email is carried to the recovery screen so it does not have to be
                    // entered again.
                    recoveryEmail = emailDraft
                    screen = "forgot"
                    notice = ""
                    successfulNotice = false
                    render()
                }
            }.apply { isEnabled = !busy })
        }
        add(loginActions)
        gap(18)

        val submit = ui.button(
            if (busy) {
                if (registering) "Creating account…" else "Signing in…"
            } else {
                if (registering) "Create account" else "Sign in"
            },
            enabled = !busy
        ) {
            // Signups can be paused on the server after the screen opens, so the flag is checked
            // again on tap; when it is not true, the status text is refreshed instead of sending a
            // request.
            if (registering && registrationOptions?.optBoolean("registration_enabled") != true) {
                updateSignupAvailability()
                return@button
            }
            val userEmail = email.text.toString().trim()
            val userPassword = password.text.toString()
            if (registering) nameDraft = name?.text?.toString()?.trim().orEmpty()
            emailDraft = userEmail
            if (registering && nameDraft.isBlank()) { name?.error = "Enter your name"; name?.requestFocus(); return@button }
            if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) { email.error = "Enter a valid email address"; email.requestFocus(); return@button }
            // Registration requires at least 12 characters; sign-in only rejects blank. The
            // password is not trimmed, unlike the email, so surrounding spaces count.
            if (userPassword.isBlank() || (registering && userPassword.length < 12)) {
                password.error = if (registering) "Use at least 12 characters" else "Enter your password"
                password.requestFocus(); return@button
            }
            if (registering && confirm?.text.toString() != userPassword) {
                confirm?.error = "Passwords must match"; confirm?.requestFocus(); return@button
            }
            hideKeyboard()
            // The checkbox value is captured at tap time, so toggling it while the request runs
            // cannot change what is saved for this login.
            val customerRemembered = rememberLoginDraft
            val payload = JSONObject()
                .put("email", userEmail)
                .put("password", userPassword)
                .put("remember", customerRemembered)
            if (registering) payload.put("name", nameDraft).put("password_confirmation", userPassword)
            request({
                api.request(if (registering) "/auth/register" else "/auth/login", "POST", payload)
            }) {
                SavedCustomerLogin(this).save(userEmail, customerRemembered)
                session.saveLogin(it.getString("token"), customerRemembered)
                // Data from any earlier account is cleared before refresh so a different customer
                // never sees stale packages or orders.
                account = null; packages = JSONArray(); orders = JSONArray(); pendingPurchase = null
                // A purchase link can arrive while the customer is signed out; after
                // authentication, continue to the orders screen for it.
                val openCheckout = intent.data?.host == "checkout"
                screen = if (openCheckout) "orders" else "main"; tab = "Home"; notice = ""
                refresh()
            }
        }
        add(submit)
        if (registering) {
            signupSubmit = submit
            updateSignupAvailability()
            // Options are fetched only when none are held and no fetch is already running.
            if (registrationOptions == null && !optionsLoading) loadRegistrationOptions()
        }
        (if (registering) confirm!! else password).apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { submit.performClick(); true } else false
            }
        }

        // Switching between sign-in and registration is hidden while a request is running.
        if (!busy) {
            gap(12)
            add(ui.textAction(if (registering) "Already have an account? Sign in" else "New to DevicePilot? Create an account") {
                screen = if (registering) "login" else "register"; notice = ""; successfulNotice = false; render()
            })
        }
        gap(12)
        add(ui.label(
            "Remember me keeps your sign-in for up to 30 days. Your password is never saved in the app.",
            12, Palette.muted
        ))
        // Must run before the footer is added, or the footer labels would end up inside the panel.
        content = outer

        gap(20)
        add(ui.label("Mobile customer account · Staff portal sign-ins are separate.", 12, Palette.muted).apply { gravity = Gravity.CENTER })
        gap(8)
        add(ui.label("Powered by Brightfield Systems", 12, Palette.green, true).apply { gravity = Gravity.CENTER })
    }

    /**
     * Does nothing until the registration screen has built its status area. Fields and submit stay
     * disabled while busy or until the server reports registration_enabled as true.
     */
    private fun updateSignupAvailability() {
        val status = signupStatus ?: return
        status.removeAllViews()
        val enabled = registrationOptions?.optBoolean("registration_enabled") == true
        signupSubmit?.isEnabled = !busy && enabled
        signupFields.forEach { it.isEnabled = !busy && enabled }
        // When signups are open the status area is left empty.
        if (enabled) return

        status.addView(ui.label(
            when {
                optionsLoading -> "Checking account registration…"
                registrationOptions != null -> "New accounts are currently paused by the administrator."
                else -> "Registration availability could not be checked."
            },
            13,
            Palette.muted
        ))
        // The retry link is left out while a check is running so repeated taps cannot start
        // overlapping requests.
        if (!optionsLoading) {
            status.addView(ui.textAction("Check registration again") { loadRegistrationOptions() })
        }
    }

}
