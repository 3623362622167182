/*
 * Stand-in for the backend's customer endpoints: sign-up and sign-in, password recovery, the
 * account with its plan and slots, the published packages, device setup invitations and billing
 * orders. Every answer is computed from what the app sent and BackendState. Billing answers unpaid:
 * an order waits for the payment provider until a test calls BackendState.markPaid.
 */
package com.example.devicecontrol.stubs

import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val TRIAL_DAYS = 7L
private val random = SecureRandom()
private val allFeatures = listOf(
    "app_visibility", "outgoing_calls", "lock_screen_message", "camera_control", "screen_lock",
    "app_uninstall_control", "factory_reset_restriction", "device_location",
)

/** The published catalog, as data: id, name, description, slots, cycle, prices (minor units), features. */
private val catalog = listOf(
    listOf(1, "Starter", "One phone with the everyday controls.", 1, "monthly", 499, 299,
        listOf("lock_screen_message", "camera_control", "screen_lock", "device_location")),
    listOf(2, "Family", "Up to three phones with every control.", 3, "monthly", 999, 299, allFeatures),
    listOf(3, "Business", "Ten phones with every control, billed yearly.", 10, "annual", 9900, 250, allFeatures),
)

private fun plan(id: Int): JSONObject? = catalog.firstOrNull { it[0] == id }?.let {
    JSONObject().put("id", it[0]).put("name", it[1]).put("description", it[2]).put("device_limit", it[3])
        .put("billing_cycle", it[4]).put("price_minor", it[5]).put("extra_device_price_minor", it[6])
        .put("currency", "USD").put("features", JSONArray(it[7] as List<*>))
}

private fun now() = OffsetDateTime.now(ZoneOffset.UTC)
private fun passed(time: String) = OffsetDateTime.parse(time).isBefore(now())
private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** The signup trial; "active" turns "expired" once its end has passed. Null when there is none. */
fun BackendState.trial(account: JSONObject): JSONObject? = account.optJSONObject("trial")?.also {
    if (it.optString("status") == "active" && passed(it.getString("ends_at"))) it.put("status", "expired")
}

/** The plan in force: the paid subscription, else the trial as a subscription of environment "trial". */
fun BackendState.subscription(account: JSONObject): JSONObject? {
    account.optJSONObject("subscription")?.let { paid ->
        if (paid.optString("status") == "active" && passed(paid.getString("ends_at"))) paid.put("status", "expired")
        return paid
    }
    val trial = trial(account) ?: return null
    return JSONObject().put("plan_id", JSONObject.NULL).put("plan_name", "Signup trial").put("status", trial.getString("status"))
        .put("environment", "trial").put("ends_at", trial.getString("ends_at")).put("currency", "USD")
        .put("extra_device_price_minor", 0)
}

/** Pending, unexpired setup invitations of the account. */
fun BackendState.openInvitations(account: JSONObject): List<JSONObject> = invitations.filter {
    it.optInt("account_id") == account.getInt("id") && it.optString("status") == "pending" && !passed(it.getString("expires_at"))
}

/**
 * Slots: every phone ever paired keeps its permanent slot (removal does not return it; reconnecting
 * it uses no other), and each pending new-phone invitation reserves one.
 */
fun BackendState.entitlements(account: JSONObject): JSONObject {
    val subscription = subscription(account)
    val active = subscription?.optString("status") == "active"
    val plan = subscription?.optInt("plan_id")?.let { plan(it) }
    val limit = when {
        subscription == null -> 0
        subscription.optString("environment") == "trial" -> 1
        else -> (plan?.optInt("device_limit") ?: 0) + account.optInt("extra_slots")
    }
    val used = devices.count { it.optInt("account_id") == account.getInt("id") }
    val reserved = openInvitations(account).count { !it.optBoolean("reconnect") }
    val features = if (subscription?.optString("environment") == "trial") JSONArray(allFeatures)
        else plan?.getJSONArray("features") ?: JSONArray()
    return JSONObject().put("active", active).put("device_limit", limit).put("devices_used", used)
        .put("devices_reserved", reserved).put("devices_available", if (active) maxOf(0, limit - used - reserved) else 0)
        .put("features", if (active) features else JSONArray())
}

