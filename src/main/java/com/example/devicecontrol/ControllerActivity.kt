/*
 * Runs the whole customer workspace inside one activity. The strings `screen` and `tab` choose
 * which builder fills the page, and almost every state change ends in render(), which throws away
 * the view tree and builds it again. Network work goes through request(). It marks the activity
 * busy, runs the call on a single-thread executor and applies the result on the main thread, but
 * only if no newer request has started since, as counted by requestEpoch. refresh() reloads the
 * account, packages, invitations and orders together. Registration options load on their own
 * worker. Two main-thread handlers drive a payment-status poll and a one-second countdown for
 * resending a reset code.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * One activity serves sign-in, registration, password recovery, the four bottom tabs, purchases
 * and device setup. Everything except the splash is drawn by code into `content`, and the listed
 * screen names are the only values `screen` takes.
 */
class ControllerActivity : Activity() {
    private val api = MobileApi()
    /**
     * A single thread runs request() work one call at a time in submission order. Results from
     * calls that a newer request superseded are still computed, but they are dropped on the main
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Registration options load here so they never queue behind account requests. Their results
     * skip the requestEpoch check, so a later request does not discard them.
     */
    private val optionsWorker = Executors.newSingleThreadExecutor()
    /**
     * Each handler only ever carries its own runnable. That lets onPause and onDestroy cancel the
     * poll and the countdown independently.
     */
    private val paymentHandler = Handler(Looper.getMainLooper())
    private val recoveryHandler = Handler(Looper.getMainLooper())
    /**
     * Ticks every 15 s while scheduled. It refreshes only when idle on the orders or checkout
     * screen, the counter is still under 12 and some order is pending or initializing. The counter
     * is tested first and increments on every tick spent on those screens, even when no order is
     * pending. It resets in onResume, so at most 12 ticks, three minutes in all, can trigger a
     * refresh per resume.
     */
    private val paymentPoll = object : Runnable {
        override fun run() {
            if (!busy && screen in listOf("orders", "checkout")) {
                if (purchasePolls++ < 12 && (0 until orders.length()).any {
                        orders.getJSONObject(it).optString("status") in listOf("pending", "initializing")
                    }) refresh()
            }
            // The poll reschedules itself on every tick, so only removeCallbacks in onPause or
            // onDestroy stops it.
            paymentHandler.postDelayed(this, 15_000L)
        }
    }
    /**
     * Each tick redraws the resend countdown. updateResendControl posts the next tick only while
     * seconds remain.
     */
    private val recoveryTick = object : Runnable { override fun run() = updateResendControl() }
    private lateinit var ui: Design
    private lateinit var session: MobileSession
    private lateinit var content: LinearLayout
    /**
     * Holds the ScrollView from the most recent render. render() reads its scroll position to keep
     * the user's place on a redraw, and addDevice scrolls it to a new invitation.
     */
    private var previousScroll: ScrollView? = null

