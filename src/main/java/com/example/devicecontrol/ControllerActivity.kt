package com.example.devicecontrol

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ControllerActivity : Activity() {
    private val api = MobileApi()
    private val executor = Executors.newSingleThreadExecutor()
    private val optionsWorker = Executors.newSingleThreadExecutor()
    private val paymentHandler = Handler(Looper.getMainLooper())
    private val recoveryHandler = Handler(Looper.getMainLooper())
    private val paymentPoll = object : Runnable {
        override fun run() {
            if (!busy && screen in listOf("orders", "checkout")) {
                // Each poll refreshes only while some order is still "pending" or "initializing",
                // and at most 12 times; onResume resets the count, so 12 polls at 15 s cap
                // background refreshing at about three minutes per resume.
                if (purchasePolls++ < 12 && (0 until orders.length()).any {
                        orders.getJSONObject(it).optString("status") in listOf("pending", "initializing")
                    }) refresh()
            }
            // Reposts itself unconditionally, so the loop stops only through removeCallbacks in
            // onPause or onDestroy.
            paymentHandler.postDelayed(this, 15_000L)
        }
    }
    private val recoveryTick = object : Runnable { override fun run() = updateResendControl() }
    private lateinit var ui: Design
    private lateinit var session: MobileSession
    private lateinit var content: LinearLayout
    private var previousScroll: ScrollView? = null

    // welcome, login, register, forgot, reset, main, password, orders, checkout, add_device
    private var screen = "welcome"
    private var tab = "Home"
    private var busy = false
    private var notice = ""
    private var requestEpoch = 0
    private var emailDraft = ""
    private var recoveryEmail = ""
    private var rememberLoginDraft = false
    private var resendAvailableAt = 0L
    private var resendControl: TextView? = null
    private var nameDraft = ""
    private var deviceNameDraft = ""
    private var invitationRequestId = UUID.randomUUID().toString()
    private var account: JSONObject? = null
    private var packages = JSONArray()
    private var invitations = JSONArray()
    private var orders = JSONArray()
    private var selectedOrderId = ""
    private var optionsLoading = false
    private var registrationOptions: JSONObject? = null
    private var signupStatus: LinearLayout? = null
    private var signupSubmit: Button? = null
    private val signupFields = mutableListOf<android.widget.EditText>()
    private var pendingPurchase: JSONObject? = null
    private var purchasePolls = 0
    private var launchIntro: LaunchSplash? = null
    private var successfulNotice = false
    private var showNewInvitation = false
    private var renderedPage = ""
    private var motionPage = ""
    override fun onCreate(b: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(b)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            splashScreen.setOnExitAnimationListener { it.remove() }
        ui = Design(this)
        session = MobileSession(this)
        // The launch splash appears only on a fresh cold start from the launcher; restored state
        // or a deep link goes straight to the workspace.
        if (b == null && intent.action == Intent.ACTION_MAIN && intent.data == null && !isFinishing) {
            val splash = LaunchSplash(this) {
                launchIntro = null
                openWorkspace(null)
                // onResume already ran while the splash was showing and returned early, so the
                // payment poll is started here instead.
                if (!isFinishing) paymentHandler.postDelayed(paymentPoll, 15_000L)
            }
            splash.show()
            launchIntro = splash
            // openWorkspace is deferred to the splash callback so no session work or rendering
            // happens under the splash.
            return
        }
        openWorkspace(b)
    }

    private fun openWorkspace(b: Bundle?) {
        if (isFinishing || isDestroyed) return
        // A device already paired as an agent is sent to the pairing screen unless a customer
        // token, a deep link or the "customer_mode" extra says otherwise.
        if (session.token() == null && intent.data == null && !intent.getBooleanExtra("customer_mode", false)) {
            val saved = AgentSession(this).read()
            if (saved?.optBoolean("paired") == true) {
                startActivity(Intent(this, DevicePairingActivity::class.java))
                finish()
                return
            }
        }
        screen = if (session.token() != null) "main" else "welcome"
        // Only screens that need a session are restored for a signed-in user; an unknown saved
        // value falls back to "main".
        if (session.token() != null && b?.getString("customerScreen") in listOf("password", "orders", "checkout"))
            screen = b!!.getString("customerScreen")!!
        if (session.token() != null && intent.data?.scheme == "devicepilot" && intent.data?.host == "checkout")
            screen = "orders"
        selectedOrderId = b?.getString("selectedOrderId").orEmpty()
        pendingPurchase = b?.getString("pendingPurchase")?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Sign-in screens are restored only while still on "welcome", so a signed-in user never
        // lands on them.
        if (screen == "welcome" && b?.getString("customerScreen") in listOf("login", "register", "forgot", "reset"))
            screen = b!!.getString("customerScreen")!!
        tab = b?.getString("customerTab") ?: "Home"
        val saved = SavedCustomerLogin(this).read()
        emailDraft = b?.getString("customerEmail") ?: saved.optString("email")
        // A saved state takes priority over the stored login, so drafts typed before a rotation
        // survive it.
        rememberLoginDraft = b?.getBoolean("rememberLogin") ?: saved.optBoolean("remember")
        recoveryEmail = b?.getString("recoveryEmail").orEmpty()
        resendAvailableAt = b?.getLong("resendAvailableAt") ?: 0L
        nameDraft = b?.getString("customerName").orEmpty()
        deviceNameDraft = b?.getString("deviceName").orEmpty()
        invitationRequestId = b?.getString("invitationRequestId") ?: invitationRequestId
        // "add_device" is saved as a flag and rebuilt on top of "main", which only a signed-in
        // user reaches.
        if (b?.getBoolean("addingDevice") == true && screen == "main") screen = "add_device"
        render()
        AppUpdates.check(this)
        if (session.token() == null) loadRegistrationOptions()
        if (session.token() != null) refresh()
        // Deep-link pairing: open device pairing with the invitation link
        intent.data?.let { uri ->
            val raw = uri.toString()
            // The link is passed on only when it holds a pairing credential; other links leave
            // this activity as it is.
            if (PairingInput.credential(raw) != null) {
                startActivity(Intent(this, DevicePairingActivity::class.java).putExtra("invitation", raw))
            }
        }
        if (intent.data == null && ProvisioningStore.invitation(this) != null) {
            startActivity(Intent(this, DevicePairingActivity::class.java))
        }
        if (Build.VERSION.SDK_INT >= 33)
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { goBack() }
    }

    override fun onResume() {
        super.onResume()
        // While the splash is still active, its own callback handles startup, so the rest of
        // resume is skipped.
        launchIntro?.resume()?.let { return }
        if (screen in listOf("main", "orders", "checkout") && !busy && session.token() != null) refresh()
        purchasePolls = 0
        paymentHandler.postDelayed(paymentPoll, 15_000L)
        AppUpdates.check(this)
        updateResendControl()
    }

    override fun onPause() {
        launchIntro?.pause()
        paymentHandler.removeCallbacks(paymentPoll)
        recoveryHandler.removeCallbacks(recoveryTick)
        super.onPause()
    }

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
        // Saved as a separate flag because the restore step above accepts only a fixed set of
        // screen names and "add_device" is not among them.
        out.putBoolean("addingDevice", screen == "add_device")
        super.onSaveInstanceState(out)
    }

    override fun onDestroy() {
        launchIntro?.dispose()
        launchIntro = null
        // Bumping the epoch marks requests still in flight as stale, so their results are dropped
        // after destruction.
        requestEpoch++
        paymentHandler.removeCallbacks(paymentPoll)
        recoveryHandler.removeCallbacks(recoveryTick)
        optionsWorker.shutdownNow()
        executor.shutdownNow()
        super.onDestroy()
    }

    @Deprecated("Platform back compatibility for API 26+")
    override fun onBackPressed() { goBack() }

    private fun goBack() {
        // Back is ignored while a request runs so the screen cannot change underneath its result.
        if (busy) return
        when {
            screen in listOf("forgot", "reset") -> { screen = "login"; notice = ""; render() }
            screen == "checkout" -> { screen = "orders"; notice = ""; render() }
            screen in listOf("password", "orders") -> { screen = "main"; tab = "Account"; notice = ""; render() }
            // Leaving add_device refreshes rather than just rendering so a newly added device
            // shows up.
            screen == "add_device" -> { screen = "main"; notice = ""; refresh() }
            screen != "main" && screen != "welcome" -> { screen = "welcome"; notice = ""; render() }
            screen == "main" && tab != "Home" -> navigate("Home")
            else -> finish()
        }
    }
    private fun render() {
        // These references point into the old view tree; they are cleared so nothing writes into
        // views that are about to be discarded.
        signupStatus = null
        signupSubmit = null
        signupFields.clear()
        resendControl = null
        val pagePath = "$screen/$tab"
        // Scroll position carries over only when the same main page is rebuilt, e.g. a refresh of
        // "main/Devices"; any screen or tab change starts at the top.
        val preservedScroll = if (screen == "main" && renderedPage == pagePath) previousScroll?.scrollY ?: 0 else 0
        renderedPage = pagePath
        val page = ui.column().apply {
            background = ForestBackground(this@ControllerActivity)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setOnApplyWindowInsetsListener { root, insets ->
                    val safe = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.ime(),
                    )
                    // Padding the root by system bars and IME keeps fields above the keyboard on
                    // API 30+.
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
        content = body
        scroll.addView(body)
        // Height 0 with weight 1 lets the scroll area take the space left over after the bottom
        // navigation.
        page.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }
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
                when (tab) {
                    "Devices" -> devicesScreen()
                    "Packages" -> catalog()
                    "Account" -> accountScreen()
                    else -> home()
                }
                // Only main-tab pages get the navigation bar, added to the page outside the scroll
                // so it stays fixed.
                divider(page)
                page.addView(navigation())
            }
        }
        content.requestFocus()
        // Posted so the scroll runs after the new body has been laid out; scrolling now would
        // clamp against a view that has no height yet.
        if (preservedScroll > 0) scroll.post { scroll.scrollTo(0, preservedScroll) }
        val pageKey = "$screen/$tab/${account != null}"
        // The entry animation runs only when the screen, tab or signed-in state changed and no
        // scroll was restored, so a refresh in place does not replay it.
        UiMotion.enter(content, fresh = motionPage != pageKey && preservedScroll == 0)
        motionPage = pageKey
    }
}
