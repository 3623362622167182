/*
 * Derives a stable device key as the hex SHA-256 of a fixed prefix plus ANDROID_ID, and adds it to
 * outgoing JSON payloads as device_key.
 */
package com.example.devicecontrol

import android.content.Context
import android.provider.Settings
import org.json.JSONObject
import java.security.MessageDigest

object RememberedPhone {
    fun key(context: Context): String? = runCatching {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.takeUnless { it.isBlank() || it == "9774d56d682e549c" } ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("DevicePilot registration v1:$androidId".toByteArray())
        // Each byte is masked to 0..255 and printed as two hex digits, giving 64 characters.
        digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }.getOrNull()

    fun attach(context: Context, payload: JSONObject): JSONObject {
        // Without a key the payload is returned unchanged.
        key(context)?.let { payload.put("device_key", it) }
        return payload
    }
}
