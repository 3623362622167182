/*
 * Builds a location screen for a remote phone inside the caller's LinearLayout from one JSON
 * object, choosing text from its "status", "request" and "point" fields. A controls panel holds
 * the status message, a request button and a refresh button. When a saved point exists, a card
 * with coordinates, accuracy, capture time, source and map and clear actions is placed above the
 * controls. Otherwise the controls come first, followed by a no-location note. The callbacks run
 * only from button taps or the clear confirmation, busy disables every button, and a retention
 * note always ends the layout.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject

object DeviceLocationViews {
    /**
     * Appends views to content without clearing it first, so calling it again on the same layout
     * adds a second copy.
     */
    fun addTo(
        activity: Activity,
        content: LinearLayout,
        value: JSONObject?,
        busy: Boolean,
        retrying: Boolean,
        request: () -> Unit,
        refresh: () -> Unit,
        forget: () -> Unit
    ) {
        val design = Design(activity)
        // orEmpty turns missing fields into "", so a null value or an absent request leaves
        // pending false.
        val status = value?.optString("status").orEmpty()
        val requestStatus = value?.optJSONObject("request")?.optString("status").orEmpty()
        // Only "queued" and "collecting" count as in flight. While pending, the request button is
        // disabled and the point card title says an update was requested.
        val pending = requestStatus in listOf("queued", "collecting")
        val controls = design.panel(18)
        controls.addView(design.section("location", "Phone location"))
        controls.addVertical(activity)
        // Branches are checked in order. A null value is handled first, which lets the later
        // value.optBoolean call run on a non-null object. A false or missing "supported" outranks
        // every status after it: status "paused" with supported false shows the update message.
        controls.addView(design.label(when {
            value == null -> "Refresh to check location sharing."
            status == "package_or_management_required" -> "An active package with Location sharing and enrolled management is required."
            !value.optBoolean("supported") -> "Update the target APK, enable management and turn on Location sharing on that phone."
            status == "not_shared" -> "The target phone has not enabled location sharing. Open DevicePilot on that phone to give permission."
            status == "permission_denied" -> "Location permission is disabled on the target. Its user can allow it in App settings."
            status == "location_off" -> "Phone location is switched off on the target. Turn it on there, then refresh."
            status == "offline_or_paused" -> "The target has not checked in recently. Keep it online and resume its location service if needed."
            status == "paused" -> "Sharing is paused. Tap Resume location sharing on the target phone."
            else -> "The target has enabled location sharing. Request a position when needed."
        }, 14, Palette.muted))
        controls.addVertical(activity)
        // retrying takes priority over pending for the label only. The button is enabled only when
        // not busy, not pending and can_request is exactly true, so a missing can_request disables
        // it.
        controls.addView(design.button(when {
            retrying -> "Retry location request"
            pending -> "Waiting for location…"
            else -> "Get location"
        }, enabled = !busy && !pending && value?.optBoolean("can_request") == true) { request() })
        controls.addVertical(activity, 8)
        controls.addView(design.button("Refresh location status", false, !busy, refresh))
        // Shown only when a request object exists. An unknown or empty request status falls
        // through to the generic "returned a location report" text.
        value?.optJSONObject("request")?.let { request ->
            controls.addVertical(activity)
            controls.addView(design.label(when (request.optString("status")) {
                "queued" -> "Request queued. It expires after three minutes if the target cannot respond."
                "collecting" -> "The target is finding its position. GPS acquisition can take around 30 seconds."
                "unavailable" -> "The target could not obtain a usable position. Try outdoors with phone location enabled."
                "timed_out" -> "The request expired without a target response. Any saved point is the previous report."
                "cancelled" -> "The request was cancelled because sharing or access changed."
                else -> "The target returned a location report."
            }, 12, Palette.muted))
        }
        val point = value?.optJSONObject("point")
        // Panel order depends on the point. Without one, the controls lead. With one, the card
        // leads and the controls follow it.
        if (point == null) {
            content.addView(controls)
            content.addVertical(activity, 16)
            content.addView(design.label("No saved location is available. DevicePilot never substitutes an IP address or an old point for a fresh GPS fix.", 14, Palette.muted))
        } else {
            val card = design.panel(18)
            val age = point.optLong("age_seconds")
            card.addView(design.section("location", when {
                pending -> "Previous location · update requested"
                point.optString("kind") == "last_known" -> "Last known location"
                else -> "Latest reported location"
            }))
            card.addVertical(activity)
            // Locale.US keeps a dot as the decimal separator so the text also works as a map
            // query. For example, 51.5 and -0.12 become "51.500000, -0.120000".
            val coordinates = String.format(Locale.US, "%.6f, %.6f", point.getDouble("latitude"), point.getDouble("longitude"))
            card.addView(design.label(coordinates, 20, bold = true))
            card.addVertical(activity)
            // Accuracy is rounded to whole metres using the device locale, so 7.6 shows as "±8 m".
            card.addView(design.label("Accuracy: ±${String.format(Locale.getDefault(), "%.0f", point.getDouble("accuracy_m"))} m · ${point.optString("precision")} permission", 14, Palette.muted))
            card.addVertical(activity, 8)
            // Falls back to the raw timestamp when it cannot be parsed
            val captured = runCatching {
                OffsetDateTime.parse(point.getString("captured_at")).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT))
            }.getOrDefault(point.optString("captured_at"))
            // Integer division truncates: 59 gives "59 seconds", 125 gives "2 minutes" and 7300
            // gives "2 hours". A missing age_seconds reads as 0 through optLong.
            val ago = when {
                age < 60 -> "$age seconds"
                age < 3600 -> "${age / 60} minutes"
                else -> "${age / 3600} hours"
            }
            card.addView(design.label("Captured $captured · $ago ago", 13, Palette.muted))
            card.addVertical(activity, 8)
            card.addView(design.label("Source: ${point.optString("provider")} · reported by the target, not independently verified", 12, Palette.muted))
            card.addVertical(activity)
            // A mock flag adds a warning in the error colour but does not hide the coordinates.
            if (point.optBoolean("is_mock")) {
                card.addView(design.label("Mock/test location reported. This is not proof of the phone's physical position.", 13, Palette.error))
                card.addVertical(activity)
            }
            card.addView(design.button("Open in Google Maps", false, !busy) {
                // Reuses the formatted coordinates as the query parameter, which the Uri builder
                // encodes.
                val uri = Uri.parse("https://www.google.com/maps/search/").buildUpon().appendQueryParameter("api", "1").appendQueryParameter("query", coordinates).build()
                // runCatching catches a failed launch, such as no app handling the view intent,
                // and shows a toast instead of crashing.
                val opened = runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                if (opened.isFailure) Toast.makeText(activity, "Install a maps app or web browser to open the location.", Toast.LENGTH_LONG).show()
            })
            card.addVertical(activity, 8)
            card.addView(design.button("Clear saved location", false, !busy) {
                // forget runs only when "Clear" is confirmed. "Keep" has no listener and just
                // dismisses the dialog.
                AlertDialog.Builder(activity).setTitle("Clear the saved location?").setMessage("Remove the latest point and cancel any pending request. Sharing on the target stays enabled until its user stops it.").setNegativeButton("Keep", null).setPositiveButton("Clear") { _, _ -> forget() }.show()
            })
            content.addView(card)
            content.addVertical(activity, 16)
            content.addView(controls)
        }
        content.addVertical(activity, 16)
        // Added on every path, after whichever panel came last.
        content.addView(design.label("Only the latest point is retained for up to 24 hours. Withdrawal, release or expired access removes the server copy when processed. Location sharing does not bypass Android permissions.", 12, Palette.muted))
    }

    // Fixed-height spacer between rows
    private fun LinearLayout.addVertical(context: Activity, size: Int = 12) = addView(View(context), LinearLayout.LayoutParams(1, dp(context, size)))
}
