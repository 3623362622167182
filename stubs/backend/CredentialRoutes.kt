/*
 * Stand-in for the backend's Android credential proposal endpoints. The owner's proposal is a
 * "native_credential" command in the device's command queue (AgentRoutes.kt): it is checked here
 * before it is queued, handed to the target by /agent/sync with its expires_at and the
 * server_time, cancelled by the owner, and approved by the target just before it applies the
 * credential. The server only ever sees the ciphertext made with the target's public key.
 */
package com.example.devicecontrol.stubs

import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/** The target must approve a proposal within five minutes of the owner sending it. */
private const val PROPOSAL_MINUTES = 5L

/** Proposals need a paid package in force; trial accounts get the managed message lock instead. */
fun BackendState.nativeCredentialAvailable(account: JSONObject): Boolean {
    val subscription = subscription(account) ?: return false
    return subscription.optString("status") == "active" && subscription.optString("environment") != "trial"
}

/**
 * Checks an owner's native_credential command against the account and the target's reported
 * state before it is queued, and gives it the approval deadline.
 */
fun BackendState.checkCredentialProposal(account: JSONObject, device: JSONObject, command: JSONObject) {
    if (!nativeCredentialAvailable(account)) throw HttpError(403, "Android credential proposals need a paid package.")
    val state = device.optJSONObject("state") ?: JSONObject()
    val payload = command.optJSONObject("payload") ?: JSONObject()
    if (!state.optBoolean("native_credential_approved") ||
        payload.optString("key_id") != state.optString("native_credential_key_id")
    ) throw HttpError(409, "The target's Android credential approval changed. Refresh and try again.")
    if (payload.optString("kind") !in listOf("pin", "password") || payload.optString("ciphertext").isBlank()) {
        throw HttpError(422, "The encrypted credential proposal is incomplete.")
    }
    val message = payload.optString("message").trim()
    if (message.isEmpty() || message.length > 500) throw HttpError(422, "The public message must be 1 to 500 characters.")
    command.put("expires_at", iso(OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(PROPOSAL_MINUTES)))
}

/** The proposal as /agent/sync hands it to the target: with the server's clock for its lifetime. */
fun credentialDelivery(command: JSONObject): JSONObject = JSONObject(command.toString()).put("server_time", iso())

private fun proposal(device: JSONObject, id: String): JSONObject {
    val commands = device.optJSONArray("commands") ?: JSONArray()
    return (0 until commands.length()).map { commands.getJSONObject(it) }
        .firstOrNull { it.optString("id") == id && it.optString("type") == "native_credential" }
        ?: throw HttpError(404, "Credential proposal not found.")
}

private fun expired(command: JSONObject) =
    !OffsetDateTime.parse(command.getString("expires_at")).isAfter(OffsetDateTime.now(ZoneOffset.UTC))

internal fun registerCredentialRoutes(backend: BackendStandIn) {
    // The owner withdraws a proposal the target has not finished with.
    backend.route("DELETE", "/devices/{id}/credential-requests/{request}") { call ->
        val command = proposal(call.customerDevice(), call.param("request"))
        if (command.optString("status") !in listOf("queued", "delivered")) {
            throw HttpError(409, "This proposal already finished: ${command.optString("status")}.")
        }
        command.put("status", "cancelled").put("updated_at", iso())
            .put("result", JSONObject().put("status", "cancelled").put("message", "The account owner cancelled this proposal."))
        JSONObject().put("message", "Proposal cancelled.").put("command", command)
    }

    // The target asks, just before applying, whether the proposal still stands.
    backend.route("POST", "/agent/credential-requests/{request}/approve") { call ->
        val command = proposal(call.agentDevice(), call.param("request"))
        when {
            command.optString("status") == "cancelled" -> throw HttpError(409, "The account owner cancelled this proposal.")
            command.optString("status") != "delivered" -> throw HttpError(409, "This proposal is no longer awaiting approval.")
            expired(command) -> throw HttpError(410, "This proposal expired.")
            command.getJSONObject("payload").optString("key_id") != call.required("key_id") ->
                throw HttpError(409, "The proposal was made for another credential key.")
        }
        command.put("approved_at", iso())
        JSONObject().put("approved", true).put("server_time", iso()).put("expires_at", command.getString("expires_at"))
    }
}
