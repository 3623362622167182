package com.example.devicecontrol

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ControllerActivity : Activity() {
    private lateinit var session: MobileSession
    private lateinit var ui: Design
    private val api = MobileApi()

    private var screen = "welcome"
    private var busy = false
    private var account: JSONObject? = null
    private var packages = JSONArray()
    private var invitations = JSONArray()
    private var notice = ""
    private var showNewInvitation = false
    private var invitationRequestId: String? = null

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
        // A null account means nothing has loaded yet, so the message depends on busy rather than
        // on an empty list.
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
                        // Reconnecting is offered only while entitlements report active; a missing
                        // entitlements object counts as inactive.
                        addView(ui.button("Reconnect this phone", false, enabled = !busy && account?.optJSONObject("entitlements")?.optBoolean("active") == true) {
                            val body = JSONObject()
                                .put("name", phone.optString("name"))
                                .put("request_id", invitationRequestId)
                                .put("reconnect_registration_id", phone.getLong("registration_id"))
                            // The request id sent is the one already held; it is replaced with a
                            // fresh UUID only after success, so a retried failed reconnect reuses
                            // the same id.
                            request({
                                api.request("/device-invitations", "POST", body, session.token())
                            }) {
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
                val last = localDate(device.optString("last_seen_at"))
                // localDate returns "Not checked yet" for a device that has not reported, so the
                // "Checked" prefix is added only to a real date.
                addView(ui.label(if (last != "Not checked yet") "Checked $last" else last, 12, Palette.muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(ui.textAction("Device details") { deviceDetails(device) })
            })
        }
    }

    private fun catalog() {
        pageTitle("FIND YOUR FIT", "Simple plans.\nRoom to grow.", "Choose how many phones you want to connect.")
        if (notice.isNotBlank()) {
            message(notice, error = true)
            gap(16)
        }
        val payments = account?.optJSONObject("payments")
        // Only an explicit true counts as ready; a missing payments object or flag shows the
        // browse-only text.
        val paymentReady = payments?.optBoolean("available") == true
        add(ui.chip(if (paymentReady) "Secure checkout" else "Browse packages", paymentReady))
        gap(10)
        // Three cases: no payment provider, a sandbox environment with test checkout, and live
        // checkout.
        add(ui.label(if (!paymentReady) "Purchases will open when the administrator connects a payment provider. You can register and compare packages now." else if (payments?.optString("environment") == "sandbox") "Test checkout · no real money is charged. Test activations are labeled sandbox." else "Pay securely through Safepay. Features activate after verified payment. Renew in the app when your term ends.", 13, Palette.muted))
        gap(24)

        // The placeholder card appears only when no packages exist; its heading depends on busy,
        // so a load in progress is not reported as "none published".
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
                // Singular "slot" only for exactly 1; a missing limit reads as 0, giving "0 device
                // slots".
                addView(ui.badge("$limit device ${if (limit == 1) "slot" else "slots"}", "package"))
                space(this, 9)
                addView(ui.label(plan.optString("description"), 14, Palette.muted))
                space(this, 22)
                // Any cycle other than "annual", including a missing one, is shown as monthly.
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
                // A trial subscription is checked first, so even on the same plan a trial account
                // sees "Buy package" rather than "Renew package".
                val trialing = currentSubscription?.optString("environment") == "trial"
                // With no subscription the left side is null and never equals an Int, so
                // isCurrentPlan is false.
                val isCurrentPlan = currentSubscription?.optInt("plan_id") == plan.optInt("id")
                // Trial accounts always buy; otherwise the current plan renews and an active one upgrades
                val purchaseActionLabel = when {
                    trialing -> "Buy package"
                    isCurrentPlan -> "Renew package"
                    currentSubscription?.optString("status") == "active" -> "Review upgrade"
                    else -> "Buy package"
                }
                // The button stays visible when purchasing is unavailable but is disabled and
                // relabelled, so every plan card keeps the same layout.
                val canPurchase = plan.optBoolean("purchase_available")
                addView(ui.button(if (canPurchase) purchaseActionLabel else "Payments not available", enabled = !busy && canPurchase) {
                    createPurchase(JSONObject()
                        .put("kind", "package")
                        .put("plan_id", plan.getInt("id"))
                        .put("request_id", UUID.randomUUID().toString()))
                })
            }
            gap(18)
        }
        // Hidden while busy so a refresh cannot start during another request.
        if (!busy) button("Refresh packages", false) { refresh() }
    }

}
