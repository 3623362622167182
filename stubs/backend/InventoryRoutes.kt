/*
 * Stand-in for the backend's agent inventory endpoints: the target phone uploads the device
 * information its user chose to share, or asks for the saved copy to be removed. The report is
 * kept on the device record as "inventory", which the owner's /devices/{id}/management answer shows.
 */
package com.example.devicecontrol.stubs

import org.json.JSONObject

internal fun registerInventoryRoutes(backend: BackendStandIn) {
    backend.route("POST", "/agent/inventory") { call ->
        val device = call.agentDevice()
        val info = call.body.optJSONObject("info") ?: throw HttpError(422, "The info field is required.")
        val reportedAt = iso()
        device.put("inventory", JSONObject().put("sharing_enabled", true).put("reported_at", reportedAt).put("info", info))
        JSONObject().put("reported_at", reportedAt)
    }

    backend.route("DELETE", "/agent/inventory") { call ->
        val device = call.agentDevice()
        val removed = device.remove("inventory") != null
        JSONObject().put("removed", removed)
    }
}