/** The payment provider confirmed the order: a package starts or renews its plan, slots are added. */
fun BackendState.markPaid(orderId: String) {
    val order = orders.first { it.getString("id") == orderId }
    val account = account(order.getInt("account_id"))!!
    order.put("status", "paid")
    if (order.getString("kind") == "slots") {
        account.put("extra_slots", account.optInt("extra_slots") + order.getInt("slots"))
        return
    }
    val plan = plan(order.getInt("plan_id"))!!
    val current = account.optJSONObject("subscription")
    // Renewing the same plan continues from the end of the current period.
    val start = current?.takeIf { it.optInt("plan_id") == plan.getInt("id") && !passed(it.getString("ends_at")) }
        ?.let { OffsetDateTime.parse(it.getString("ends_at")) } ?: now()
    account.put("subscription", JSONObject().put("plan_id", plan.getInt("id")).put("plan_name", plan.getString("name"))
        .put("status", "active").put("environment", "sandbox").put("currency", plan.getString("currency"))
        .put("extra_device_price_minor", plan.getInt("extra_device_price_minor"))
        .put("ends_at", iso(if (plan.getString("billing_cycle") == "annual") start.plusYears(1) else start.plusMonths(1))))
    trial(account)?.put("status", "converted")
}

private fun invitationView(invitation: JSONObject) = JSONObject().put("id", invitation.getInt("id"))
    .put("name", invitation.getString("name")).put("code", invitation.getString("code"))
    .put("setup_link", "devicepilot://pair?token=" + invitation.getString("token"))
    .put("status", invitation.getString("status")).put("expires_at", invitation.getString("expires_at"))
    .put("reconnect", invitation.optBoolean("reconnect"))

private fun orderView(state: BackendState, order: JSONObject) = JSONObject(order.toString()).apply {
    remove("account_id")
    put("can_checkout", order.getString("status") in listOf("created", "pending") && state.paymentsAvailable)
}

private fun validPassword(call: Call): String {
    val password = call.required("password")
    if (password.length < 12) throw HttpError(422, "Use at least 12 characters.")
    if (call.body.optString("password_confirmation") != password) throw HttpError(422, "Passwords must match.")
    return password
}

private fun customerView(account: JSONObject) =
    JSONObject().put("id", account.getInt("id")).put("name", account.getString("name")).put("email", account.getString("email"))

private fun signIn(state: BackendState, account: JSONObject): JSONObject {
    val token = hex(20)
    state.customerTokens[token] = account.getInt("id")
    return JSONObject().put("token", token).put("customer", customerView(account))
}

private fun signOutEverywhere(state: BackendState, account: JSONObject) =
    state.customerTokens.values.removeAll { it == account.getInt("id") }

