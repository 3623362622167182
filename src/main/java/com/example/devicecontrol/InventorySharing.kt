package com.example.devicecontrol

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The target user's choice to share device information with the account owner, and its upload.
 * Turning sharing off leaves a pending removal that every later sync sends until the server
 * confirms it.
 */
class InventorySharing(private val context: Context) {
    private val store = MobileSession(context, "device_inventory_sharing")

    fun configuration(): JSONObject =
        store.token()?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject()
                .put("enabled", false)
                .put("identifiers", false)
                .put("manual_imeis", JSONArray())
                .put("pending_revoke", false)

    fun configure(enabled: Boolean, identifiers: Boolean = false, manualImeis: List<String> = emptyList()) {
        check(paired() != null) { "This phone is not paired." }
        val state = configuration()
        state.put("enabled", enabled)
            .put("identifiers", enabled && identifiers)
            .put("manual_imeis", JSONArray(if (enabled) manualImeis else emptyList()))
            // An upload replaces the server copy, so enabling again supersedes a pending removal.
            .put("pending_revoke", !enabled)
        // A changed choice is sent on the next sync, whatever its age.
        state.remove("synced_at")
        if (!enabled) {
            state.remove("last_info")
            state.remove("reported_at")
        }
        store.save(state.toString())
    }

    /** Sends the pending removal, else the current information when sharing is on. */
    fun sync(force: Boolean) = synchronized(lock) {
        val session = paired() ?: return@synchronized
        val credential = session.getString("installation_id") + "." + session.getString("secret")
        val state = configuration()
        val revoke = state.optBoolean("pending_revoke")
        if (!revoke && !state.optBoolean("enabled")) return@synchronized
        val now = System.currentTimeMillis()
        if (!revoke && !force && now - state.optLong("synced_at") in 0 until INTERVAL_MILLIS) return@synchronized
        val info = if (revoke) null else DeviceInventoryCollector.collect(
            context,
            state.optBoolean("identifiers"),
            state.optJSONArray("manual_imeis")?.let { list -> List(list.length()) { list.optString(it) } }.orEmpty(),
        )
        val response = try {
            if (revoke) MobileApi().request("/agent/inventory", "DELETE", token = credential)
            else MobileApi().request("/agent/inventory", "POST", JSONObject().put("info", info), credential)
        } catch (failure: Exception) {
            store.save(configuration().put("last_error", failure.message ?: "The information update failed.").toString())
            throw failure
        }
        // Read again: the user may have changed the choice while the request ran.
        val latest = configuration()
        latest.remove("last_error")
        if (revoke && latest.optBoolean("pending_revoke") && !latest.optBoolean("enabled")) {
            latest.put("pending_revoke", false)
        } else if (!revoke && latest.optBoolean("enabled")) {
            latest.put("last_info", info)
                .put("reported_at", response.optString("reported_at"))
                .put("synced_at", now)
        }
        store.save(latest.toString())
    }

    private fun paired(): JSONObject? = AgentSession(context).read()?.takeIf { it.optBoolean("paired") }

    companion object {
        private const val INTERVAL_MILLIS = 15 * 60_000L
        private val lock = Any()

        /** 15 digits whose last one is the Luhn check digit of the first 14. */
        fun validImei(value: String): Boolean {
            if (value.length != 15 || !value.all { it in '0'..'9' }) return false
            val sum = value.reversed().mapIndexed { index, char ->
                val digit = char - '0'
                if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
            }.sum()
            return sum % 10 == 0
        }
    }
}