    // welcome, login, register, forgot, reset, main, password, orders, checkout, add_device
    private var screen = "welcome"
    /**
     * Holds one of Home, Devices, Packages or Account. Only the "main" screen reads it.
     */
    private var tab = "Home"
    /**
     * True from the start of request() until its result is applied. While set, navigation and back
     * are ignored, and most controls are drawn disabled.
     */
    private var busy = false
    /**
     * The message shown on the next render. request() clears it when a call starts and sets it
     * from the server or an error when the call ends.
     */
    private var notice = ""
    /**
     * Incremented by every request, by sign-out and by onDestroy. A result applies only if the
     * epoch it captured still matches.
     */
    private var requestEpoch = 0
    private var emailDraft = ""
    private var recoveryEmail = ""
    private var rememberLoginDraft = false
    // Time in milliseconds after which another reset code may be requested.
    private var resendAvailableAt = 0L
    /**
     * Points to the Resend code view of the current reset screen. render() clears it, so the
     * countdown never updates a view that has been discarded.
     */
    private var resendControl: TextView? = null
    private var nameDraft = ""
    private var deviceNameDraft = ""
    /**
     * Sent as request_id when creating or reconnecting an invitation. It is replaced only after a
     * success or a manual refresh, so a retry after a failure or a rotation reuses the same id.
     */
    private var invitationRequestId = UUID.randomUUID().toString()
    private var account: JSONObject? = null
    private var packages = JSONArray()
    private var invitations = JSONArray()
    private var orders = JSONArray()
    private var selectedOrderId = ""
    private var optionsLoading = false
    /**
     * Stays null until the options load, and again after a failed load. updateSignupAvailability
     * tells those cases apart with optionsLoading.
     */
    private var registrationOptions: JSONObject? = null
    /**
     * These three hold views from the registration form of the current render, so
     * updateSignupAvailability can enable or disable them when the options arrive later.
     */
    private var signupStatus: LinearLayout? = null
    private var signupSubmit: Button? = null
    private val signupFields = mutableListOf<EditText>()
    /**
     * The body of a purchase request not yet confirmed by the server. Retrying resends it
     * unchanged, request_id included.
     */
    private var pendingPurchase: JSONObject? = null
    private var purchasePolls = 0
    private var launchIntro: LaunchSplash? = null
    /**
     * Chooses success styling over error styling for `notice` on the sign-in, recovery and account
     * screens.
     */
    private var successfulNotice = false
    /**
     * Set after an invitation is created. The next idle render of addDevice scrolls to the first
     * invitation and clears the flag.
     */
    private var showNewInvitation = false
    /**
     * The "screen/tab" pair last drawn. render() compares against it to decide whether to keep the
     * scroll position.
     */
    private var renderedPage = ""
    /**
     * The animation key of the last render. Entrance animations and the allowance bar animate only
     * when it changes.
     */
    private var motionPage = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // From Android 12 the system splash is removed as soon as it exits, and the app's own
        // LaunchSplash takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            splashScreen.setOnExitAnimationListener { it.remove() }
        ui = Design(this)
        session = MobileSession(this)
        // The animated splash runs only on a fresh launcher start with no link. Recreation and
        // link launches open the workspace directly.
        if (savedInstanceState == null && intent.action == Intent.ACTION_MAIN && intent.data == null && !isFinishing) {
            // When the splash finishes, its callback opens the workspace and only then schedules
            // the first payment poll.
            val splash = LaunchSplash(this) {
                launchIntro = null
                openWorkspace(null)
                if (!isFinishing) paymentHandler.postDelayed(paymentPoll, 15_000L)
            }
            splash.show()
            launchIntro = splash
            // Returning here leaves the workspace unopened until the splash callback runs.
            return
        }
        openWorkspace(savedInstanceState)
    }

    /**
     * Chooses the starting screen from the stored session, the saved bundle and the launch intent,
     * restores drafts, renders, and then starts loading. It runs from onCreate, from the splash
     * callback and from onNewIntent.
     */
    private fun openWorkspace(savedInstanceState: Bundle?) {
        // The splash callback or a new intent can arrive after the activity has begun finishing.
        if (isFinishing || isDestroyed) return
        // With no customer token, no link and no customer_mode extra, a saved paired agent session
        // hands control to DevicePairingActivity and closes this activity.
        if (session.token() == null && intent.data == null && !intent.getBooleanExtra("customer_mode", false)) {
            val saved = AgentSession(this).read()
            if (saved?.optBoolean("paired") == true) {
                startActivity(Intent(this, DevicePairingActivity::class.java))
                finish()
                return
            }
        }
        screen = if (session.token() != null) "main" else "welcome"
        // Signed-in sub-screens are restored only while a token still exists. Otherwise the user
        // stays on main or welcome.
        if (session.token() != null && savedInstanceState?.getString("customerScreen") in listOf("password", "orders", "checkout"))
            screen = savedInstanceState!!.getString("customerScreen")!!
        // A link is acted on once, not again when the activity is recreated from saved state.
        if (savedInstanceState == null && session.token() != null && intent.data?.scheme == "devicepilot" && intent.data?.host == "checkout")
            screen = "orders"
        // A malformed saved purchase body parses to null instead of failing the restore.
        selectedOrderId = savedInstanceState?.getString("selectedOrderId").orEmpty()
        pendingPurchase = savedInstanceState?.getString("pendingPurchase")?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Signed-out sub-screens are restored only when no token put the user on main.
        if (screen == "welcome" && savedInstanceState?.getString("customerScreen") in listOf("login", "register", "forgot", "reset"))
            screen = savedInstanceState!!.getString("customerScreen")!!
        tab = savedInstanceState?.getString("customerTab") ?: "Home"
        val saved = SavedCustomerLogin(this).read()
        // When a bundle exists, its values win over the stored login, even if a key is missing.
        emailDraft = savedInstanceState?.getString("customerEmail") ?: saved.optString("email")
        rememberLoginDraft = savedInstanceState?.getBoolean("rememberLogin") ?: saved.optBoolean("remember")
        recoveryEmail = savedInstanceState?.getString("recoveryEmail").orEmpty()
        resendAvailableAt = savedInstanceState?.getLong("resendAvailableAt") ?: 0L
        nameDraft = savedInstanceState?.getString("customerName").orEmpty()
        deviceNameDraft = savedInstanceState?.getString("deviceName").orEmpty()
        // Keeps the pending invitation id across recreation, so resubmitting after a rotation does
        // not create a duplicate reservation.
        invitationRequestId = savedInstanceState?.getString("invitationRequestId") ?: invitationRequestId
        // The add-device screen is restored only for a signed-in user whose start screen resolved
        // to main.
        if (savedInstanceState?.getBoolean("addingDevice") == true && screen == "main") screen = "add_device"
        // Draws the page first. Loading then re-renders through request() or
        // loadRegistrationOptions.
        render()
        AppUpdates.check(this)
        if (session.token() == null) loadRegistrationOptions()
        if (session.token() != null) refresh()
        // Deep-link pairing: open device pairing with the invitation link
        if (savedInstanceState == null) intent.data?.let { uri ->
            val raw = uri.toString()
            if (PairingInput.credential(raw) != null) {
                startActivity(Intent(this, DevicePairingActivity::class.java).putExtra("invitation", raw))
            }
        }
        // A stored provisioning invitation also opens pairing, but only when no link came with the
        // intent.
        if (intent.data == null && ProvisioningStore.invitation(this) != null) {
            startActivity(Intent(this, DevicePairingActivity::class.java))
        }
        // From API 33 the back gesture is routed through the dispatcher to the same goBack() used
        // by onBackPressed.
        if (Build.VERSION.SDK_INT >= 33)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { goBack() }
    }

    // Under singleTask a link reaches the running activity here, and takes the path of a link at
    // launch; while the splash shows, its callback opens the workspace with this intent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without data leave the current screen and state untouched.
        if (intent.data == null) return
        setIntent(intent)
        if (launchIntro == null) openWorkspace(null)
    }

    /**
     * Reloads data screens when the user returns, for example from the browser after checkout. It
     * also restarts the payment poll with a fresh budget of 12 refreshes.
     */
    override fun onResume() {
        super.onResume()
        // While the splash is still active, a non-null result from its resume() ends onResume
        // here.
        launchIntro?.resume()?.let { return }
        if (screen in listOf("main", "orders", "checkout") && !busy && session.token() != null) refresh()
        purchasePolls = 0
        paymentHandler.postDelayed(paymentPoll, 15_000L)
        AppUpdates.check(this)
        // Restarts the countdown ticks that onPause removed.
        updateResendControl()
    }

    /**
     * Stops both runnables so nothing ticks or refreshes while the activity is not in front.
     */
    override fun onPause() {
        launchIntro?.pause()
        paymentHandler.removeCallbacks(paymentPoll)
        recoveryHandler.removeCallbacks(recoveryTick)
        super.onPause()
    }

    /**
     * Every key written here is read back in openWorkspace. Password and code fields are never
     * stored.
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putString("customerTab", tab)
        out.putString("customerScreen", screen)
        out.putString("selectedOrderId", selectedOrderId)
        pendingPurchase?.let { out.putString("pendingPurchase", it.toString()) }
        out.putString("customerEmail", emailDraft)
        out.putBoolean("rememberLogin", rememberLoginDraft)
        out.putString("recoveryEmail", recoveryEmail)
        out.putLong("resendAvailableAt", resendAvailableAt)
        out.putString("customerName", nameDraft)
        out.putString("deviceName", deviceNameDraft)
        out.putString("invitationRequestId", invitationRequestId)
        out.putBoolean("addingDevice", screen == "add_device")
        super.onSaveInstanceState(out)
    }

    /**
     * Bumping the epoch drops any result still in flight. shutdownNow discards queued work and
     * interrupts running work.
     */
    override fun onDestroy() {
        launchIntro?.dispose()
        launchIntro = null
        requestEpoch++
        paymentHandler.removeCallbacks(paymentPoll)
        recoveryHandler.removeCallbacks(recoveryTick)
        optionsWorker.shutdownNow()
        executor.shutdownNow()
        super.onDestroy()
    }

    @Deprecated("Platform back compatibility for API 26+")
    override fun onBackPressed() { goBack() }

    /**
     * Ignored while busy, so back cannot leave a screen whose request is still running. Example:
     * on main with the Packages tab, back goes to Home, and a second back finishes the activity.
     */
    private fun goBack() {
        if (busy) return
        when {
            screen in listOf("forgot", "reset") -> { screen = "login"; notice = ""; render() }
            screen == "checkout" -> { screen = "orders"; notice = ""; render() }
            screen in listOf("password", "orders") -> { screen = "main"; tab = "Account"; notice = ""; render() }
            // Leaving add-device refreshes instead of only rendering, so the slot counts reflect
            // any invitations created.
            screen == "add_device" -> { screen = "main"; notice = ""; refresh() }
            // Covers login and register, the only screens left at this point besides main and
            // welcome.
            screen != "main" && screen != "welcome" -> { screen = "welcome"; notice = ""; render() }
            screen == "main" && tab != "Home" -> navigate("Home")
            else -> finish()
        }
    }
    /**
     * Rebuilds the entire view tree from current state. Builders append to `content`, and
     * main-screen tabs also get the bottom navigation.
     */
    private fun render() {
        // References into the previous tree are dropped first, so later updates never touch views
        // that are no longer shown.
        signupStatus = null
        signupSubmit = null
        signupFields.clear()
        resendControl = null
        val pagePath = "$screen/$tab"
        // Scroll is kept only when a main tab redraws itself. For example, refreshing Home keeps
        // its place, while switching from Home to Devices starts at the top.
        val preservedScroll = if (screen == "main" && renderedPage == pagePath) previousScroll?.scrollY ?: 0 else 0
        renderedPage = pagePath
        val page = ui.column().apply {
            background = ForestBackground(this@ControllerActivity)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Pads the page by the system bars and keyboard insets, so content is neither
                // hidden behind them nor covered by the keyboard.
                setOnApplyWindowInsetsListener { root, insets ->
                    val safe = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.ime(),
                    )
                    root.setPadding(safe.left, safe.top, safe.right, safe.bottom)
                    insets
                }
            }
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
        }
        previousScroll = scroll
        val body = ui.column().apply {
            setPadding(dp(24), dp(18), dp(24), dp(28))
            isFocusableInTouchMode = true
        }
        // Builders append here. Some screens briefly point it at an inner panel and must restore
        // it afterwards.
        content = body
        scroll.addView(body)
        page.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }
        // The update control appears only on the welcome and main screens.
        if (screen == "welcome" || screen == "main") {
            AppUpdates.addControl(this, content); gap(18)
        }
        when (screen) {
            "welcome" -> welcome()
            "login", "register" -> authentication()
            "password" -> passwordChange()
            "orders" -> purchaseHistory()
            "forgot", "reset" -> passwordRecovery()
            "checkout" -> checkoutReview()
            "add_device" -> addDevice()
            else -> {
                // Any screen not matched above is treated as main. The chosen tab fills the body,
                // with a divider and the bottom navigation under the scroll area.
                when (tab) {
                    "Devices" -> devicesScreen()
                    "Packages" -> catalog()
                    "Account" -> accountScreen()
                    else -> home()
                }
                divider(page)
                page.addView(navigation())
            }
        }
        // Giving focus to the body keeps the first text field from taking focus and opening the
        // keyboard.
        content.requestFocus()
        // Posted because the new scroll view has no measured height yet, so an immediate scrollTo
        // would be clamped to zero.
        if (preservedScroll > 0) scroll.post { scroll.scrollTo(0, preservedScroll) }
        // The key includes whether the account has loaded, so Home animates once more when its
        // data first arrives.
        val pageKey = "$screen/$tab/${account != null}"
        UiMotion.enter(content, animate = motionPage != pageKey && preservedScroll == 0)
        motionPage = pageKey
    }

    /**
     * Signed-out landing page. It links to sign-in, registration and pairing this phone.
     */
    private fun welcome() {
        brand()
        gap(28)
        content.addView(DeviceScene(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(236)))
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
        // One builder serves both screens, and every branch below checks `registering`.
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

        // Form fields go into a panel by pointing `content` at it. They are restored to the outer
        // column before the footer labels.
        val outer = content
        ui.panel(22).also { content.addView(it); content = it }
        if (registering) {
            add(ui.section("account", "Create your account"))
            gap(22)
        }

        if (registering) {
            // The trial note appears only when the options report an enabled trial. The day count
            // falls back to 7.
            registrationOptions?.optJSONObject("trial")?.takeIf { it.optBoolean("enabled") }?.let {
                message(
                    "${registrationOptions!!.getJSONObject("trial").optInt("days", 7)}-day trial · one target phone · no automatic charge."
                )
                gap(18)
            }
        }

        if (registering) {
            // This column stays empty until updateSignupAvailability fills it with a status line
            // and, sometimes, a retry link.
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
        // A fresh password field starts empty on every render and is never seeded from a draft.
        val password = field("Password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128)
        // Never keep a password in the framework's automatic activity state.
        password.isSaveEnabled = false
        // During registration the password leads on to the confirm field. The line after the
        // fields resets the last field to Done.
        password.imeOptions = if (registering) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
        // Drafts update on each change, so re-renders and recreation keep what was typed in the
        // name and email fields.
        email.addTextChangedListener(draftWatcher { emailDraft = it })
        name?.addTextChangedListener(draftWatcher { nameDraft = it })
        var confirm: EditText? = null
        if (registering) {
            gap(7)
            add(ui.label("Use at least 12 characters.", 12, Palette.muted))
            gap(18)
            confirm = field("Confirm password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128)
            confirm.isSaveEnabled = false
            // Listed so the whole form can be disabled while registration is closed.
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
        // Above a font scale of 1.3 the checkbox and the forgot link stack vertically instead of
        // sharing a row.
        val loginActions = if (resources.configuration.fontScale > 1.30f) ui.column() else ui.row()
        loginActions.addView(
            remember,
            if (loginActions.orientation == LinearLayout.HORIZONTAL)
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            else
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        if (!registering) {
            loginActions.addView(ui.textAction("Forgot password?") {
                if (!busy) {
                    // Carries the typed email over, so the recovery screen opens prefilled.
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
            // Tapping while registration is not confirmed open only redraws the status line and
            // sends nothing.
            if (registering && registrationOptions?.optBoolean("registration_enabled") != true) {
                updateSignupAvailability()
                return@button
            }
            // Checks run in order, and the first failure marks its field and stops. For example, a
            // valid email with a 10-character password fails registration but passes sign-in.
            val userEmail = email.text.toString().trim()
            val userPassword = password.text.toString()
            if (registering) nameDraft = name?.text?.toString()?.trim().orEmpty()
            emailDraft = userEmail
            if (registering && nameDraft.isBlank()) { name?.error = "Enter your name"; name?.requestFocus(); return@button }
            if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) { email.error = "Enter a valid email address"; email.requestFocus(); return@button }
            if (userPassword.isBlank() || (registering && userPassword.length < 12)) {
                password.error = if (registering) "Use at least 12 characters" else "Enter your password"
                password.requestFocus(); return@button
            }
            if (registering && confirm?.text.toString() != userPassword) {
                confirm?.error = "Passwords must match"; confirm?.requestFocus(); return@button
            }
            hideKeyboard()
            // Captured now, because the checkbox can change while the request is running.
            val customerRemembered = rememberLoginDraft
            val payload = JSONObject()
                .put("email", userEmail)
                .put("password", userPassword)
                .put("remember", customerRemembered)
            // The server gets the password twice as its confirmation. The confirm field was
            // already compared above.
            if (registering) payload.put("name", nameDraft).put("password_confirmation", userPassword)
            request({
                api.request(if (registering) "/auth/register" else "/auth/login", "POST", payload)
            }) {
                // The email and remember choice are stored only after success. Cached data from
                // any previous account is then cleared before the reload.
                SavedCustomerLogin(this).save(userEmail, customerRemembered)
                session.saveLogin(it.getString("token"), customerRemembered)
                account = null; packages = JSONArray(); orders = JSONArray(); pendingPurchase = null
                // A purchase link can arrive while the customer is signed out; after
                // authentication, continue to the orders screen for it.
                val openCheckout = intent.data?.host == "checkout"
                screen = if (openCheckout) "orders" else "main"; tab = "Home"; notice = ""
                // The reload renders the chosen screen once its data arrives.
                refresh()
            }
        }
        add(submit)
        if (registering) {
            signupSubmit = submit
            updateSignupAvailability()
            // Opening registration starts a load of the options if none are known and none are
            // loading.
            if (registrationOptions == null && !optionsLoading) loadRegistrationOptions()
        }
        (if (registering) confirm!! else password).apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { submit.performClick(); true } else false
            }
        }

        // While a request runs, the switch between sign-in and registration is hidden.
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
        // Restores the outer column, so the footer labels below sit outside the panel.
        content = outer

        gap(20)
        add(ui.label("Mobile customer account · Staff portal sign-ins are separate.", 12, Palette.muted).apply { gravity = Gravity.CENTER })
        gap(8)
        add(ui.label("Powered by Brightfield Systems", 12, Palette.green, true).apply { gravity = Gravity.CENTER })
    }

    /**
     * Does nothing unless the registration form is on screen. It enables the form only when the
     * options say registration_enabled and no request is running.
     */
    private fun updateSignupAvailability() {
        val status = signupStatus ?: return
        status.removeAllViews()
        val enabled = registrationOptions?.optBoolean("registration_enabled") == true
        signupSubmit?.isEnabled = !busy && enabled
        signupFields.forEach { it.isEnabled = !busy && enabled }
        if (enabled) return

        // Three cases: still loading; options loaded but closed; no options at all, meaning the
        // load failed.
        status.addView(ui.label(
            when {
                optionsLoading -> "Checking account registration…"
                registrationOptions != null -> "New accounts are currently paused by the administrator."
                else -> "Registration availability could not be checked."
            },
            13,
            Palette.muted
        ))
        // The retry link appears only once loading has finished.
        if (!optionsLoading) {
            status.addView(ui.textAction("Check registration again") { loadRegistrationOptions() })
        }
    }

    /**
     * Draws both recovery steps. Forgot asks for an email, and reset asks for the code and a new
     * password, with a resend countdown.
     */
    private fun passwordRecovery() {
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
        // must be restored after them or later views land inside the panel.
        val saved = content
        val panel = ui.panel(22)
        add(panel)
        content = panel
        if (!reset) {
            // Prefills the last recovery email, falling back to the sign-in draft.
            val email = field("Email address", if (recoveryEmail.isBlank()) emailDraft else recoveryEmail, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254)
            email.addTextChangedListener(draftWatcher { recoveryEmail = it })
            gap(22)
            button(if (busy) "Requesting code…" else "Email reset code", enabled = !busy) {
                val address = email.text.toString().trim()
                // An invalid address only marks the field, and no request is sent.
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
            // The code is limited to eight characters and kept out of saved view state.
            val code = field("Reset code", "", InputType.TYPE_CLASS_NUMBER, 8)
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
                    // A code must be exactly eight digits before the password checks run.
                    !entered.matches(Regex("[0-9]{8}")) -> code.error = "Enter all eight digits"
                    value.length < 12 -> password.error = "Use at least 12 characters"
                    confirmation.text.toString() != value -> confirmation.error = "Passwords must match"
                    else -> {
                        hideKeyboard()
                        // request() re-renders after success, so this callback only sets state. It
                        // clears any stored session and moves to sign-in with the server's message
                        // shown as success.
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
            // The click re-checks the time, since a tap can land just before the countdown
            // redraws.
            resendControl = ui.textAction("Resend code") {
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

    /**
     * Asks the server to email a code for recoveryEmail. On success it moves to the reset screen
     * and starts the wait before another request.
     */
    private fun sendRecoveryCode() {
        hideKeyboard()
        request({ api.request("/auth/forgot-password", "POST", JSONObject().put("email", recoveryEmail)) }) { data ->
            screen = "reset"
            // Example: a retry_after_seconds of 90 gives now + 90,000 ms. A missing field gives a
            // 60 s wait.
            resendAvailableAt = System.currentTimeMillis() + data.optInt("retry_after_seconds", 60) * 1000L
            notice = data.getString("message")
            successfulNotice = true
        }
    }

    /**
     * Redraws the resend link from the time left and chains itself once a second until the wait
     * ends.
     */
    private fun updateResendControl() {
        // Removing the pending tick first means repeated calls never leave two tick chains
        // running.
        recoveryHandler.removeCallbacks(recoveryTick)
        val control = resendControl ?: return
        if (screen != "reset") return
        // Rounds up to whole seconds: 1,500 ms left shows 2 and 1 ms shows 1. Zero or a past time
        // shows 0 and enables the link.
        val seconds = ((resendAvailableAt - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
        control.text = if (seconds > 0) resources.getQuantityString(R.plurals.auth_resend_wait, seconds.toInt(), seconds)
        else getString(R.string.auth_resend_code)
        control.isEnabled = !busy && seconds == 0L
        if (seconds > 0) recoveryHandler.postDelayed(recoveryTick, 1_000)
    }

    /**
     * Home tab. Without an account it shows loading or retry. Otherwise it shows the trial, the
     * slot allowance, shortcuts, up to two devices and pending invitations.
     */
    private fun home() {
        val customer = account?.optJSONObject("customer")
        val entitlements = account?.optJSONObject("entitlements")
        val header = ui.row()
        val copy = ui.column()
        copy.addView(ui.eyebrow("DEVICEPILOT"))
        space(copy, 7)
        // Uses the first word of the customer's name in the greeting.
        copy.addView(ui.label(customer?.optString("name")?.substringBefore(' ')?.let { "Hi, $it." } ?: "Your dashboard", 28, bold = true))
        header.addView(copy, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(ui.iconButton("refresh", if (busy) "Refreshing" else "Refresh", !busy) { refresh() })
        add(header)
        gap(22)
        if (notice.isNotBlank()) {
            message(notice, true)
            gap(16)
        }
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
        // A missing entitlements object shows every count as zero.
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
                // The bar's maximum is kept at least 1, so a zero limit still draws an empty bar.
                max = maxOf(limit, 1)
                // The secondary bar stacks reserved slots on top of used ones. Example: limit 5,
                // used 2, reserved 1 gives 2 of 5 solid and 3 of 5 in the secondary tint.
                secondaryProgress = used + reserved
                UiMotion.progress(
                    this, used, animate = motionPage != "main/Home/true")
                progressTintList = ColorStateList.valueOf(Palette.mint); secondaryProgressTintList = ColorStateList.valueOf(0xffd4c397.toInt()); progressBackgroundTintList = ColorStateList.valueOf(0xff426859.toInt()); contentDescription = "$used permanently used, $reserved reserved, $available available, $limit total device slots"
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)))
            space(this, 12)
            addView(ui.label(if (reserved > 0) "$reserved reserved for setup · removal does not return a used slot." else "Removing a phone does not return its slot.", 12, Palette.mint))
        }
        gap(14)
        val actions = ui.row()
        // Refreshes rather than renders, so the add-device screen opens with current slot counts.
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
        // Home previews at most two devices. The Devices tab lists them all.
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

    /**
     * Devices tab. It lists connected phones, remembered phones that can reconnect, and a link to
     * pending invitations.
     */
    private fun devicesScreen() {
        pageTitle("YOUR WORKSPACE", "Devices", "Keep track of your phones and their connection status.")
        if (notice.isNotBlank()) {
            message(notice, error = true)
            gap(16)
        }
        button("Add device", enabled = !busy && account != null) {
            screen = "add_device"
            refresh()
        }
        gap(22)

        val devices = account?.optJSONArray("devices") ?: JSONArray()
        if (account == null) {
            message(if (busy) "Loading devices…" else "Refresh Home to load your devices.")
        } else if (devices.length() == 0 && (account?.optJSONArray("remembered_devices")?.length() ?: 0) == 0) {
            emptyDevices()
        } else {
            for (index in 0 until devices.length()) {
                val device = devices.getJSONObject(index)
                deviceCard(device)
                gap(12)
            }
        }
        val remembered = account?.optJSONArray("remembered_devices") ?: JSONArray()
        if (remembered.length() > 0) {
            gap(16)
            add(ui.label("Remembered phones", 22, bold = true))
            gap(8)
            add(ui.label("Disconnected phones keep their permanent slots. Reconnect the same phone without using another slot.", 13, Palette.muted))
            gap(16)
            for (index in 0 until remembered.length()) {
                val phone = remembered.getJSONObject(index)
                card {
                    addView(ui.label(phone.optString("name"), 18, bold = true))
                    space(this, 8)
                    addView(ui.label(phone.optString("model"), 13, Palette.muted))
                    space(this, 10)
                    addView(ui.badge("Disconnected · slot retained", "history"))
                    space(this, 12)
                    if (phone.optBoolean("reconnect_available")) {
                        // Reconnecting requires an active plan. It sends the remembered
                        // registration_id so the server can reuse the slot.
                        addView(ui.button("Reconnect this phone", false, enabled = !busy && account?.optJSONObject("entitlements")?.optBoolean("active") == true) {
                            val body = JSONObject()
                                .put("name", phone.optString("name"))
                                .put("request_id", invitationRequestId)
                                .put("reconnect_registration_id", phone.getLong("registration_id"))
                            request({
                                api.request("/device-invitations", "POST", body, session.token())
                            }) {
                                // A new request id is taken only after the server accepts, so a
                                // failed attempt can be retried under the same id.
                                invitationRequestId = UUID.randomUUID().toString()
                                screen = "add_device"
                                showNewInvitation = true
                                refresh()
                            }
                        })
                    } else {
                        addView(ui.label("This older registration has no remembered identifier. Contact your administrator before connecting it again.", 13, Palette.muted))
                    }
                }
                gap(12)
            }
        }
        if (invitations.length() > 0) {
            gap(16)
            actionRow("message", "Pending setup (${invitations.length()})", "View invitations and pairing codes") {
                screen = "add_device"
                refresh()
            }
        }
        gap(20)
        add(ui.label("Open Device details to see confirmed status, manage features or release an enrolled phone.", 13, Palette.muted))
    }

    /**
     * The message changes when remembered phones exist, pointing to reconnecting instead of
     * adding.
     */
    private fun emptyDevices() {
        val remembered = (account?.optJSONArray("remembered_devices")?.length() ?: 0) > 0
        card {
            addView(ui.iconTile("device"))
            space(this, 16)
            addView(ui.label(if (remembered) "No phones connected" else "No devices yet", 20, bold = true))
            space(this, 8)
            addView(ui.label(if (remembered) "Your registration history is kept. Open Devices to reconnect a remembered phone without using another slot." else "Add a phone to get started. You'll share a private code to connect it to your account.", 14, Palette.muted))
        }
    }

    private fun deviceCard(device: JSONObject) {
        card {
            // Devices that accept remote commands get the shield icon and the "Management enabled"
            // chip.
            val full = device.optBoolean("remote_commands_available")
            addView(ui.row().apply {
                addView(ui.iconTile(if (full) "shield" else "device"))
                addView(ui.column().apply {
                    setPadding(dp(12), 0, dp(4), 0)
                    addView(ui.label(device.optString("name"), 17, bold = true))
                    space(this, 5)
                    addView(ui.label(device.optString("model").ifBlank { "Android phone" }, 12, Palette.muted))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            space(this, 16)
            addView(ui.chip(if (full) "Management enabled" else "Paired · setup pending", full))
            space(this, 14)
            divider(this)
            space(this, 8)
            addView(ui.row().apply {
                // localDate returns "Not checked yet" when the time cannot be parsed, and only a
                // real date gets the "Checked" prefix.
                val last = localDate(device.optString("last_seen_at"))
                addView(ui.label(if (last != "Not checked yet") "Checked $last" else last, 12, Palette.muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ui.textAction("Device details") { deviceDetails(device) })
            })
        }
    }

    /**
     * Packages tab. Each published plan becomes a card with price, slot count, features and a
     * purchase button.
     */
    private fun catalog() {
        pageTitle("FIND YOUR FIT", "Simple plans.\nRoom to grow.", "Choose how many phones you want to connect.")
        if (notice.isNotBlank()) {
            message(notice, error = true)
            gap(16)
        }
        val payments = account?.optJSONObject("payments")
        val paymentReady = payments?.optBoolean("available") == true
        add(ui.chip(if (paymentReady) "Secure checkout" else "Browse packages", paymentReady))
        gap(10)
        // Three texts: payments unavailable, sandbox payments, and live payments.
        add(ui.label(if (!paymentReady) "Purchases will open when the administrator connects a payment provider. You can register and compare packages now." else if (payments?.optString("environment") == "sandbox") "Test checkout · no real money is charged. Test activations are labeled sandbox." else "Pay securely through Safepay. Features activate after verified payment. Renew in the app when your term ends.", 13, Palette.muted))
        gap(24)

        if (packages.length() == 0) {
            card {
                addView(ui.iconTile("shield"))
                space(this, 15)
                addView(ui.label(if (busy) "Loading packages…" else "No packages published yet", 19, bold = true))
                space(this, 9)
                addView(ui.label("Check back soon, or ask your account administrator about available plans.", 14, Palette.muted))
            }
        }
        for (index in 0 until packages.length()) {
            val plan = packages.getJSONObject(index)
            card {
                addView(ui.section("package", plan.optString("name")))
                space(this, 14)
                val limit = plan.optInt("device_limit")
                addView(ui.badge("$limit device ${if (limit == 1) "slot" else "slots"}", "package"))
                space(this, 9)
                addView(ui.label(plan.optString("description"), 14, Palette.muted))
                space(this, 22)
                // Any billing cycle other than annual is shown per month.
                val period = if (plan.optString("billing_cycle") == "annual") "year" else "month"
                addView(ui.label("${money(plan.optLong("price_minor"), plan.optString("currency"))} / $period", 23, bold = true))
                space(this, 6)
                addView(ui.label("${money(plan.optLong("extra_device_price_minor"), plan.optString("currency"))} per additional permanent slot · one-time purchase", 12, Palette.muted))
                space(this, 18)
                features(this, plan.optJSONArray("features") ?: JSONArray())
                space(this, 17)
                addView(ui.label("Management features require a supported Android setup.", 12, Palette.muted))
                space(this, 17)
                val currentSubscription = account?.optJSONObject("subscription")
                val trialing = currentSubscription?.optString("environment") == "trial"
                val isCurrentPlan = currentSubscription?.optInt("plan_id") == plan.optInt("id")
                // Trial accounts always buy; otherwise the current plan renews and an active one upgrades
                val purchaseActionLabel = when {
                    trialing -> "Buy package"
                    isCurrentPlan -> "Renew package"
                    currentSubscription?.optString("status") == "active" -> "Review upgrade"
                    else -> "Buy package"
                }
                // The server's purchase_available flag alone decides whether the button is
                // enabled, apart from busy.
                val canPurchase = plan.optBoolean("purchase_available")
                addView(ui.button(if (canPurchase) purchaseActionLabel else "Payments not available", enabled = !busy && canPurchase) {
                    // Each tap makes a fresh request_id. Only a retry from Purchase history reuses
                    // the pending body.
                    createPurchase(JSONObject()
                        .put("kind", "package")
                        .put("plan_id", plan.getInt("id"))
                        .put("request_id", UUID.randomUUID().toString()))
                })
            }
            gap(18)
        }
        if (!busy) button("Refresh packages", false) { refresh() }
    }

    /**
     * Account tab. It holds profile, password, purchases, extra slots, subscription, help, pairing
     * and sign-out.
     */
    private fun accountScreen() {
        val customer = account?.optJSONObject("customer")
        val subscription = account?.optJSONObject("subscription")
        val entitlements = account?.optJSONObject("entitlements")
        pageTitle("YOUR WORKSPACE", "Account", "Your details, subscription and support.")
        if (notice.isNotBlank()) {
            message(notice, !successfulNotice)
            gap(16)
        }
        card {
            addView(ui.section("account", "Mobile account"))
            space(this, 16)
            addView(ui.label(customer?.optString("name") ?: "Loading account…", 23, bold = true))
            space(this, 5)
            // Before the account loads, the sign-in email draft stands in for the address.
            addView(ui.label(customer?.optString("email") ?: emailDraft, 14, Palette.muted))
        }
        gap(18)
        button("Change password", false, !busy) {
            screen = "password"
            notice = ""
            render()
        }
        gap(18)
        trialCard()
        button("Purchase history", false, !busy) {
            screen = "orders"
            refresh()
        }
        gap(14)
        // Extra slots are offered only to paid, active subscriptions while payments are available.
        button(
            "Buy additional device slots", false,
                !busy && subscription?.optString("environment") != "trial" &&
                entitlements?.optBoolean("active") == true &&
                account?.optJSONObject("payments")?.optBoolean("available") == true
        ) { slotPurchaseDialog() }
        gap(18)
        card {
            addView(ui.section("package", "My subscription"))
            space(this, 16)
            addView(
                ui.label(
                    subscription?.optString("plan_name") ?: "No subscription yet", 23,
                    bold = true
                )
            )
            space(this, 8)
            if (subscription != null) {
                addView(
                    ui.chip(
                        subscription.optString("status").replaceFirstChar { it.uppercase() } +
                            " · " + subscription.optString("environment"),
                        entitlements?.optBoolean("active") == true
                    )
                )
                space(this, 17)
                addView(
                    ui.label(
                        "${entitlements?.optInt("devices_used") ?: 0} of ${entitlements?.optInt("device_limit") ?: 0} permanent slots used",
                        16,
                        bold = true
                    )
                )
                space(this, 8)
                // An unparsable or missing end date shows "Not available".
                val end = runCatching {
                    OffsetDateTime.parse(subscription.optString("ends_at"))
                        .atZoneSameInstant(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                }.getOrDefault("Not available")
                addView(ui.label("Period ends: $end", 13, Palette.muted))
                space(this, 17)
                features(this, entitlements?.optJSONArray("features") ?: JSONArray())
            } else {
                addView(ui.label("No active plan is linked to your account. Compare packages to see device allowances and included features.", 14, Palette.muted))
            }
            space(this, 18)
            addView(ui.button("Compare packages", false, !busy) { navigate("Packages") })
        }
        gap(18)
        card {
            addView(ui.section("message", "Help & device setup"))
            space(this, 12)
            addView(ui.label("Get help connecting a phone or understanding your device plan.", 14, Palette.muted))
            space(this, 15)
            addView(ui.button("Device setup & support", false, !busy) { enrollmentInfo() })
        }
        gap(18)
        button("Connect this phone", false, !busy) {
            startActivity(Intent(this@ControllerActivity, DevicePairingActivity::class.java))
        }
        gap(18)
        // Developer tools appear only in builds where this flag is set.
        if (BuildConfig.PRIVATE_PILOT) {
            card { developerToolsCard() }
            gap(18)
        }
        button("Sign out", false, !busy) {
            // The token is read before the session is cleared, so logout can still be sent with
            // it.
            val token = session.token()
            // Bumping the epoch drops any result still in flight, so an old account cannot
            // reappear after sign-out.
            requestEpoch += 1
            session.clear()
            account = null
            packages = JSONArray()
            orders = JSONArray()
            pendingPurchase = null
            invitations = JSONArray()
            screen = "welcome"
            notice = ""
            render()
            // Logout is sent after the screen has changed, and any failure is ignored.
            if (token != null) executor.execute { runCatching { api.request("/auth/logout", "POST", token = token) } }
        }
    }

    /**
     * Content for the card linking to MainActivity's local test console.
     */
    private fun LinearLayout.developerToolsCard() {
        addView(ui.chip("DEVELOPER TOOLS", false))
        space(this, 13)
        addView(ui.label("Local policy test console", 17, bold = true))
        space(this, 7)
        addView(ui.label("Separate from your customer account. Uses only this phone’s Android management authority.", 13, Palette.muted))
        space(this, 15)
        addView(ui.button("Open test console", false, !busy) { startActivity(Intent(this@ControllerActivity, MainActivity::class.java)) })
    }


    /**
     * Only one load runs at a time. A failed load stores null, which the status line reports as
     * "could not be checked" with a retry link.
     */
    private fun loadRegistrationOptions() {
        if (optionsLoading) return
        optionsLoading = true
        updateSignupAvailability()
        optionsWorker.execute {
            val loaded = runCatching { api.request("/auth/options") }
            runOnUiThread {
                optionsLoading = false
                // optionsLoading is cleared before this check, so a later load is not blocked.
                if (isDestroyed) return@runOnUiThread
                registrationOptions = loaded.getOrNull()
                updateSignupAvailability()
            }
        }
    }

    /**
     * Draws the trial card for active or ended trials. A converted trial shows only a one-line
     * note, and only on the Account tab.
     */
    private fun trialCard() {
        val trial = account?.optJSONObject("trial") ?: return
        if (trial.optString("status") == "converted") {
            // A converted trial only leaves a short note on the Account tab.
            if (tab == "Account") {
                add(ui.label("Signup trial used · buying or renewing a package does not start another trial.", 12, Palette.muted))
                gap(14)
            }
            return
        }
        // If the end time does not parse, the raw server string is shown.
        val end = runCatching { OffsetDateTime.parse(trial.getString("ends_at")).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)) }.getOrElse { trial.optString("ends_at") }
        card {
            addView(ui.section("history", if (trial.optString("status") == "active") "Your free trial" else "Your trial has ended"))
            space(this, 12)
            addView(ui.label("One target phone · ${trial.optInt("days")} days · ends $end", 14, bold = true))
            space(this, 10)
            addView(ui.label("DevicePilot restrictions restore automatically at expiry when the target can run recovery. Pairing and permanent device history stay. Unlock, Restore and Release remain available.", 13, Palette.muted))
            space(this, 12)
            // Switches to main before navigating, since the card can appear outside the main
            // screen.
            addView(ui.button("View paid packages", false, !busy) { screen = "main"; navigate("Packages") })
        }
        gap(16)
    }

    /**
     * Stores the body before sending, so a failure leaves it available for an identical retry from
     * Purchase history. On success it selects the new order and opens checkout review.
     */
    private fun createPurchase(body: JSONObject) {
        pendingPurchase = body
        request({ api.request("/billing/orders", "POST", body, session.token()) }) {
            selectedOrderId = it.getJSONObject("order").getString("id")
            rememberOrder(it.getJSONObject("order"))
            pendingPurchase = null
            screen = "checkout"
            notice = ""
        }
    }

    /**
     * Puts the order first and drops any older copy with the same id. Example: orders [B, A] with
     * an updated A become [A, B].
     */
    private fun rememberOrder(order: JSONObject) {
        val previous = orders
        orders = JSONArray().put(order)
        for (index in 0 until previous.length())
            if (previous.getJSONObject(index).optString("id") != order.optString("id"))
                orders.put(previous.getJSONObject(index))
    }

    /**
     * Asks how many extra slots to buy at the subscription's unit price, then starts a slots
     * purchase.
     */
    private fun slotPurchaseDialog() {
        val subscription = account?.optJSONObject("subscription") ?: return
        val unitMinor = subscription.optLong("extra_device_price_minor")
        // A zero or missing unit price shows a notice instead of the dialog.
        if (unitMinor <= 0) {
            notice = "Additional slots have no payable price. Contact your administrator."
            render()
            return
        }
        val input = EditText(this).apply {
            hint = "Number of additional slots"
            contentDescription = "Additional device slots"
            inputType = InputType.TYPE_CLASS_NUMBER
            // At most four digits can be typed. The range check then limits the count to 1 through
            // 1000.
            filters = arrayOf(InputFilter.LengthFilter(4))
            setText("1")
        }
        AlertDialog.Builder(this)
            .setTitle("Add permanent device slots")
            .setMessage("${money(unitMinor, subscription.optString("currency"))} per slot, paid once. Used slots are never returned by removing a phone. Your package must remain active to manage devices. Review the total before paying.")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Review total", null)
            .create()
            .also { dialog ->
                // Handle the positive button directly so invalid input keeps the dialog open.
                dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val slots = input.text.toString().toIntOrNull()
                    // Empty or out-of-range input keeps the dialog open with an error, because the
                    // button's own listener replaced the default dismiss.
                    if (slots == null || slots !in 1..1000) {
                        input.error = "Enter between 1 and 1000"
                        return@setOnClickListener
                    }
                    dialog.dismiss()
                    createPurchase(JSONObject().put("kind", "slots").put("slots", slots).put("request_id", UUID.randomUUID().toString()))
                } }
            }.show()
    }

    /**
     * Lists orders newest first as loaded, and offers a retry when a purchase request went
     * unconfirmed.
     */
    private fun purchaseHistory() {
        backButton(); gap(22)
        pageTitle("YOUR PURCHASES", "Purchase history", "Recent orders and their verified activation status.")
        if (notice.isNotBlank()) { message(notice, true); gap(14) }
        button("Check payment status", false, enabled = !busy) { refresh() }; gap(16)
        pendingPurchase?.let { pending ->
            message("A purchase request has not been confirmed. Retry the same request to avoid duplicate orders."); gap(10)
            // Resends the same body, so the server can match the request_id instead of creating a
            // second order.
            button("Retry purchase request", enabled = !busy) { createPurchase(pending) }; gap(8)
            button("Dismiss request", false, enabled = !busy) { pendingPurchase = null; render() }; gap(18)
        }
        if (orders.length() == 0) message(if (busy) "Loading purchases…" else "No orders yet. Choose a package to start, or add slots from Account once your package is active.")
        repeat(orders.length()) { index ->
            val order = orders.getJSONObject(index)
            card {
                addView(ui.label(if (order.optString("kind") == "slots") "${order.optInt("slots")} additional permanent slots" else order.optString("plan_name"), 19, bold = true))
                space(this, 12); addView(ui.badge(paymentStatus(order), if (order.optString("status") == "paid") "check" else "history"))
                space(this, 12); addView(ui.label(money(order.optLong("amount_minor"), order.optString("currency")), 20, bold = true))
                space(this, 8); addView(ui.label("Order ${order.optString("id")}", 12, Palette.muted))
                space(this, 14); addView(ui.button("View purchase", false, !busy) { selectedOrderId = order.getString("id"); screen = "checkout"; notice = ""; render() })
            }; gap(14)
        }
    }

    /**
     * Maps server order status to display text. Unknown statuses ask the user to check again.
     */
    private fun paymentStatus(order: JSONObject): String = when (order.optString("status")) {
        "created" -> "Ready for checkout"
        "initializing" -> "Preparing checkout"
        "pending" -> "Awaiting payment confirmation"
        "paid" -> if (order.optString("environment") == "sandbox") "Test purchase activated" else "Paid · activated"
        "failed" -> "Payment failed"
        "review_required" -> "Payment needs support"
        "setup_failed" -> "Checkout could not be prepared"
        else -> "Check payment status"
    }

    /**
     * Shows the selected order, opens the provider checkout when allowed, and links to the device
     * allowance once paid.
     */
    private fun checkoutReview() {
        backButton(); gap(24)
        pageTitle("SECURE PURCHASE", "Review your purchase", "Check the total and terms before opening checkout.")
        if (notice.isNotBlank()) { message(notice, true); gap(14) }
        // If the order is not in the loaded list, for example after recreation before a refresh,
        // the user is sent to load history.
        val order = (0 until orders.length()).map { orders.getJSONObject(it) }.firstOrNull { it.optString("id") == selectedOrderId }
        if (order == null) { message("Open Purchase history to load this order."); button("Purchase history", false, enabled = !busy) { screen = "orders"; refresh() }; return }
        card {
            addView(ui.section("package", if (order.optString("kind") == "slots") "${order.optInt("slots")} additional permanent slots" else order.optString("plan_name")))
            space(this, 18); addView(ui.label(money(order.optLong("amount_minor"), order.optString("currency")), 28, bold = true))
            space(this, 14); addView(ui.badge(paymentStatus(order), if (order.optString("status") == "paid") "check" else "info"))
            space(this, 16); addView(ui.label(order.optString("terms"), 14, Palette.muted))
            space(this, 10); if (order.optString("environment") == "sandbox") addView(ui.label("Sandbox only: no real money is charged.", 13, Palette.green))
            if (!order.isNull("review_reason")) addView(ui.label(order.optString("review_reason"), 13, Palette.muted))
            space(this, 12); addView(ui.label("Order ${order.optString("id")}", 12, Palette.muted))
        }
        gap(18)
        // The server decides whether checkout may open. A pending order resumes instead of
        // starting again.
        if (order.optBoolean("can_checkout")) {
            val label = if (order.optString("status") == "pending") "Resume secure checkout" else "Pay securely"
            button(label, enabled = !busy && account?.optJSONObject("payments")?.optBoolean("available") == true) {
                // Asks the server for a checkout address for the selected order, then updates the
                // stored copy of the order.
                request({ api.request("/billing/orders/$selectedOrderId/checkout", "POST", JSONObject(), session.token()) }) {
                    rememberOrder(it.getJSONObject("order"))
                    val checkoutUrl = Uri.parse(it.optString("checkout_url"))
                    // Only the payment provider's embedded checkout page over plain HTTPS is opened.
                    val trustedCheckout = checkoutUrl.scheme == "https"
                        && checkoutUrl.host in listOf("getsafepay.com", "sandbox.api.getsafepay.com")
                        && checkoutUrl.userInfo == null
                        && checkoutUrl.port in listOf(-1, 443)
                        && checkoutUrl.path == "/embedded"
                    // Returning here leaves the notice set. request() then renders it.
                    if (!trustedCheckout) { notice = "Checkout address could not be verified. Contact support with your order reference."; return@request }
                    // Starting the activity fails when no app can open the link, and the order
                    // stays in history.
                    if (runCatching { startActivity(Intent(Intent.ACTION_VIEW, checkoutUrl)) }.isFailure) {
                        notice = "A browser is required for secure checkout. Your order is saved in Purchase history."
                    }
                }
            }; gap(12)
            message("Safepay opens in your browser for payment. Return here afterward; only a verified provider notification activates purchases.")
            gap(12)
        }
        button("Check payment status", false, enabled = !busy) { refresh() }; gap(12)
        if (order.optString("status") == "paid") button("View my device allowance", enabled = !busy) { screen = "main"; tab = "Home"; refresh() }
    }

    /**
     * Changes the password using the current one. Success stores the new token and returns to
     * Account.
     */
    private fun passwordChange() {
        backButton(); gap(24); add(ui.section("lock", "Change password", "Keep your mobile account secure")); gap(20)
        if (notice.isNotBlank()) { message(notice, true); gap(14) }
        val current = field("Current password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128); gap(16)
        val next = field("New password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128); gap(6)
        add(ui.label("Use at least 12 characters. Other mobile sessions will be signed out.", 12, Palette.muted)); gap(16)
        val confirmation = field("Confirm new password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128); gap(24)
        listOf(current, next, confirmation).forEach { it.setSaveEnabled(false) }
        button("Update password", enabled = !busy) {
            val currentText = current.text.toString(); val nextText = next.text.toString()
            when {
                currentText.isEmpty() -> current.error = "Enter your current password"
                nextText.length < 12 -> next.error = "Use at least 12 characters"
                nextText != confirmation.text.toString() -> confirmation.error = "Passwords must match"
                else -> { hideKeyboard(); request({ api.request("/auth/password", "POST", JSONObject().put("current_password", currentText).put("password", nextText).put("password_confirmation", nextText).put("remember", session.persistsLogin()), session.token()) }) {
                    session.save(it.getString("token")); screen = "main"; tab = "Account"; notice = it.optString("message", "Password updated."); successfulNotice = true
                } }
            }
        }
    }

    /**
     * Without a token it does nothing. Otherwise it makes up to four sequential calls in one
     * request, and a failure in any of them fails the whole refresh and keeps the old data.
     */
    private fun refresh() {
        val token = session.token() ?: return
        request({
            val accountResponse = api.request("/account", token = token)
            val capabilities = accountResponse.optJSONObject("capabilities")
            arrayOf(
                accountResponse,
                api.request("/packages", token = token),
                api.request("/device-invitations", token = token),
                if (capabilities?.optBoolean("billing_available") == true) api.request("/billing/orders", token = token) else JSONObject(),
            )
        }) {
            // The indices follow the array built above: account, packages, invitations, orders.
            account = it[0]; packages = it[1].optJSONArray("data") ?: JSONArray(); invitations = it[2].optJSONArray("data") ?: JSONArray(); orders = it[3].optJSONArray("data") ?: JSONArray(); notice = ""
        }
    }

    /**
     * Shared path for every network call. It sets busy, redraws, runs `work` off the main thread,
     * then applies `success` or the error and redraws again.
     */
    private fun <T> request(
        work: () -> T,
        success: (T) -> Unit
    ) {
        busy = true
        notice = ""
        successfulNotice = false
        // Capturing the new epoch lets the main thread spot results from calls superseded by
        // sign-out, destroy or a newer request.
        val epoch = ++requestEpoch
        render()
        executor.execute {
            val result = runCatching { work() }
            runOnUiThread {
                // Results of requests superseded by a newer one are dropped.
                if (isDestroyed || epoch != requestEpoch) return@runOnUiThread
                busy = false
                result.fold(
                    {
                        // Any exception thrown by a success callback is reported as a
                        // session-storage problem, and it signs the user out.
                        runCatching { success(it) }.onFailure {
                            notice = "Could not save your session securely. Please sign in again."
                            session.clear()
                            screen = "login"
                        }
                    },
                    {
                        val failure = it as? ApiFailure
                        // A 401 clears the session and all cached account data, then shows
                        // sign-in.
                        if (failure?.status == 401) {
                            session.clear(); account = null; packages = JSONArray(); orders = JSONArray()
                            pendingPurchase = null; invitations = JSONArray(); screen = "login"
                        }
                        // On the registration screen a 403 marks registration as closed and leaves
                        // no notice, so the form shows the paused status instead.
                        if (screen == "register" && failure?.status == 403) {
                            registrationOptions = (registrationOptions ?: JSONObject())
                                .put("registration_enabled", false)
                            notice = ""
                        } else {
                            notice = failure?.message ?: "Something went wrong. Please try again."
                        }
                    }
                )
                render()
            }
        }
    }

    /**
     * Switches tabs unless a request is running. Any notice is cleared.
     */
    private fun navigate(target: String) {
        if (busy) return
        tab = target
        notice = ""
        render()
    }

    /**
     * Static help dialog on pairing, slot reservation and enrollment.
     */
    private fun enrollmentInfo() {
        AlertDialog.Builder(this)
            .setTitle("Connect first. Set up management next.")
            .setMessage(
                "Use Home → Add device to share a temporary setup invitation. On the target phone, open the link " +
                    "or choose Connect this phone and enter its code. Each new-device invitation reserves one slot " +
                    "for 15 minutes; pairing permanently uses it. Removal or release does not refund it. Remembered " +
                    "phones appear under Devices and can reconnect without another slot. Factory reset or changing " +
                    "the Android user can change the identifier.\n\nPairing connects the account. For full " +
                    "management, enroll the owned phone during Android initial setup using Install & enroll with " +
                    "QR, then enable management visibly on that phone. Commands need an online target, and release " +
                    "is confirmed only after the target restores controls and ends authority. Setup links need " +
                    "this app already installed. This private test uses the configured HTTPS service."
            )
            .setPositiveButton("Got it", null)
            .show()
    }

    /**
     * Device-setup screen. It creates invitations, shows those pending with their codes, and
     * offers sharing, copying, QR enrollment and cancel.
     */
    private fun addDevice() {
        backButton()
        gap(24)
        pageTitle("DEVICE SETUP", "Add a phone", "A name, a private code, and you're ready to connect.")
        val steps = ui.row()
        listOf("1  Name", "2  Share", "3  Connect").forEach { step ->
            steps.addView(
                ui.label(step, 12, Palette.green, true).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, dp(42), 1f)
            )
        }
        steps.background = rounded(Palette.pale, 10, this)
        add(steps)
        gap(22)
        if (notice.isNotBlank()) { message(notice, true); gap(16) }
        val packageInfo = account?.optJSONObject("entitlements")
        val nameInput = field("Device name", deviceNameDraft, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80)
        // Keeps the typed name across re-renders and recreation.
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                deviceNameDraft = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        gap(14)
        val active = packageInfo?.optBoolean("active") == true
        val availableDevices = packageInfo?.optInt("devices_available") ?: 0
        // Creating an invitation needs an active plan and at least one free slot.
        button(if (busy) "Please wait…" else "Create setup invitation", enabled = !busy && active && availableDevices > 0) {
            deviceNameDraft = nameInput.text.toString().trim()
            if (deviceNameDraft.isBlank()) {
                nameInput.error = "Give this phone a name"
                nameInput.requestFocus()
                return@button
            }
            hideKeyboard()
            val body = JSONObject().put("name", deviceNameDraft).put("request_id", invitationRequestId)
            request({ api.request("/device-invitations", "POST", body, session.token()) }) {
                invitationRequestId = UUID.randomUUID().toString()
                deviceNameDraft = ""
                showNewInvitation = true
                refresh()
            }
        }
        gap(12)
        message(
            if (packageInfo?.optBoolean("active") == true) {
                val available = packageInfo.optInt("devices_available")
                if (available == 0) {
                    "All permanent slots are used or reserved. Reconnect a remembered phone from Devices, cancel an unused invitation, or ask your administrator to add slots. Removing a phone does not return its slot."
                } else {
                    "$available slots available. An invitation reserves a slot for 15 minutes; pairing uses it permanently. Removing the phone does not return it."
                }
            } else {
                "You'll need an active plan before connecting a phone. Ask your account administrator to activate your device allowance."
            }
        )
        if (!active) { gap(8); add(ui.textAction("View packages") { screen = "main"; navigate("Packages") }) }
        gap(15)
        // A manual refresh also starts a new request id, so the next creation counts as a separate
        // request.
        button("Refresh invitations", false, !busy) {
            invitationRequestId = UUID.randomUUID().toString()
            refresh()
        }
        gap(20)
        for (index in 0 until invitations.length()) {
            val invitation = invitations.getJSONObject(index)
            val invitationCard = card {
                addView(ui.chip("WAITING FOR TARGET PHONE", false))
                space(this, 12)
                addView(ui.label(invitation.optString("name"), 22, bold = true))
                space(this, 7)
                if (invitation.optBoolean("reconnect")) {
                    addView(ui.chip("Reconnect · no additional slot"))
                    space(this, 8)
                }
                addView(ui.label("Expires ${localDate(invitation.optString("expires_at"))}", 12, Palette.muted))
                space(this, 15)
                addView(ui.label("PAIRING CODE", 10, Palette.muted, true))
                space(this, 8)
                val pairingCode = invitation.optString("code")
                // Codes are shown in groups of five separated by two spaces; the shared text uses
                // dashes instead.
                addView(ui.label(pairingCode.chunked(5).joinToString("  "), 26, Palette.text, true).apply {
                    typeface = Typeface.create("monospace", Typeface.NORMAL)
                    setTextIsSelectable(true)
                    isSaveEnabled = false
                    contentDescription = "Pairing code"
                })
                space(this, 9)
                addView(ui.label("On the other phone: open DevicePilot → Connect this phone → enter this code.", 13, Palette.muted))
                space(this, 18)
                addView(ui.button("Share setup link", enabled = !busy) {
                    val identity = invitation.optString("name")
                    val setupLink = invitation.optString("setup_link")
                    val message = "Connect $identity to DevicePilot. Open this private invitation on the target phone with DevicePilot installed:\n$setupLink\nOr choose Connect this phone and enter: ${pairingCode.chunked(5).joinToString("-")}\nExpires in 15 minutes from creation. Pairing does not activate remote controls."
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, message)
                    }, "Share private setup invitation"))
                })
                space(this, 9)
                addView(ui.button("Copy pairing code", false, !busy) {
                    val clipboard = getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText("DevicePilot temporary pairing code", invitation.optString("code")))
                    Toast.makeText(this@ControllerActivity, "Pairing code copied", Toast.LENGTH_SHORT).show()
                })
                space(this, 9)
                addView(ui.label("Developer test: Google approval for automatic device enrollment is pending. QR setup may be blocked. Back up the test phone before considering a reset.", 12, Palette.amber))
                space(this, 9)
                addView(ui.button("Install & enroll with QR", false, !busy) { provisioningQr(invitation) })
                space(this, 9)
                addView(ui.button("Cancel invitation", false, !busy) {
                    request({ api.request("/device-invitations/${invitation.optString("id")}", "DELETE", token = session.token()) }) { refresh() }
                })
            }
            // Scrolls once to the first invitation after a creation, and only when not busy.
            if (index == 0 && showNewInvitation && !busy) {
                showNewInvitation = false
                // Posted so the card has been laid out and its top position is known.
                content.post { previousScroll?.scrollTo(0, (invitationCard.top - dp(12)).coerceAtLeast(0)) }
            }
            gap(14)
        }
        add(ui.label("Existing phones: install the APK and enter the code. Full management needs eligible Android enrollment. New phones: use Install & enroll with QR during initial setup.", 12, Palette.muted))
    }

    /**
     * Opens device controls by the device's numeric id, which is 0 when the field is missing.
     */
    private fun deviceDetails(device: JSONObject) {
        startActivity(
            Intent(this, DeviceControlsActivity::class.java)
                .putExtra("device_id", device.optInt("id"))
        )
    }

    // Shows the provisioning QR code that Android enrollment scans.
    private fun provisioningQr(invitation: JSONObject) {
        // Fetches the enrollment payload for this invitation, draws it as a 900×900 QR bitmap and
        // shows it in a dialog with install instructions.
        request({ api.request("/device-invitations/${invitation.optString("id")}/provisioning", token = session.token()) }) { enrollment ->
            val matrix = QRCodeWriter().encode(enrollment.getString("qr_payload"), BarcodeFormat.QR_CODE, 900, 900)
            val bitmap = Bitmap.createBitmap(900, 900, Bitmap.Config.RGB_565).apply {
                // Pixel index i maps to column i % 900 and row i / 900, matching setPixels with a
                // stride of 900.
                val pixels = IntArray(900 * 900) { if (matrix[it % 900, it / 900]) Color.BLACK else Color.WHITE }
                setPixels(pixels, 0, 900, 0, 0, 900, 900)
            }
            val panel = ui.column(20).apply {
                addView(ui.label("Use a new or intentionally factory-reset phone you own. At Android's welcome screen, tap six times, connect to Wi-Fi and scan. Android downloads DevicePilot and guides enrollment. This app never resets a phone for you.", 14, Palette.text))
                addView(ImageView(this@ControllerActivity).apply {
                    setImageBitmap(bitmap)
                    contentDescription = "Android enrollment QR code"
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)))
                addView(ui.label("The invitation expires ${localDate(invitation.optString("expires_at"))}. After setup, review and confirm remote management on the target phone.", 12, Palette.muted))
            }
            AlertDialog.Builder(this).setTitle("Install and enroll DevicePilot")
                .setView(ScrollView(this).apply { addView(panel) })
                .setPositiveButton("Close", null)
                .setNeutralButton("Share APK link") { _, _ ->
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "Install DevicePilot: ${enrollment.getString("apk_download_url")}\nThen open Connect this phone and enter: ${invitation.optString("code")}. Android enrollment is required for full device controls.")
                    }, "Share install instructions"))
                }
                .setOnDismissListener { bitmap.recycle() }
                .show()
        }
    }

    /**
     * Formats a server timestamp in the device zone as day, short month and 24-hour time. Anything
     * unparsable, including an empty string, becomes "Not checked yet".
     */
    private fun localDate(value: String) = runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM, HH:mm"))
    }.getOrDefault("Not checked yet")

    // Builds the bottom tab navigation.
    private fun navigation() = ui.row().apply {
        // Four equal-width items. The selected tab is tinted, and every item is disabled while
        // busy.
        setPadding(dp(12), dp(6), dp(12), dp(7))
        setBackgroundColor(Color.WHITE)
        listOf("Home" to "home", "Devices" to "device", "Packages" to "package", "Account" to "account").forEach { (name, iconName) ->
            addView(ui.column().apply {
                gravity = Gravity.CENTER; setPadding(dp(4), dp(9), dp(4), dp(8)); minimumHeight = dp(60)
                addView(FrameLayout(this@ControllerActivity).apply {
                    background = rounded(if (tab == name) Palette.tone(iconName).surface else Color.WHITE, 14, this@ControllerActivity)
                    addView(ui.icon(iconName, if (tab == name) Palette.tone(iconName).ink else Palette.muted, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(56), dp(30)))
                space(this, 5)
                addView(ui.label(name, 11, if (tab == name) Palette.tone(iconName).ink else Palette.muted, tab == name).apply { gravity = Gravity.CENTER })
                contentDescription = name; isFocusable = true; isEnabled = !busy; isSelected = tab == name
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                UiMotion.press(this)
                setOnClickListener { navigate(name) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun brand() = add(ui.row().apply {
        addView(ui.iconTile("shield")); addView(ui.label("DevicePilot", 22, bold = true).apply { setPadding(dp(12), 0, 0, 0) })
    })

    private fun pageTitle(kicker: String, title: String, body: String) {
        add(ui.eyebrow(kicker)); gap(8); add(ui.label(title, 29, bold = true)); gap(9)
        add(ui.label(body, 14, Palette.muted)); gap(23)
    }

    private fun backButton() = add(ui.row().apply {
        addView(ui.iconButton("back", "Back", !busy) { goBack() })
        addView(ui.label("DevicePilot", 15, bold = true).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    })

    /**
     * Uses the view's own LinearLayout params when it has them. Otherwise the view gets full width
     * and wraps its height.
     */
    private fun add(view: View) {
        content.addView(view, view.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun gap(height: Int) = space(content, height)

    /**
     * Vertical spacing is a 1-pixel-wide blank view of the given height in dp.
     */
    private fun space(parent: LinearLayout, height: Int) {
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    private fun button(label: String, primary: Boolean = true, enabled: Boolean = true, action: () -> Unit) =
        add(ui.button(label, primary, enabled, action))

    /**
     * Navy cards get the hero background; white cards get a bordered rounded shape. The card is
     * added to `content` and returned for callers that need its position.
     */
    private fun card(background: Int = Color.WHITE, block: LinearLayout.() -> Unit): LinearLayout {
        val card = ui.column(20)
        card.background = if (background == Palette.navy) {
            HeroBackground(this, dp(24))
        } else {
            rounded(background, 22, this, if (background == Color.WHITE) Palette.line else null)
        }
        card.block()
        add(card)
        return card
    }

    /**
     * Errors use error colors and a polite live region, so screen readers announce them.
     */
    private fun message(value: String, error: Boolean = false) = add(ui.row().apply {
        gravity = Gravity.TOP; setPadding(dp(15), dp(14), dp(15), dp(14))
        background = rounded(if (error) Palette.errorBackground else Palette.pale, 12, this@ControllerActivity)
        addView(ui.icon("info", if (error) Palette.error else Palette.green, 18))
        addView(ui.label(value, 13, if (error) Palette.error else Palette.green).apply {
            setPadding(dp(10), 0, 0, 0)
            if (error) accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    })

    private fun divider(parent: LinearLayout) {
        parent.addView(View(this).apply {
            setBackgroundColor(Palette.line)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
    }

    private fun sectionHeading(title: String, action: String, onClick: () -> Unit) {
        add(ui.row().apply {
            addView(ui.label(title, 21, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.textAction(action, onClick))
        })
    }

    /**
     * A tappable row with icon, title, subtitle and chevron. Taps are ignored while busy.
     */
    private fun actionRow(icon: String, title: String, body: String, action: () -> Unit) {
        add(ui.row().apply {
            setPadding(dp(14), dp(14), dp(14), dp(14)); minimumHeight = dp(72)
            background = RippleDrawable(ColorStateList.valueOf(0x1619654D), rounded(Color.WHITE, 20, this@ControllerActivity, Palette.line), null)
            contentDescription = title; isFocusable = true; isClickable = true
            setOnClickListener { if (!busy) action() }
            UiMotion.press(this)
            addView(ui.iconTile(icon))
            addView(ui.column().apply {
                setPadding(dp(12), 0, dp(8), 0)
                addView(ui.label(title, 15, bold = true)); space(this, 5); addView(ui.label(body, 12, Palette.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.icon("chevron", Palette.muted, 18))
        })
    }

    /**
     * A tile for the Home shortcut row. The panel's own background is wrapped in a ripple, and
     * taps are ignored while busy.
     */
    private fun shortcut(icon: String, title: String, subtitle: String, act: () -> Unit) =
        ui.panel(16, icon).apply {
            addView(ui.icon(icon, Palette.tone(icon).ink, 24))
            space(this, 12)
            addView(ui.label(title, 15, Palette.tone(icon).ink, true))
            space(this, 5)
            addView(ui.label(subtitle, 12, color = Palette.muted))
            minimumHeight = dp(108)
            isFocusable = true
            isClickable = true
            isEnabled = !busy
            contentDescription = title
            background = RippleDrawable(
                ColorStateList.valueOf(0x1619654D),
                background,
                null
            )
            UiMotion.press(this)
            setOnClickListener { if (!busy) act() }
        }

    /**
     * Reports the full text after each change. The callers store it as a draft.
     */
    private fun draftWatcher(changed: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            changed(s?.toString().orEmpty())
        }
    }

    /**
     * A row with an icon tile, a title and a description, added to `content`.
     */
    private fun feature(icon: String, title: String, description: String) {
        add(ui.row().apply {
            setPadding(0, dp(9), 0, dp(9))
            addView(ui.iconTile(icon))
            addView(ui.column().apply {
                setPadding(dp(13), 0, 0, 0)
                addView(ui.label(title, 15, bold = true))
                space(this, 3)
                addView(ui.label(description, 13, color = Palette.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    /**
     * Adds a bold label, a spacer and an input row to `content`, then returns the EditText. The
     * label is tied to the field for accessibility, and the field is disabled while busy.
     */
    private fun field(label: String, value: String, type: Int, limit: Int): EditText {
        val labelView = ui.label(label, 13, bold = true)
        add(labelView)
        gap(9)
        // Password variations without the email-address bit get a show/hide toggle
        val hasVisibilityToggle =
            type and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0 &&
                    type and InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS == 0
        val row = ui.row().apply {
            background = ui.inputBackground()
            setAddStatesFromChildren(true)
        }
        val edit = EditText(this).apply {
            id = View.generateViewId()
            labelView.labelFor = id
            inputType = type
            setText(value)
            contentDescription = label
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            hint = when (label) {
                "Device name" -> "e.g. Work phone"
                "Full name" -> "Your name"
                "Email address" -> "you@example.com"
                else -> "Enter ${label.lowercase()}"
            }
            isSingleLine = true
            // Single-line mode replaces the input type's masking, so password fields get it back.
            if (hasVisibilityToggle) transformationMethod = PasswordTransformationMethod.getInstance()
            filters = arrayOf(InputFilter.LengthFilter(limit))
            textSize = 15f
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
            background = null
            setPadding(dp(15), dp(15), dp(8), dp(15))
            minimumHeight = dp(56)
            isEnabled = !busy
            // Autofill is turned off for every field built here.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        row.addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The toggle swaps masking on and off, keeps the cursor where it was and updates its own
        // text and description.
        if (hasVisibilityToggle) row.addView(ui.textAction("Show") { }.apply {
            contentDescription = "Show $label"
            isEnabled = !busy
            setOnClickListener {
                val position = edit.selectionEnd
                val isVisible = edit.transformationMethod == null
                edit.transformationMethod = if (isVisible) PasswordTransformationMethod.getInstance() else null
                edit.setSelection(position.coerceIn(0, edit.length()))
                text = if (isVisible) "Show" else "Hide"
                contentDescription = "${if (isVisible) "Show" else "Hide"} $label"
            }
        })
        add(row)
        return edit
    }

    /**
     * Writes one checked row per feature key. Keys not in the map are shown as the raw key.
     */
    private fun features(parent: LinearLayout, values: JSONArray) {
        val names = mapOf(
            "app_visibility" to "Managed app visibility",
            "outgoing_calls" to "Outgoing call controls",
            "lock_screen_message" to "Lock-screen message",
            "camera_control" to "Camera controls",
            "screen_lock" to "Remote screen lock",
            "app_uninstall_control" to "App uninstall protection",
            "factory_reset_restriction" to "Settings reset protection",
            "device_location" to "Location sharing"
        )
        (0 until values.length()).forEach { index ->
            parent.addView(ui.row().apply {
                setPadding(0, dp(5), 0, dp(5))
                addView(ui.icon("check", Palette.green, 17))
                addView(ui.label(
                    names[values.optString(index)] ?: values.optString(index),
                    13,
                    color = Palette.muted
                ).apply { setPadding(dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
    }

    /**
     * Converts minor units to two decimals with US grouping, prefixed by the currency code.
     * Example: 129900 and USD give "USD 1,299.00".
     */
    private fun money(minor: Long, currency: String): String =
        "$currency " +
                NumberFormat.getNumberInstance(Locale.US).apply {
                    minimumFractionDigits = 2
                    maximumFractionDigits = 2
                }.format(minor / 100.0)

    /**
     * Hides the keyboard for the focused window. With nothing focused, the token passed is null.
     */
    private fun hideKeyboard() {
        getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }
}
