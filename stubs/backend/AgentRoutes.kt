/*
 * Stand-in for the backend's agent endpoints (pairing a target phone, enabling management, the
 * command sync and release receipts) and for the owner's device workspace endpoints, which are
 * built from what the agent reported: its state, command results, the account's features and
 * trial, and the shared inventory. Every answer is computed from BackendState and what the app sent.
 */
package com.example.devicecontrol.stubs

import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

private val commandTypes = listOf(
    "camera", "calls", "reset", "message", "app_visibility", "app_uninstall", "lock", "managed_lock",
    "location_setting", "native_credential", "restore", "release",
)

/** The app asks its user to confirm these in a dialog and sends confirmed = true. */
private val confirmedTypes = listOf("lock", "managed_lock", "location_setting", "native_credential", "release")

private fun now() = OffsetDateTime.now(ZoneOffset.UTC)

/** The plan feature a command needs when it adds a restriction; null when it lifts or restores. */
private fun restriction(type: String, payload: JSONObject): String? = when (type) {
    "camera" -> "camera_control".takeIf { payload.optBoolean("blocked") }
    "calls" -> "outgoing_calls".takeIf { payload.optBoolean("blocked") }
    "reset" -> "factory_reset_restriction".takeIf { payload.optBoolean("blocked") }
    "message" -> "lock_screen_message".takeIf { payload.optString("value").isNotBlank() }
    "app_visibility" -> "app_visibility".takeIf { payload.optBoolean("hidden") }
    "app_uninstall" -> "app_uninstall_control".takeIf { payload.optBoolean("blocked") }
    "lock" -> "screen_lock"
    "managed_lock" -> "screen_lock".takeIf { payload.optBoolean("locked") }
    "location_setting" -> "device_location"
    else -> null
}

private fun commands(device: JSONObject): List<JSONObject> =
    device.optJSONArray("commands")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } } ?: emptyList()

private fun waiting(command: JSONObject) = command.optString("status") in listOf("queued", "delivered")

/** Keeps the derived fields on the record, so every view of the device (also /account) reads them. */
private fun describe(device: JSONObject): JSONObject {
    val released = device.optString("status") == "released"
    return device
        .put("management_status", when {
            released -> "released"
            device.optBoolean("management_enabled") -> "enabled"
            else -> "setup_required"
        })
        .put("remote_commands_available", !released && device.optBoolean("management_enabled") &&
            device.optJSONObject("state")?.optBoolean("is_owner") == true)
}

private fun deviceView(device: JSONObject) = JSONObject()
    .put("id", device.getInt("id"))
    .put("name", device.optString("name"))
    .put("model", device.optString("model"))
    .put("status", device.optString("status"))
    .put("management_status", device.optString("management_status"))
    .put("remote_commands_available", device.optBoolean("remote_commands_available"))
    .put("last_seen_at", device.opt("last_seen_at") ?: JSONObject.NULL)

private fun commandView(command: JSONObject) = JSONObject()
    .put("id", command.getString("id"))
    .put("type", command.getString("type"))
    .put("status", command.getString("status"))
    .put("created_at", command.getString("created_at"))
    .put("expires_at", command.opt("expires_at") ?: JSONObject.NULL)
    .put("result", command.opt("result") ?: JSONObject.NULL)

/** The trial lease as TrialExpiry.accept reads it: "none" once the account has no trial in force. */
private fun trialPolicy(state: BackendState, account: JSONObject): JSONObject {
    val trial = state.trial(account)?.takeIf { it.optString("status") in listOf("active", "expired") }
        ?: return JSONObject().put("status", "none").put("restore_on_expiry", false)
    return JSONObject().put("status", trial.getString("status")).put("restore_on_expiry", true)
        .put("trial_id", trial.getString("id")).put("expires_at", trial.getString("ends_at")).put("server_time", iso())
}

/**
 * The owner's device workspace (/devices/{id}/management). Other route files' parts of the answer
 * (location, inventory, credential proposals) are added here.
 */
fun managementAnswer(state: BackendState, account: JSONObject, device: JSONObject): JSONObject = JSONObject()
    .put("device", deviceView(device))
    .put("state", device.optJSONObject("state") ?: JSONObject.NULL)
    // Newest first, as the Activity tab lists them.
    .put("commands", JSONArray(commands(device).reversed().map(::commandView)))
    .put("features", state.entitlements(account).getJSONArray("features"))
    .put("trial", state.trial(account) ?: JSONObject.NULL)
    .put("native_credential_available", state.nativeCredentialAvailable(account))
    .put("inventory", device.optJSONObject("inventory") ?: JSONObject.NULL)
    .put("location", ownerLocation(state, device))

