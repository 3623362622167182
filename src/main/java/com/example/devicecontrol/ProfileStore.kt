/*
 * Keeps the device profile and a short activity history in the private "device_profile"
 * SharedPreferences. A profile exists only after a name has been saved. Its reference is generated
 * once and kept on later saves. History is stored as a single JSON array string, newest first,
 * capped at 12 entries.
 */
package com.example.devicecontrol

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class ProfileStore(context: Context) {
    private val preferences = context.getSharedPreferences("device_profile", Context.MODE_PRIVATE)

    fun read(): DeviceProfile? {
        val name = preferences.getString("name", null) ?: return null
        return DeviceProfile(
            name = name,
            organization = preferences.getString("organization", "").orEmpty(),
            reference = preferences.getString("reference", "").orEmpty(),
        )
    }

    fun save(name: String, organization: String): Boolean {
        val current = read()
        // An existing reference is reused, so renaming keeps it. The first save builds "DC-" plus
        // the first 8 UUID characters in upper case, for example DC-3F2A9C1B.
        val reference = current?.reference
            ?: "DC-${UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT)}"

        return preferences.edit()
            .putString("name", name.trim())
            .putString("organization", organization.trim())
            .putString("reference", reference)
            .commit()
    }

    fun record(title: String) {
        val array = JSONArray()
        (listOf(ActivityEntry(title, System.currentTimeMillis())) + history()).take(12).forEach {
            array.put(
                JSONObject()
                    .put("title", it.title)
                    .put("time", it.time),
            )
        }
        preferences.edit().putString("history", array.toString()).apply()
    }

    /**
     * Malformed stored JSON yields an empty list, and the next record call then overwrites it with
     * only the new entry.
     */
    fun history(): List<ActivityEntry> = runCatching {
        val array = JSONArray(preferences.getString("history", "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ActivityEntry(item.getString("title"), item.getLong("time"))
        }
    }.getOrDefault(emptyList())
}
