/*
 * Turns a device inventory JSON object into a column of labelled text views appended to a
 * caller-supplied vertical LinearLayout. addTo adds a heading and then takes one of two paths. It
 * either shows a single "not shared" notice and returns, or shows the last-update time, four
 * panels (identity, hardware, software, health) and a closing note. Each panel is attached to
 * parent first and filled afterwards by local row helpers. Missing, null or blank fields render as
 * "Not available" instead of failing.
 */
package com.example.devicecontrol

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

object DeviceInformationViews {
    /**
     * Views are only appended, never cleared, so calling this twice on the same parent shows the
     * whole section twice.
     */
    fun addTo(context: Context, parent: LinearLayout, inventory: JSONObject?) {
        val design = Design(context)
        parent.addView(design.label("Device information", 22, bold = true))
        // An empty View one pixel wide with a fixed height acts as a vertical spacer; the same
        // pattern recurs below.
        parent.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 12)))
        val data = inventory?.optJSONObject("info")
        // Any one of these shows the notice: no inventory, a missing or false "sharing_enabled"
        // (optBoolean defaults to false), or no "info" object.
        if (inventory == null || !inventory.optBoolean("sharing_enabled") || data == null) {
            parent.addView(design.label("Not shared yet. On the target phone, open Device information & privacy and choose what to share. Both apps and the server need the latest update.", 13, Palette.muted))
            parent.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 20)))
            return
        }
        // optString gives "" for a missing key and can give the text "null" for a JSON null, so
        // both are filtered out and the update line is skipped.
        val updated = inventory.optString("reported_at").takeUnless { it.isBlank() || it == "null" }
        if (updated != null) {
            parent.addView(design.label("Last information update · ${localTime(updated)}", 12, Palette.muted))
            parent.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 14)))
        }
        // gap adds spacing to parent between panels, not inside a panel.
        fun gap(height: Int) = parent.addView(View(context), LinearLayout.LayoutParams(1, dp(context, height)))
        // Treats an absent key, JSON null and a blank string alike; numbers come back as text,
        // e.g. sdk_int 34 becomes "34".
        fun JSONObject.value(key: String): String =
            if (!isNull(key) && optString(key).isNotBlank()) optString(key) else "Not available"
        val content = design.panel(18)
        content.addView(design.section("lock", "IMEI & device identity"))
        content.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 18)))
        // The panel is attached before it is filled; the later addView calls still show because
        // they target the same view instance.
        parent.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        gap(14)
        val imeis = data.optJSONArray("imeis")
        for (slot in 1..2) {
            // Looks for the first array entry whose "slot" equals 1 or 2; later duplicates and
            // other slot numbers are ignored, and getJSONObject throws if an element is not an
            // object.
            val value = imeis?.let { list -> (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optInt("slot") == slot } }
            content.addView(design.label("IMEI · slot $slot", 12, Palette.muted))
            // Without an entry, shows "Not shared" when identifiers were withheld and "Not
            // reported by this phone" otherwise; the label is selectable so the value can be
            // copied.
            content.addView(design.label(value?.optString("value") ?: if (data.optString("identifiers_status") == "not_shared") "Not shared" else "Not reported by this phone", 15, bold = true).apply { setTextIsSelectable(true); setPadding(0, dp(context, 4), 0, dp(context, 14)) })
            // Any source other than "manual" is labelled as reported by Android.
            if (value != null) content.addView(design.label(if (value.optString("source") == "manual") "Entered on target · not independently verified" else "Reported by Android on target", 12, Palette.muted).apply { setPadding(0, 0, 0, dp(context, 12)) })
        }
        content.addView(design.label("Serial number", 12, Palette.muted))
        // A "not_shared" status hides the serial even if one is present in the data.
        content.addView(design.label(if (data.optString("identifiers_status") == "not_shared") "Not shared" else data.value("serial"), 15, bold = true).apply { setTextIsSelectable(true); setPadding(0, dp(context, 4), 0, dp(context, 14)) })
        // A missing or unrecognised status, including "available", falls through to the
        // permission-granted message.
        content.addView(design.label(
            when (data.optString("identifiers_status")) {
                "not_shared" -> "The target user has not enabled hardware identifier sharing."
                "permission_denied" -> "The target has not granted Android phone permission for hardware identifiers."
                "entered_on_target" -> "Manually entered identifiers are reported values, not proof of device identity."
                "not_available" -> "Android did not provide an IMEI or serial number. Wi-Fi-only devices may have no IMEI."
                "requires_enrollment" -> "Automatic IMEI and serial access requires Android Device Owner enrollment. A manually entered IMEI is optional on the target."
                else -> "Hardware identifiers were shared with the target user's permission."
            }, 13, Palette.muted))
        gap(12)
        content.addView(design.label("Network IMEI block/unblock: carrier service required. DevicePilot cannot turn an IMEI on or off, and no carrier block-list status has been checked.", 13, Palette.muted).apply { setPadding(0, dp(context, 12), 0, 0) })

        val hardware = design.panel(18)
        hardware.addView(design.section("device", "Device & hardware"))
        hardware.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 18)))
        parent.addView(hardware, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        gap(14)
        // detailRow, softwareRow and healthRow are identical except for the panel they fill.
        fun detailRow(key: String, value: String) {
            hardware.addView(design.label(key, 12, Palette.muted))
            hardware.addView(design.label(value, 15, bold = true).apply { setTextIsSelectable(true); setPadding(0, dp(context, 4), 0, dp(context, 14)) })
        }
        // Each half is resolved separately, so one missing field gives e.g. "Not available /
        // google".
        detailRow("Manufacturer / brand", "${data.value("manufacturer")} / ${data.value("brand")}")
        detailRow("Model", data.value("model"))
        detailRow("Device / product", "${data.value("device_code")} / ${data.value("product")}")
        detailRow("Hardware", data.value("hardware"))
        detailRow("CPU support", data.value("cpu_abis"))

        val software = design.panel(18)
        software.addView(design.section("apps", "Android & software"))
        software.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 18)))
        parent.addView(software, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        gap(14)
        fun softwareRow(key: String, value: String) {
            software.addView(design.label(key, 12, Palette.muted))
            software.addView(design.label(value, 15, bold = true).apply { setTextIsSelectable(true); setPadding(0, dp(context, 4), 0, dp(context, 14)) })
        }
        softwareRow("Android / API level", "${data.value("android_version")} / ${data.value("sdk_int")}")
        softwareRow("Security patch", data.value("security_patch"))
        softwareRow("DevicePilot version", data.value("app_version"))
        // For example 1080, 2400 and 420 give "1080 × 2400 px · 420 dpi".
        softwareRow("Display", "${data.value("display_width")} × ${data.value("display_height")} px · ${data.value("density_dpi")} dpi")

        val health = design.panel(18)
        health.addView(design.section("battery", "Health & connectivity"))
        health.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 18)))
        parent.addView(health, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        gap(14)
        fun healthRow(key: String, value: String) {
            health.addView(design.label(key, 12, Palette.muted))
            health.addView(design.label(value, 15, bold = true).apply { setTextIsSelectable(true); setPadding(0, dp(context, 4), 0, dp(context, 14)) })
        }
        // isNull is also true for an absent key; the byte count is divided by 10^9, so
        // 128,000,000,000 shows as "128.0 GB" with a locale-specific decimal sign.
        fun bytes(key: String): String = if (data.isNull(key)) "Not available" else "%.1f GB".format(Locale.getDefault(), data.optDouble(key) / 1_000_000_000)
        // The charging suffix is left out when "charging" is null or absent, so 80 with true gives
        // "80% · charging" and 80 with null gives "80%".
        healthRow("Battery", "${if (data.isNull("battery_percent")) "Not available" else "${data.optInt("battery_percent")}%"}${if (data.isNull("charging")) "" else if (data.optBoolean("charging")) " · charging" else " · on battery"}")
        healthRow("Internal storage", "${bytes("storage_free_bytes")} free / ${bytes("storage_total_bytes")} total")
        healthRow("RAM", "${bytes("ram_available_bytes")} available / ${bytes("ram_total_bytes")} total")
        // Only the first letter is capitalised: "wifi" becomes "Wifi", and "Not available" is
        // unchanged.
        healthRow("Connection", data.value("network_type").replaceFirstChar { it.uppercase() })
        // -1 marks a missing or non-numeric value, because reported uptimes are never negative.
        val uptimeSeconds = data.optLong("uptime_seconds", -1)
        // Hours are not folded into days: 93,780 seconds shows as "26h 3m".
        healthRow("Time since restart", if (uptimeSeconds < 0) "Not available" else "${uptimeSeconds / 3600}h ${(uptimeSeconds % 3600) / 60}m")
        parent.addView(design.label("These are snapshots reported by the target phone, not a live feed or hardware attestation. The target user can stop sharing and remove the saved information.", 12, Palette.muted))
        parent.addView(View(context), LinearLayout.LayoutParams(1, dp(context, 24)))
    }

    /**
     * Expects an ISO-8601 timestamp with an offset and shows it in the phone's zone; if parsing
     * fails, the first 25 characters of the raw text are shown instead.
     */
    private fun localTime(value: String): String = runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM, HH:mm"))
    }.getOrDefault(value.take(25))
}
