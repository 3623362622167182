/*
 * Describes an app update and writes it to JSON under the same keys that parse reads. parse checks
 * each field and throws IllegalArgumentException on a bad value, or JSONException when a required
 * key is missing.
 */
package com.example.devicecontrol

import org.json.JSONObject
import java.net.URI

data class AppRelease(
    val code: Long,
    val name: String,
    val url: String,
    val sha256: String,
    val notes: String,
    val bytes: Long = 0,
    val minSdk: Int = 26
) {
    fun json() = JSONObject().put("version_code", code).put("version_name", name).put("url", url)
        .put("sha256", sha256).put("notes", notes).put("size_bytes", bytes).put("min_sdk", minSdk)

    companion object {
        fun parse(json: JSONObject): AppRelease {
            val link = URI(json.getString("url"))
            // Only https links that have a host and no user info or fragment pass.
            require(link.scheme == "https" && !link.host.isNullOrBlank() && link.userInfo == null && link.fragment == null) {
                "The update download address is invalid."
            }
            val checksum = json.getString("sha256").lowercase()
            // Lowercased first, so uppercase hex is accepted; the result must be exactly 64 hex
            // digits.
            require(checksum.matches(Regex("[a-f0-9]{64}"))) { "The update checksum is invalid." }
            val code = json.getLong("version_code")
            val name = json.getString("version_name")
            require(code > 0 && name.isNotBlank() && name.length <= 80) { "The update version is invalid." }
            val size = json.optLong("size_bytes", 0)
            val minimumSdk = json.optInt("min_sdk", 26)
            // A missing size and minimum SDK default to 0 and 26, and both defaults pass these
            // inclusive ranges.
            require(size in 0..262144000L && minimumSdk in 26..100) { "The update requirements are invalid." }
            return AppRelease(code, name, link.toString(), checksum, json.optString("notes").take(4000), size, minimumSdk)
        }
    }
}
