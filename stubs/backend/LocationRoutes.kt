/*
 * Stand-in for the backend's location endpoints: the target's location check-in and report, and
 * the owner's location requests and saved point. The owner's location object is built only from
 * what the target reported; the point is kept for 24 hours at most and a request lapses after
 * three minutes without a report.
 */
package com.example.devicecontrol.stubs

import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONObject

private val sharingStatuses = listOf("not_shared", "permission_denied", "location_off", "paused", "shared")

private fun now() = OffsetDateTime.now(ZoneOffset.UTC)
private fun age(time: String) = Duration.between(OffsetDateTime.parse(time), now())
private fun pending(request: JSONObject?) = request?.optString("status") in listOf("queued", "collecting")

/** The account's plan includes location and the phone's management is in force. */
private fun entitled(state: BackendState, device: JSONObject): Boolean {
    val account = state.account(device.getInt("account_id")) ?: return false
    val features = state.entitlements(account).getJSONArray("features")
    return device.optBoolean("management_enabled") && device.optString("status") != "released" &&
        (0 until features.length()).any { features.optString(it) == "device_location" }
}

/** Lapses an unanswered request, drops an old point, and clears both once access has ended. */
private fun settle(state: BackendState, device: JSONObject) {
    val request = device.optJSONObject("location_request")
    if (pending(request) && age(request!!.getString("requested_at")) >= Duration.ofMinutes(3)) {
        request.put("status", "timed_out").put("completed_at", iso())
    }
    device.optJSONObject("location_point")?.let {
        if (age(it.getString("received_at")) >= Duration.ofHours(24)) device.remove("location_point")
    }
    if (!entitled(state, device)) {
        device.remove("location_point")
        if (pending(request)) request!!.put("status", "cancelled").put("completed_at", iso())
    }
}

/** The owner's view of the phone's location, as DeviceLocationViews reads it. */
fun ownerLocation(state: BackendState, device: JSONObject): JSONObject {
    settle(state, device)
    val sharing = device.optJSONObject("location_sharing")
    val request = device.optJSONObject("location_request")
    val status = when {
        !entitled(state, device) -> "package_or_management_required"
        sharing == null -> "not_shared"
        // A sharing phone checks in every pass of its management service.
        sharing.getString("status") == "shared" && age(sharing.getString("reported_at")) >= Duration.ofMinutes(10) -> "offline_or_paused"
        else -> sharing.getString("status")
    }
    val point = device.optJSONObject("location_point")?.let {
        val captured = OffsetDateTime.parse(it.getString("captured_at"))
        JSONObject()
            .put("latitude", it.getDouble("latitude"))
            .put("longitude", it.getDouble("longitude"))
            .put("accuracy_m", it.getDouble("accuracy_m"))
            .put("precision", it.optString("precision"))
            .put("provider", it.optString("provider"))
            .put("captured_at", iso(captured))
            .put("age_seconds", maxOf(0L, Duration.between(captured, now()).seconds))
            .put("is_mock", it.optBoolean("is_mock"))
            // A later request that brought no fix leaves this as the previous report.
            .put("kind", if (request?.optString("status") in listOf("unavailable", "timed_out", "cancelled")) "last_known" else "current")
    }
    return JSONObject()
        .put("status", status)
        .put("supported", sharing != null)
        .put("can_request", status == "shared" && !pending(request))
        .put("request", request?.let {
            JSONObject().put("id", it.getString("id")).put("status", it.getString("status"))
                .put("requested_at", it.getString("requested_at")).put("completed_at", it.opt("completed_at") ?: JSONObject.NULL)
        } ?: JSONObject.NULL)
        .put("point", point ?: JSONObject.NULL)
}

internal fun registerLocationRoutes(backend: BackendStandIn) {
    // The target's check-in: its sharing state; the answer hands out the owner's pending request.
    backend.route("POST", "/agent/location") { call ->
        val device = call.agentDevice()
        val status = call.required("status")
        if (status !in sharingStatuses) throw HttpError(422, "Unknown location sharing status.")
        device.put("location_sharing", JSONObject().put("status", status).put("message", call.body.optString("message"))
            .put("reported_at", iso()))
        // Withdrawn sharing removes the saved point.
        if (status == "not_shared") device.remove("location_point")
        settle(call.state, device)
        val request = device.optJSONObject("location_request")
        if (!pending(request)) return@route JSONObject().put("request", JSONObject.NULL)
        if (status != "shared") {
            request!!.put("status", "cancelled").put("completed_at", iso())
            return@route JSONObject().put("request", JSONObject.NULL)
        }
        request!!.put("status", "collecting").put("collecting_at", iso())
        JSONObject().put("request", JSONObject().put("id", request.getString("id")))
    }

    // The target's answer to a request it was handed: a fresh fix, or that none could be had.
    backend.route("POST", "/agent/location/report") { call ->
        val device = call.agentDevice()
        settle(call.state, device)
        val request = device.optJSONObject("location_request")?.takeIf { it.getString("id") == call.required("request_id") }
            ?: throw HttpError(404, "This location request is not known.")
        // A report after the request lapsed or was cancelled is not kept.
        if (request.getString("status") != "collecting") return@route JSONObject().put("accepted", false)
        val point = call.body.optJSONObject("point")
        if (call.body.optString("status") == "succeeded" && point != null) {
            val latitude = point.getDouble("latitude")
            val longitude = point.getDouble("longitude")
            if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) throw HttpError(422, "The location is out of range.")
            device.put("location_point", JSONObject().put("latitude", latitude).put("longitude", longitude)
                .put("accuracy_m", point.getDouble("accuracy_m")).put("precision", point.optString("precision"))
                .put("provider", point.optString("provider")).put("captured_at", point.getString("captured_at"))
                .put("is_mock", point.optBoolean("is_mock")).put("received_at", iso()))
            request.put("status", "succeeded")
        } else request.put("status", "unavailable")
        request.put("completed_at", iso())
        JSONObject().put("accepted", true)
    }

    backend.route("POST", "/devices/{id}/location/requests") { call ->
        val device = call.customerDevice()
        val requestId = call.required("request_id")
        val current = device.optJSONObject("location_request")
        // A retried request, or any request while one is outstanding, is not queued again.
        if (current?.optString("request_id") == requestId) return@route ownerLocation(call.state, device)
        val view = ownerLocation(call.state, device)
        if (pending(device.optJSONObject("location_request"))) return@route view
        when (view.getString("status")) {
            "shared" -> Unit
            "package_or_management_required" -> throw HttpError(403, "Location requests need a package with Location sharing and enabled management.")
            else -> throw HttpError(409, "The target phone is not sharing its location right now.")
        }
        device.put("location_request", JSONObject().put("id", "loc_${call.state.id()}").put("request_id", requestId)
            .put("status", "queued").put("requested_at", iso()))
        ownerLocation(call.state, device)
    }

    // Clears the saved point and any pending request; sharing on the target is unchanged.
    backend.route("DELETE", "/devices/{id}/location") { call ->
        val device = call.customerDevice()
        device.remove("location_point")
        device.remove("location_request")
        ownerLocation(call.state, device)
    }
}