internal fun registerAgentRoutes(backend: BackendStandIn) {
    // The phone redeems a setup invitation (its 10-character code or 64-hex link token).
    backend.route("POST", "/agent/pair") { call ->
        val state = call.state
        val credential = call.required("credential")
        if (!credential.matches(Regex("[A-Z0-9]{10}|[a-f0-9]{64}"))) throw HttpError(422, "Enter the 10-character pairing code.")
        val installationId = call.required("installation_id")
        val secret = call.required("secret")
        val invitation = state.invitations.firstOrNull {
            it.optString("status") == "pending" && (it.optString("code") == credential || it.optString("token") == credential)
        } ?: throw HttpError(404, "This pairing code is not valid. Ask the account owner for a new one.")
        if (!OffsetDateTime.parse(invitation.getString("expires_at")).isAfter(now())) {
            throw HttpError(410, "This pairing code has expired. Ask the account owner for a new one.")
        }
        val account = state.account(invitation.getInt("account_id")) ?: throw HttpError(404, "This account no longer exists.")
        val key = call.body.optString("device_key")
        val device = if (invitation.optBoolean("reconnect")) {
            // A reconnect brings back the remembered phone in its own slot; only that phone may use it.
            state.devices.first { it.getInt("id") == invitation.getInt("device_id") }.also {
                if (it.optString("device_key") != key) throw HttpError(409, "This reconnect invitation is for another phone.")
            }
        } else {
            JSONObject().put("id", state.id()).put("account_id", account.getInt("id")).put("name", invitation.getString("name"))
                .put("commands", JSONArray()).put("created_at", iso()).also { state.devices += it }
        }
        device.put("removed", false).put("status", "active").put("management_enabled", false).put("state", JSONObject.NULL)
            .put("device_key", key.ifBlank { null } ?: JSONObject.NULL)
            .put("installation_id", installationId).put("agent_credential", "$installationId.$secret")
            .put("model", listOf(call.body.optString("manufacturer"), call.body.optString("model")).filter { it.isNotBlank() }.joinToString(" "))
            .put("paired_at", iso()).put("last_seen_at", iso())
        invitation.put("status", "used").put("used_at", iso()).put("device_id", device.getInt("id"))
        describe(device)
        JSONObject().put("customer_name", account.getString("name")).put("device", deviceView(device))
    }

    backend.route("POST", "/agent/management/activate") { call ->
        val device = call.agentDevice()
        val reported = call.body.optJSONObject("state") ?: throw HttpError(422, "The state field is required.")
        if (!call.body.optBoolean("consent_accepted")) throw HttpError(422, "The phone user's consent is required.")
        if (!call.body.optBoolean("device_owner_reported") || !reported.optBoolean("is_owner")) {
            throw HttpError(409, "Remote management needs Android Device Owner enrollment.")
        }
        if (device.optString("status") != "active") throw HttpError(409, "This registration was released. Connect the phone again.")
        device.put("management_enabled", true).put("state", reported).put("management_enabled_at", iso()).put("last_seen_at", iso())
        describe(device)
        JSONObject().put("device", deviceView(device)).put("trial_policy", trialPolicy(call.state, call.state.account(device.getInt("account_id"))!!))
    }

    // One pass of the phone's command loop: it reports its state and the previous command's
    // result, and receives the next command.
    backend.route("POST", "/agent/sync") { call ->
        val device = call.agentDevice()
        val answer = JSONObject().put("server_time", iso())
        call.body.optJSONObject("state")?.let { device.put("state", it) }
        device.put("last_seen_at", iso())
        call.body.optJSONObject("result")?.let { result ->
            val command = commands(device).firstOrNull { it.getString("id") == result.optString("id") } ?: return@let
            if (waiting(command)) {
                val status = if (result.optString("status") == "succeeded") "succeeded" else "failed"
                command.put("status", status).put("updated_at", iso())
                    .put("result", JSONObject().put("status", status).put("message", result.optString("message").take(500)))
                if (command.getString("type") == "release") {
                    // A failed release leaves the phone managed, so the owner may act on it again.
                    if (status == "succeeded") device.put("status", "released").put("management_enabled", false).put("released_at", iso())
                    else device.put("status", "active")
                }
            }
            answer.put("acknowledged", command.getString("id"))
        }
        describe(device)
        // A released or disconnected registration tells the phone to end its session.
        if (device.optString("status") in listOf("released", "removed")) return@route answer.put("released", true)
        answer.put("trial_policy", trialPolicy(call.state, call.state.account(device.getInt("account_id"))!!))
        // The oldest unfinished command; a delivered one is handed out again until its result arrives.
        commands(device).firstOrNull(::waiting)?.let { command ->
            command.put("status", "delivered").put("delivered_at", iso())
            val delivery = JSONObject().put("id", command.getString("id")).put("type", command.getString("type"))
                .put("request_id", command.getString("request_id")).put("payload", command.getJSONObject("payload")).put("created_at", command.getString("created_at"))
                .put("expires_at", command.opt("expires_at") ?: JSONObject.NULL)
            answer.put("command", if (command.getString("type") == "native_credential") credentialDelivery(delivery) else delivery)
        }
        answer
    }

    // The phone released itself and reports it; commands it never ran end here.
    backend.route("POST", "/agent/local-release") { call ->
        val device = call.agentDevice()
        call.body.optJSONObject("state")?.let { device.put("state", it) }
        commands(device).filter(::waiting).forEach {
            it.put("status", "cancelled").put("updated_at", iso())
                .put("result", JSONObject().put("status", "cancelled").put("message", "The phone was released locally before this action ran."))
        }
        if (device.optString("status") != "removed") device.put("status", "released")
        device.put("management_enabled", false).put("released_at", iso()).put("last_seen_at", iso())
        describe(device)
        JSONObject().put("released", true)
    }

    backend.route("GET", "/devices/{id}/management") { call ->
        managementAnswer(call.state, call.customer(), call.customerDevice())
    }

    backend.route("POST", "/devices/{id}/commands") { call ->
        val account = call.customer()
        val device = call.customerDevice()
        val requestId = call.required("request_id")
        // A retried request (same request_id) gets the command it already queued.
        commands(device).firstOrNull { it.optString("request_id") == requestId }
            ?.let { return@route JSONObject().put("command", commandView(it)) }
        val type = call.required("type")
        val payload = call.body.optJSONObject("payload") ?: JSONObject()
        if (type !in commandTypes) throw HttpError(422, "Unsupported command.")
        when (device.optString("status")) {
            "released" -> throw HttpError(409, "Management was released. This registration no longer receives commands.")
            "release_pending" -> throw HttpError(409, "Release is pending. Keep the target phone online.")
        }
        if (!device.optBoolean("remote_commands_available")) throw HttpError(409, "Remote management is not enabled on this phone.")
        if (type in confirmedTypes && !call.body.optBoolean("confirmed")) throw HttpError(422, "Confirm this action first.")
        val command = JSONObject().put("id", "cmd_${call.state.id()}").put("request_id", requestId).put("type", type)
            .put("payload", payload).put("status", "queued").put("created_at", iso()).put("expires_at", JSONObject.NULL)
        restriction(type, payload)?.let { feature ->
            val features = call.state.entitlements(account).getJSONArray("features")
            if ((0 until features.length()).none { features.optString(it) == feature }) {
                throw HttpError(403, "Your plan does not include this control.")
            }
            // During the trial the target must hold the current lease, so it can restore by itself.
            val trial = call.state.trial(account)
            val reported = device.optJSONObject("state") ?: JSONObject()
            if (trial?.optString("status") == "active" && (
                    reported.optBoolean("trial_recovery_completed") ||
                        reported.optString("trial_lease_id") != trial.optString("id") ||
                        reported.optString("trial_lease_expires_at") != trial.optString("ends_at"))
            ) throw HttpError(409, "Sync the target phone so it saves its trial recovery deadline first.")
            command.put("expires_at", iso(now().plusMinutes(10)))
        }
        if (type == "native_credential") call.state.checkCredentialProposal(account, device, command)
        if (type == "release") device.put("status", "release_pending")
        device.getJSONArray("commands").put(command)
        describe(device)
        JSONObject().put("command", commandView(command))
    }

    // The owner ends a pairing that never enabled management (or was released); the phone stays
    // in the registration history and keeps its permanent slot, so it can be reconnected. Its
    // credential still works so that the phone can report a local release and end its session.
    backend.route("DELETE", "/devices/{id}/registration") { call ->
        val device = call.customerDevice()
        if (device.optBoolean("management_enabled") && device.optString("status") != "released") {
            throw HttpError(409, "Release management before removing this phone.")
        }
        commands(device).filter(::waiting).forEach {
            it.put("status", "cancelled").put("updated_at", iso())
                .put("result", JSONObject().put("status", "cancelled").put("message", "The pairing was disconnected."))
        }
        device.put("removed", true).put("status", "removed").put("removed_at", iso())
        JSONObject().put("message", "Pairing disconnected. The phone's permanent slot stays used.")
    }
}
