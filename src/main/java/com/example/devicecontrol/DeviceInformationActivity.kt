/*
 * Shows and edits this phone's information-sharing choice, rebuilding the whole screen from the
 * stored InventorySharing configuration on every render call. The consent dialog and the
 * stop-sharing confirmation change that configuration and then call sync. sync runs
 * InventorySharing.sync on a single background thread and re-renders on the UI thread with a
 * result notice. The fields busy, notice and entered carry state between renders: busy disables
 * the buttons and blocks a second sync, notice holds the last outcome message, and entered limits
 * the entry animation to the first render.
 */
package com.example.devicecontrol

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.WindowInsets
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.concurrent.Executors
import org.json.JSONObject

class DeviceInformationActivity : Activity() {
    private lateinit var ui: Design
    /**
     * A single thread, so sync requests run one at a time in submission order; it is shut down in
     * onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set true when a sync is submitted and false when its result is posted back; it is read and
     * written only on the UI thread.
     */
    private var busy = false
    private var entered = false
    /**
     * Shown as a green row when not blank; callers set it before calling render, and sync clears
     * it when it starts.
     */
    private var notice = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Design(this)
        render()
        // Retries a stop-sharing whose server removal had not completed, so reopening the screen
        // resumes it without user action; sync still applies its paired check first.
        if (InventorySharing(this).configuration().optBoolean("pending_revoke")) sync(true)
    }

    override fun onDestroy() {
        // shutdownNow tries to interrupt a running sync; a result that still arrives is dropped by
        // the isDestroyed check in sync.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Each call builds a new view tree and replaces the content with setContentView, so every row
     * reflects the current configuration, busy and notice.
     */
    private fun render() {
        val root = ui.column().apply {
            background = ForestBackground(this@DeviceInformationActivity)
        }

        // WindowInsets.Type is only available from API 30, so older versions get no inset padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.ime()
                )
                // Pads by the system bars and the keyboard so the scrolling content stays clear of
                // both when an IMEI field is focused.
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }

        val screen = ui.column(24)
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(screen)
        })
        setContentView(root)

        screen.addView(ui.iconButton("back", "Back", !busy) { finish() })
        gap(screen)
        screen.addView(
            ui.section("shield", "Your sharing choices", "Visible, optional and reversible")
        )
        gap(screen)
        screen.addView(ui.label("Information & privacy", 27, bold = true))
        gap(screen)
        // Falls back to a generic phrase when there is no session or the stored name is blank.
        val owner = AgentSession(this).read()?.optString("customer_name").orEmpty().ifBlank {
            "the connected account owner"
        }
        screen.addView(ui.label(
            "Choose what $owner can see about this phone. DevicePilot remains visible. Information sharing does not enable remote controls.",
            14,
            Palette.muted
        ))
        gap(screen)

        // Read once per render; every condition below uses this snapshot.
        val state = InventorySharing(this).configuration()
        screen.addView(ui.chip(
            if (state.optBoolean("enabled")) "SHARING ENABLED" else "SHARING OFF",
            state.optBoolean("enabled")
        ))
        gap(screen)

        if (state.optBoolean("pending_revoke")) {
            screen.addView(ui.label(
                "Sharing stopped on this phone. Removal of the server copy is pending; keep the phone online and retry.",
                14,
                Palette.amber
            ))
            gap(screen)
        }

        if (notice.isNotBlank()) {
            screen.addView(ui.label(notice, 14, Palette.green))
            gap(screen)
        }

        // Shown whenever the key is present, whether or not sharing is enabled.
        if (state.has("last_error")) {
            screen.addView(
                ui.label(state.optString("last_error"), 13, Palette.error)
            )
            gap(screen)
        }

        screen.addView(ui.button(
            if (state.optBoolean("enabled")) {
                "Change shared information"
            } else {
                "Share device information"
            },
            enabled = !busy
        ) { consentDialog() })
        gap(screen)

        // Also offered while pending_revoke is set, so the user can retry the server removal after
        // sharing was turned off.
        if (state.optBoolean("enabled") || state.optBoolean("pending_revoke")) {
            screen.addView(ui.button(
                if (busy) "Synchronizing…" else "Sync information now",
                primary = false,
                enabled = !busy
            ) { sync(true) })
            gap(screen)
        }

        if (state.optBoolean("enabled")) {
            screen.addView(ui.button(
                "Stop sharing & remove saved information",
                primary = false,
                enabled = !busy
            ) {
                AlertDialog.Builder(this)
                    .setTitle("Stop sharing device information?")
                    .setMessage(
                        "Stop collecting information now and remove the stored copy from DevicePilot when this phone can reach the server. Device controls and pairing remain available."
                    )
                    .setNegativeButton("Keep sharing", null)
                    .setPositiveButton("Stop sharing") { _, _ ->
                        runCatching { InventorySharing(this).configure(enabled = false) }
                        sync(true)
                    }
                    .show()
            })
            gap(screen)
        }

        if (state.optBoolean("enabled")) {
            // last_info exists only after a successful sync; it is wrapped with sharing_enabled
            // set to true and its timestamp before being passed to addTo.
            if (state.optJSONObject("last_info") != null) {
                DeviceInformationViews.addTo(
                    this,
                    screen,
                    JSONObject()
                        .put("sharing_enabled", true)
                        .put("reported_at", state.optString("reported_at"))
                        .put("info", state.optJSONObject("last_info"))
                )
            } else {
                screen.addView(ui.label(
                    "Your shared information will appear after the first successful synchronization.",
                    13,
                    Palette.muted
                ))
                gap(screen)
            }
        }

        screen.addView(ui.label(
            "Managed phones update shared information about every 15 minutes while visible management is running. Paired-only phones update on connection checks or when you choose Sync information now. No contacts, messages, photos, account names or location are included.",
            13,
            Palette.muted
        ))
        // Only the first render animates; later renders replace the screen without motion.
        UiMotion.enter(screen, animate = !entered)
        entered = true
    }

    private fun consentDialog() {
        val state = InventorySharing(this).configuration()
        val form = ui.column(20).apply {
            addView(ui.label(
                "Share this phone's manufacturer, model, Android/security patch, CPU/display, battery, storage, RAM, connection type, time since restart and DevicePilot version with the connected account owner. You can stop sharing and remove the saved copy here.",
                14,
                Palette.text
            ))
        }
        val identifier = CheckBox(this).apply {
            setText(R.string.inventory_identifiers_consent)
            // Pre-filled from the stored choice so reopening the dialog shows the current
            // settings.
            isChecked = state.optBoolean("identifiers")
            setTextColor(Palette.text)
            minimumHeight = dp(48)
        }
        form.addView(identifier)
        form.addView(ui.label(
            "Automatic identifiers require Device Owner enrollment and Android phone permission. Optional IMEIs entered below will be labeled as manually entered and unverified. Leave them empty to use Android's values only.",
            13,
            Palette.muted
        ))

        // JSONArray.optString returns an empty string for a missing index, so a one-entry array
        // leaves slot 2 empty, and a null array leaves both fields empty.
        val previous = state.optJSONArray("manual_imeis")
        val fields = List(2) { index ->
            EditText(this).apply {
                hint = "Optional IMEI · slot ${index + 1}"
                contentDescription = hint
                setHintTextColor(Palette.muted)
                setTextColor(Palette.text)
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
                // The number input type and the 15-character cap keep entries to the length
                // validImei is asked to check.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(15))
                setText(previous?.optString(index).orEmpty())
                // Starts disabled unless identifiers are ticked; the listener below keeps both
                // fields in step with the checkbox.
                isEnabled = identifier.isChecked
                // Typed IMEIs are not restored from saved view state, and autofill services are
                // told to skip the field.
                isSaveEnabled = false
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
        fields.forEach(form::addView)
        identifier.setOnCheckedChangeListener { _, checked ->
            fields.forEach { it.isEnabled = checked }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Share device information?")
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("Not now", null)
            .setPositiveButton("Agree & share", null)
            .create()
        // The positive click handler is replaced after the dialog is shown, so the dialog stays
        // open on invalid input; the builder's default handler would dismiss it on any press.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // With identifiers unticked, configure receives an empty list no matter what the
                // fields contain.
                val values = if (identifier.isChecked) fields.map { it.text.toString().trim() } else emptyList()
                // Empty entries are allowed. For example, with ["", "12345"] the result is index
                // 1, so only the second field shows the error.
                val invalidIndex = values.indexOfFirst {
                    it.isNotEmpty() && !InventorySharing.validImei(it)
                }
                if (invalidIndex >= 0) {
                    fields[invalidIndex].error = "Enter a 15-digit IMEI or leave empty"
                    return@setOnClickListener
                }
                val stored = runCatching {
                    InventorySharing(this).configure(true, identifier.isChecked, values)
                }
                // Any failure is treated as an ended connection: the dialog closes, the notice is
                // set and no sync is attempted.
                if (stored.isFailure) {
                    dialog.dismiss()
                    notice =
                        "This phone connection has ended. Connect it again before sharing information."
                    render()
                    return@setOnClickListener
                }
                dialog.dismiss()
                // Phone permission is requested only on a Device Owner phone when identifiers are
                // chosen and the permission is missing; otherwise sync runs immediately.
                if (identifier.isChecked && ManagedPolicies(this).isOwner() &&
                    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        45
                    )
                } else {
                    sync(true)
                }
            }
        }
        dialog.show()
    }

    @Deprecated("Platform permission compatibility")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Matches the request code used in consentDialog; sync runs whether the permission was
        // granted or denied.
        if (requestCode == 45) sync(true)
    }

    private fun sync(force: Boolean) {
        // Ignores calls while a sync is in flight; force is passed to InventorySharing.sync
        // unchanged.
        if (busy) return
        // An unpaired or missing session gets no background work, only the ended-connection
        // notice.
        if (AgentSession(this).read()?.optBoolean("paired") != true) {
            notice = "This phone connection has ended."
            render()
            return
        }
        busy = true
        notice = ""
        // Renders before submitting the work, so the buttons are disabled and the sync label reads
        // Synchronizing… while it runs.
        render()
        worker.execute {
            val result = runCatching { InventorySharing(this).sync(force) }
            runOnUiThread {
                // Skips the update once the activity is destroyed, because render would set
                // content on a finished activity.
                if (isDestroyed) return@runOnUiThread
                busy = false
                notice = if (result.isSuccess) {
                    "Information preferences synchronized. The account owner can refresh Device details."
                } else {
                    "The server could not confirm the information update. Your saved choice remains on this phone."
                }
                render()
            }
        }
    }

    /**
     * Adds a 16dp spacer that is 1px wide between rows of the column.
     */
    private fun gap(layout: LinearLayout) {
        layout.addView(
            View(this),
            LinearLayout.LayoutParams(1, dp(16))
        )
    }

}
