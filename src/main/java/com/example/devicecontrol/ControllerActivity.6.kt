package com.example.devicecontrol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.InputType
import org.json.JSONArray
import org.json.JSONObject

class ControllerActivity : Activity() {
    private val api = MobileApi()
    private var screen = "welcome"
    private var tab = "Home"
    private var notice = ""
    private var account: JSONObject? = null
    private lateinit var session: MobileSession
    private lateinit var ui: Design
    private var successfulNotice = false
    private var selectedOrderId: String = ""
    private var packages = JSONArray()
    private var orders = JSONArray()
    private var invitations = JSONArray()
    private var pendingPurchase: JSONObject? = null
    private var busy = false

    private fun purchaseHistory() {
        backButton(); gap(22)
        pageTitle("YOUR PURCHASES", "Purchase history", "Recent orders and their verified activation status.")
        if (notice.isNotBlank()) { message(notice, true); gap(14) }
        button("Check payment status", false, enabled = !busy) { refresh() }; gap(16)
        // Retrying passes the same pending request object, so the server can match it to the
        // earlier attempt instead of creating a second order.
        pendingPurchase?.let { pending ->
            message("A purchase request has not been confirmed. Retry the same request to avoid duplicate orders."); gap(10)
            button("Retry purchase request", enabled = !busy) { createPurchase(pending) }; gap(8)
            button("Dismiss request", false, enabled = !busy) { pendingPurchase = null; render() }; gap(18)
        }
        // An empty list shows a loading text while a request is running and guidance otherwise.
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
     * Unknown statuses fall back to a prompt to check status rather than showing a raw value.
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

    private fun checkoutReview() {
        backButton(); gap(24)
        pageTitle("SECURE PURCHASE", "Review your purchase", "Check the total and terms before opening checkout.")
        if (notice.isNotBlank()) { message(notice, true); gap(14) }
        // The order is looked up in the cached list, so it is found only after a refresh has
        // loaded it; otherwise the user is sent to Purchase history to reload.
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
        if (order.optBoolean("can_checkout")) {
            val label = if (order.optString("status") == "pending") "Resume secure checkout" else "Pay securely"
            // Paying also requires the account's payments.available flag; a missing account or
            // flag disables the button.
            button(label, enabled = !busy && account?.optJSONObject("payments")?.optBoolean("available") == true) {
                // The server, not the client, decides whether checkout may proceed; the response's
                // order replaces the cached copy so status and can_checkout stay current even if
                // the URL is rejected below.
                request({ api.request("/billing/orders/$selectedOrderId/checkout", "POST", JSONObject(), session.token()) }) {
                    rememberOrder(it.getJSONObject("order"))
                    val checkoutUrl = Uri.parse(it.optString("checkout_url"))
                    // Only the payment provider's embedded checkout page over plain HTTPS is opened.
                    val trustedCheckout = checkoutUrl.scheme == "https"
                        && checkoutUrl.host in listOf("getsafepay.com", "sandbox.api.getsafepay.com")
                        && checkoutUrl.userInfo == null
                        && checkoutUrl.port in listOf(-1, 443)
                        && checkoutUrl.path == "/embedded"
                    // A rejected address leaves the order saved and unopened; the user can still
                    // check status or retry from Purchase history.
                    if (!trustedCheckout) { notice = "Checkout address could not be verified. Contact support with your order reference."; return@request }
                    // startActivity throws when no app handles the VIEW intent; runCatching turns
                    // that into a notice instead of a crash.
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

    private fun passwordChange() {
        backButton(); gap(24); add(ui.section("lock", "Change password", "Keep your mobile account secure")); gap(20)
        if (notice.isNotBlank()) { message(notice, true); gap(14) }
        val current = field("Current password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128); gap(16)
        val next = field("New password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128); gap(6)
        add(ui.label("Use at least 12 characters. Other mobile sessions will be signed out.", 12, Palette.muted)); gap(16)
        val confirmation = field("Confirm new password", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128); gap(24)
        // Disabling state saving keeps password text out of the saved instance state across
        // recreation.
        listOf(current, next, confirmation).forEach { it.setSaveEnabled(false) }
        button("Update password", enabled = !busy) {
            val currentText = current.text.toString(); val nextText = next.text.toString()
            when {
                currentText.isEmpty() -> current.error = "Enter your current password"
                // The 12-character minimum is checked only on the new password; matching with the
                // confirmation is checked after it, so only the first failing field gets an error.
                nextText.length < 12 -> next.error = "Use at least 12 characters"
                nextText != confirmation.text.toString() -> confirmation.error = "Passwords must match"
                else -> { hideKeyboard(); request({ api.request("/auth/password", "POST", JSONObject().put("current_password", currentText).put("password", nextText).put("password_confirmation", nextText).put("remember", session.persistsLogin()), session.token()) }) {
                    // The server returns a new token because other sessions are signed out; saving
                    // it keeps this session valid.
                    session.save(it.getString("token")); screen = "main"; tab = "Account"; notice = it.optString("message", "Password updated."); successfulNotice = true
                } }
            }
        }
    }

    private fun refresh() {
        // Without a stored token nothing is fetched and the current lists and notice are left as
        // they are.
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
            // Responses are read by position, so the order of the array built above must match
            // these indexes. A missing "data" field yields an empty list rather than keeping stale
            // rows.
            account = it[0]; packages = it[1].optJSONArray("data") ?: JSONArray(); invitations = it[2].optJSONArray("data") ?: JSONArray(); orders = it[3].optJSONArray("data") ?: JSONArray(); notice = ""
        }
    }
}
