/*
 * Stores a pairing record as JSON text and, on clear, wipes it along with related stored state.
 * prepare refuses a record that is already paired, and otherwise saves one carrying the given
 * credential with paired set to false.
 */
package com.example.devicecontrol

import android.content.Context
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

class AgentSession(private val context: Context) {
    private val store = MobileSession(context, "agent_session")
    private val inventoryStore = MobileSession(context, "device_inventory_sharing")

    /**
     * Null when nothing is stored or the text is not valid JSON.
     */
    fun read(): JSONObject? = store.token()?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun save(value: JSONObject) = store.save(value.toString())

    fun clear() {
        NativeCredentials(context).withdraw()
        LocationSharing(context).clear()
        store.clear()
        inventoryStore.clear()
        MobileSession(context, "managed_lock_recovery", false).clear()
        TrialExpiry(context).clear()
    }

    fun prepare(credential: String): JSONObject {
        val existing = read()
        if (existing?.optBoolean("paired") == true) error("This phone is already paired.")
        // An existing record keeps its id and secret; only a new one gets 32 random bytes written
        // as 64 hex digits.
        val value = existing ?: JSONObject()
            .put("installation_id", UUID.randomUUID().toString())
            .put(
                "secret",
                ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 255) }
            )
        return value.put("credential", credential).put("paired", false).also { save(it) }
    }
}
