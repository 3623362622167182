package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ControllerActivity : Activity() {
    private lateinit var ui: Design
    private lateinit var session: MobileSession
    private val api = MobileApi()
    private val executor = Executors.newSingleThreadExecutor()
    private var screen = "welcome"
    private var tab = "Home"
    private var busy = false
    private var successfulNotice = false
    private var notice = "" 
    private var requestEpoch = 0
    private var account: JSONObject? = null
    private var pendingPurchase: JSONObject? = null
    private var packages = JSONArray()
    private var orders = JSONArray()
    private var selectedOrderId = ""
    private var invitations = JSONArray()
    private var emailDraft = ""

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
            // Before the account loads, the address being typed is shown in its place.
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
                // An unparsable or missing ends_at shows "Not available" instead of throwing.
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
        button("Sign out", false, !busy) {
            // The token is read before the session is cleared, because the logout call below still
            // needs it after local state is gone.
            val token = session.token()
            // Bumping the epoch before clearing state lets any request already in flight recognise
            // it belongs to the previous session and drop its result instead of repopulating a
            // signed-out screen.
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
            // Logout runs after the UI has already switched to welcome and its failure is
            // swallowed, so signing out locally never waits on or depends on the server.
            if (token != null) executor.execute { runCatching { api.request("/auth/logout", "POST", token = token) } }
        }
    }

    private fun LinearLayout.developerToolsCard() {
        addView(ui.chip("DEVELOPER TOOLS", false))
        space(this, 13)
        addView(ui.label("Local policy test console", 17, bold = true))
        space(this, 7)
        addView(ui.label("Separate from your customer account. Uses only this phone’s Android management authority.", 13, Palette.muted))
        space(this, 15)
        addView(ui.button("Open test console", false, !busy) { startActivity(Intent(this@ControllerActivity, MainActivity::class.java)) })
    }

    private val optionsWorker = Executors.newSingleThreadExecutor()
    private var optionsLoading = false
    private var registrationOptions: JSONObject? = null

    private fun loadRegistrationOptions() {
        // Guards against a second concurrent load; the flag is only reset on the UI thread once
        // the worker's result comes back.
        if (optionsLoading) return
        optionsLoading = true
        updateSignupAvailability()
        optionsWorker.execute {
            val loaded = runCatching { api.request("/auth/options") }
            runOnUiThread {
                optionsLoading = false
                // The flag is cleared before this check so a destroyed activity never leaves
                // loading stuck on; no UI is touched after destruction.
                if (isDestroyed) return@runOnUiThread
                // A failed request leaves the options null rather than keeping a stale earlier
                // value.
                registrationOptions = loaded.getOrNull()
                updateSignupAvailability()
            }
        }
    }

    private fun trialCard() {
        // No trial object means no trial card at all.
        val trial = account?.optJSONObject("trial") ?: return
        if (trial.optString("status") == "converted") {
            // A converted trial only leaves a short note on the Account tab.
            if (tab == "Account") {
                add(ui.label("Signup trial used · buying or renewing a package does not start another trial.", 12, Palette.muted))
                gap(14)
            }
            return
        }
        // If the end time cannot be parsed, the raw server string is shown as-is.
        val end = runCatching { OffsetDateTime.parse(trial.getString("ends_at")).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)) }.getOrElse { trial.optString("ends_at") }
        card {
            addView(ui.section("history", if (trial.optString("status") == "active") "Your free trial" else "Your trial has ended"))
            space(this, 12)
            addView(ui.label("One target phone · ${trial.optInt("days")} days · ends $end", 14, bold = true))
            space(this, 10)
            addView(ui.label("DevicePilot restrictions restore automatically at expiry when the target can run recovery. Pairing and permanent device history stay. Unlock, Restore and Release remain available.", 13, Palette.muted))
            space(this, 12)
            // Leaving whatever sub-screen is open for the main screen before switching tabs, so
            // the Packages tab is actually displayed.
            addView(ui.button("View paid packages", false, !busy) { screen = "main"; navigate("Packages") })
        }
        gap(16)
    }

    private fun createPurchase(body: JSONObject) {
        // The body is held while the order is created and cleared only on success, so a failed
        // request leaves it available, including its request_id.
        pendingPurchase = body
        request({ api.request("/billing/orders", "POST", body, session.token()) }) {
            // The order id is taken before rememberOrder so checkout opens on the order just
            // created.
            selectedOrderId = it.getJSONObject("order").getString("id")
            rememberOrder(it.getJSONObject("order"))
            pendingPurchase = null
            screen = "checkout"
            notice = ""
        }
    }

    /**
     * Puts the order first and drops any older entry with the same id, so orders stay newest-first
     * without duplicates. Example: [B, A] plus a new A gives [A, B].
     */
    private fun rememberOrder(order: JSONObject) {
        val previous = orders
        orders = JSONArray().put(order)
        for (index in 0 until previous.length())
            if (previous.getJSONObject(index).optString("id") != order.optString("id"))
                orders.put(previous.getJSONObject(index))
    }

    private fun slotPurchaseDialog() {
        val subscription = account?.optJSONObject("subscription") ?: return
        val unitMinor = subscription.optLong("extra_device_price_minor")
        // A zero or negative price, which is also what optLong returns when the field is absent,
        // stops the flow before any dialog opens.
        if (unitMinor <= 0) {
            notice = "Additional slots have no payable price. Contact your administrator."
            render()
            return
        }
        val input = EditText(this).apply {
            hint = "Number of additional slots"
            contentDescription = "Additional device slots"
            inputType = InputType.TYPE_CLASS_NUMBER
            // Four digits is the widest the input can get; the range check below still enforces 1
            // to 1000, so 1001 to 9999 pass this filter but are rejected.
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
                    // Empty text or anything that does not parse as an Int gives null and is
                    // rejected with the same message as an out-of-range count.
                    val slots = input.text.toString().toIntOrNull()
                    if (slots == null || slots !in 1..1000) {
                        input.error = "Enter between 1 and 1000"
                        return@setOnClickListener
                    }
                    dialog.dismiss()
                    // A fresh request_id is generated only after validation passes, so each
                    // confirmed purchase carries its own identifier.
                    createPurchase(JSONObject().put("kind", "slots").put("slots", slots).put("request_id", UUID.randomUUID().toString()))
                } }
            }.show()
    }

}