internal fun registerCustomerRoutes(backend: BackendStandIn) {
    backend.route("GET", "/auth/options") { call ->
        JSONObject().put("registration_enabled", call.state.registrationOpen)
            .put("trial", JSONObject().put("enabled", true).put("days", TRIAL_DAYS))
    }

    backend.route("POST", "/auth/register") { call ->
        if (!call.state.registrationOpen) throw HttpError(403, "New accounts are currently paused.")
        val name = call.required("name")
        val email = call.required("email").trim().lowercase()
        val password = validPassword(call)
        if (call.state.accounts.any { it.getString("email") == email }) throw HttpError(422, "An account with this email already exists.")
        val start = now()
        val account = JSONObject().put("id", call.state.id()).put("name", name).put("email", email).put("password", password)
            .put("trial", JSONObject().put("id", UUID.randomUUID().toString()).put("status", "active").put("days", TRIAL_DAYS)
                .put("started_at", iso(start)).put("ends_at", iso(start.plusDays(TRIAL_DAYS))))
        call.state.accounts += account
        signIn(call.state, account)
    }

    backend.route("POST", "/auth/login") { call ->
        val email = call.required("email").trim().lowercase()
        val account = call.state.accounts.firstOrNull { it.getString("email") == email && it.getString("password") == call.body.optString("password") }
            ?: throw HttpError(422, "These credentials do not match our records.")
        signIn(call.state, account)
    }

    backend.route("POST", "/auth/logout") { call ->
        call.customer()
        call.state.customerTokens.remove(call.bearer)
        JSONObject().put("message", "Signed out.")
    }

    backend.route("POST", "/auth/forgot-password") { call ->
        val email = call.required("email").trim().lowercase()
        // The same answer whether or not the address has an account; only a real one gets mail.
        call.state.accounts.firstOrNull { it.getString("email") == email }?.let { account ->
            val code = "%08d".format(random.nextInt(100_000_000))
            account.put("reset_code", code).put("reset_expires_at", iso(now().plusMinutes(15)))
            call.state.outbox += JSONObject().put("to", email).put("subject", "Your DevicePilot reset code").put("code", code)
        }
        JSONObject().put("message", "If that address has an account, we emailed a reset code.").put("retry_after_seconds", 60)
    }

    backend.route("POST", "/auth/reset-password") { call ->
        val email = call.required("email").trim().lowercase()
        val account = call.state.accounts.firstOrNull {
            it.getString("email") == email && it.optString("reset_code").isNotEmpty() &&
                it.optString("reset_code") == call.body.optString("code") && !passed(it.getString("reset_expires_at"))
        } ?: throw HttpError(422, "This reset code is invalid or has expired.")
        account.put("password", validPassword(call)).remove("reset_code")
        signOutEverywhere(call.state, account)
        JSONObject().put("message", "Your password was reset. Sign in with your new password.")
    }

    backend.route("POST", "/auth/password") { call ->
        val account = call.customer()
        if (call.body.optString("current_password") != account.getString("password")) throw HttpError(422, "The current password is incorrect.")
        account.put("password", validPassword(call))
        signOutEverywhere(call.state, account)
        signIn(call.state, account).put("message", "Password updated. Other sessions were signed out.")
    }

    backend.route("GET", "/account") { call ->
        val account = call.customer()
        val state = call.state
        val own = state.devices.filter { it.optInt("account_id") == account.getInt("id") }
        val devices = JSONArray()
        own.filterNot { it.optBoolean("removed") }.forEach { device ->
            devices.put(JSONObject(device.toString()).apply { listOf("agent_credential", "device_key", "commands", "location").forEach { remove(it) } })
        }
        val remembered = JSONArray()
        own.filter { it.optBoolean("removed") }.forEach { device ->
            remembered.put(JSONObject().put("registration_id", device.getInt("id")).put("name", device.optString("name"))
                .put("model", device.optString("model")).put("reconnect_available", device.optString("device_key").isNotBlank()))
        }
        JSONObject()
            .put("customer", customerView(account))
            .put("entitlements", state.entitlements(account))
            .put("subscription", state.subscription(account) ?: JSONObject.NULL)
            .put("trial", state.trial(account) ?: JSONObject.NULL)
            .put("devices", devices)
            .put("remembered_devices", remembered)
            .put("payments", JSONObject().put("available", state.paymentsAvailable).put("environment", "sandbox"))
            .put("capabilities", JSONObject().put("billing_available", true))
    }

    backend.route("GET", "/packages") { call ->
        call.customer()
        JSONArray(catalog.map { plan(it[0] as Int)!!.put("purchase_available", call.state.paymentsAvailable) })
    }

    backend.route("GET", "/device-invitations") { call ->
        JSONArray(call.state.openInvitations(call.customer()).reversed().map { invitationView(it) })
    }

    backend.route("POST", "/device-invitations") { call ->
        val account = call.customer()
        val state = call.state
        val requestId = call.required("request_id")
        // A repeated request (same request_id) gets the invitation it already made.
        state.invitations.firstOrNull { it.optInt("account_id") == account.getInt("id") && it.optString("request_id") == requestId }
            ?.let { return@route JSONObject().put("invitation", invitationView(it)) }
        val entitlements = state.entitlements(account)
        if (!entitlements.getBoolean("active")) throw HttpError(403, "You'll need an active plan before connecting a phone.")
        val name = call.required("name")
        val reconnectId = call.body.optInt("reconnect_registration_id", 0)
        val device = if (reconnectId == 0) null else state.devices.firstOrNull {
            it.optInt("id") == reconnectId && it.optInt("account_id") == account.getInt("id") &&
                it.optBoolean("removed") && it.optString("device_key").isNotBlank()
        } ?: throw HttpError(404, "This phone cannot be reconnected.")
        if (device == null && entitlements.getInt("devices_available") == 0)
            throw HttpError(409, "All permanent slots are used or reserved.")
        val alphabet = ('A'..'Z') + ('0'..'9')
        val invitation = JSONObject().put("id", state.id()).put("account_id", account.getInt("id")).put("request_id", requestId)
            .put("code", (1..10).map { alphabet[random.nextInt(alphabet.size)] }.joinToString(""))
            .put("token", hex(32)).put("status", "pending")
            .put("expires_at", iso(now().plusMinutes(15))).put("name", name)
            .put("device_id", device?.getInt("id") ?: JSONObject.NULL).put("reconnect", device != null)
        state.invitations += invitation
        JSONObject().put("invitation", invitationView(invitation))
    }

    fun ownInvitation(call: Call): JSONObject {
        val account = call.customer()
        return call.state.openInvitations(account).firstOrNull { it.getInt("id").toString() == call.param("id") }
            ?: throw HttpError(404, "This invitation is no longer pending.")
    }

    backend.route("DELETE", "/device-invitations/{id}") { call ->
        ownInvitation(call).put("status", "cancelled")
        JSONObject().put("message", "Invitation cancelled. Its reserved slot is free again.")
    }

    backend.route("GET", "/device-invitations/{id}/provisioning") { call ->
        val invitation = ownInvitation(call)
        // Android downloads the newest published release and checks its SHA-256 (base64url).
        val release = call.state.latestRelease() ?: throw HttpError(409, "No app release is published for enrollment yet.")
        val checksum = java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(release.getString("sha256").chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val payload = JSONObject()
            .put("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME", "com.example.devicecontrol/.DeviceAdminReceiver")
            .put("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", release.getString("url"))
            .put("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM", checksum)
            .put("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", JSONObject().put("devicepilot_invitation", invitation.getString("token")))
        JSONObject().put("qr_payload", payload.toString()).put("apk_download_url", release.getString("url"))
    }

    backend.route("GET", "/billing/orders") { call ->
        val account = call.customer()
        JSONArray(call.state.orders.filter { it.getInt("account_id") == account.getInt("id") }.reversed().map { orderView(call.state, it) })
    }

    backend.route("POST", "/billing/orders") { call ->
        val account = call.customer()
        val state = call.state
        val requestId = call.required("request_id")
        // A retried purchase request (same request_id) gets the order it already made.
        state.orders.firstOrNull { it.getInt("account_id") == account.getInt("id") && it.getString("request_id") == requestId }
            ?.let { return@route JSONObject().put("order", orderView(state, it)) }
        if (!state.paymentsAvailable) throw HttpError(503, "Payments are not available right now. Try again later.")
        val order = JSONObject().put("id", "ORD-${state.id()}").put("account_id", account.getInt("id")).put("request_id", requestId)
            .put("status", "created").put("environment", "sandbox").put("currency", "USD")
        when (call.body.optString("kind")) {
            "package" -> {
                val plan = plan(call.body.optInt("plan_id")) ?: throw HttpError(422, "Choose a published package.")
                order.put("kind", "package").put("plan_id", plan.getInt("id")).put("plan_name", plan.getString("name"))
                    .put("amount_minor", plan.getInt("price_minor"))
                    .put("terms", "${plan.getString("name")}: ${plan.getInt("device_limit")} device slots for one " +
                        (if (plan.getString("billing_cycle") == "annual") "year" else "month") + ". No automatic renewal.")
            }
            "slots" -> {
                val slots = call.body.optInt("slots")
                if (slots !in 1..1000) throw HttpError(422, "Enter between 1 and 1000 slots.")
                val subscription = state.subscription(account)
                if (subscription?.optString("environment") == "trial" || !state.entitlements(account).getBoolean("active"))
                    throw HttpError(409, "Additional slots need an active paid package.")
                order.put("kind", "slots").put("slots", slots)
                    .put("amount_minor", slots * subscription!!.getInt("extra_device_price_minor"))
                    .put("terms", "$slots permanent device slots, paid once. Removing a phone does not return its slot.")
            }
            else -> throw HttpError(422, "Choose a package or additional slots.")
        }
        state.orders += order
        JSONObject().put("order", orderView(state, order))
    }

    backend.route("POST", "/billing/orders/{id}/checkout") { call ->
        val account = call.customer()
        val order = call.state.orders.firstOrNull { it.getInt("account_id") == account.getInt("id") && it.getString("id") == call.param("id") }
            ?: throw HttpError(404, "Order not found.")
        if (order.getString("status") !in listOf("created", "pending")) throw HttpError(409, "This order cannot be paid again.")
        if (!call.state.paymentsAvailable) throw HttpError(503, "Payments are not available right now. Try again later.")
        if (!order.has("tracker")) order.put("tracker", "track_" + hex(12))
        order.put("status", "pending")
        JSONObject().put("order", orderView(call.state, order))
            .put("checkout_url", "${call.state.checkoutPage}?tracker=${order.getString("tracker")}")
    }
}
