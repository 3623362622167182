package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ControllerActivity : Activity() {
    private val api = MobileApi()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var account: JSONObject? = null
    private var screen = "welcome"
    private lateinit var session: MobileSession
    private lateinit var ui: Design
    private lateinit var content: LinearLayout
    private var busy = false
    private var notice = ""
    private var successfulNotice = false
    private var requestEpoch = 0
    private var tab = "Home"
    private var packages = JSONArray()
    private var orders = JSONArray()
    private var deviceNameDraft = ""
    private var invitationRequestId: String? = null
    private var pendingPurchase: JSONObject? = null
    private var registrationOptions: JSONObject? = null
    private var invitations = JSONArray()
    private var showNewInvitation = false
    private var previousScroll: ScrollView? = null

    private fun <T> request(
        work: () -> T,
        success: (T) -> Unit
    ) {
        // Set before render so every button built this pass is disabled while the worker runs; the
        // executor is single-threaded, so requests also run one at a time.
        busy = true
        notice = ""
        successfulNotice = false
        // Each call bumps the counter, so only the most recent request's callback still matches it
        // when it lands on the UI thread; an older result leaves busy and notice untouched.
        val epoch = ++requestEpoch
        render()
        executor.execute {
            val result = runCatching { work() }
            runOnUiThread {
                // Results of requests superseded by a newer one are dropped.
                if (isDestroyed || epoch != requestEpoch) return@runOnUiThread
                busy = false
                result.fold(
                    {
                        // A throw inside the success handler is treated as a session-storage
                        // failure: the session is wiped and the user is sent back to login,
                        // whatever the handler was doing.
                        runCatching { success(it) }.onFailure {
                            notice = "Could not save your session securely. Please sign in again."
                            session.clear()
                            screen = "login"
                        }
                    },
                    {
                        val failure = it as? ApiFailure
                        // A 401 from any request drops every piece of account-scoped state, not
                        // just the token, so the next account never sees the previous one's
                        // packages, orders or invitations.
                        if (failure?.status == 401) {
                            session.clear(); account = null; packages = JSONArray(); orders = JSONArray()
                            pendingPurchase = null; invitations = JSONArray(); screen = "login"
                        }
                        // On the register screen a 403 means sign-up is closed: it is recorded as
                        // registration_enabled=false so the form can hide itself, and no error
                        // text is shown.
                        if (screen == "register" && failure?.status == 403) {
                            registrationOptions = (registrationOptions ?: JSONObject())
                                .put("registration_enabled", false)
                            notice = ""
                        } else {
                            // Non-ApiFailure exceptions, such as network errors, never expose
                            // their own message; they get the generic text.
                            notice = failure?.message ?: "Something went wrong. Please try again."
                        }
                    }
                )
                render()
            }
        }
    }

    private fun navigate(target: String) {
        // Tab changes are ignored while a request is in flight, so its result renders on the tab
        // that started it.
        if (busy) return
        tab = target
        notice = ""
        render()
    }

    private fun enrollmentInfo() {
        AlertDialog.Builder(this)
            .setTitle("Connect first. Set up management next.")
            .setMessage(
                "Use Home → Add device to share a temporary setup invitation. On the target phone, open the link " +
                    "or choose Connect this phone and enter its code. Each new-device invitation reserves one slot " +
                    "for 15 minutes; pairing permanently uses it. Removal or release does not refund it. Remembered " +
                    "phones appear under Devices and can reconnect without another slot. Factory reset or changing " +
                    "the Android user can change the identifier.\n\nPairing connects the account. For full " +
                    "management, enroll the owned phone during Android initial setup using Install & enroll with " +
                    "QR, then enable management visibly on that phone. Commands need an online target, and release " +
                    "is confirmed only after the target restores controls and ends authority. Setup links need " +
                    "this app already installed. This private test uses the configured HTTPS service."
            )
            .setPositiveButton("Got it", null)
            .show()
    }

    private fun addDevice() {
        backButton()
        gap(24)
        pageTitle("DEVICE SETUP", "Add a phone", "A name, a private code, and you're ready to connect.")
        val steps = ui.row()
        listOf("1  Name", "2  Share", "3  Connect").forEach { step ->
            steps.addView(
                ui.label(step, 12, Palette.green, true).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, dp(42), 1f)
            )
        }
        steps.background = rounded(Palette.pale, 10, this)
        add(steps)
        gap(22)
        if (notice.isNotBlank()) { message(notice, true); gap(16) }
        val packageInfo = account?.optJSONObject("entitlements")
        val nameInput = field("Device name", deviceNameDraft, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80)
        // The draft survives re-renders: render rebuilds this field from deviceNameDraft, so
        // typing must be mirrored into it immediately.
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                deviceNameDraft = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
        gap(14)
        val active = packageInfo?.optBoolean("active") == true
        val availableDevices = packageInfo?.optInt("devices_available") ?: 0
        // Both conditions come from entitlements: a missing object or missing devices_available
        // counts as zero slots, which keeps the button disabled.
        button(if (busy) "Please wait…" else "Create setup invitation", enabled = !busy && active && availableDevices > 0) {
            // The trimmed name is written back into the draft, so a blank-only entry is caught
            // here and the field shows the trimmed text on the next render.
            deviceNameDraft = nameInput.text.toString().trim()
            if (deviceNameDraft.isBlank()) {
                nameInput.error = "Give this phone a name"
                nameInput.requestFocus()
                return@button
            }
            hideKeyboard()
            // The request_id is kept across retries of the same invitation and replaced only after
            // a success or an explicit refresh, so a resubmitted POST carries the same id as the
            // first attempt.
            val body = JSONObject().put("name", deviceNameDraft).put("request_id", invitationRequestId)
            request({ api.request("/device-invitations", "POST", body, session.token()) }) {
                invitationRequestId = UUID.randomUUID().toString()
                deviceNameDraft = ""
                showNewInvitation = true
                refresh()
            }
        }
        gap(12)
        message(
            if (packageInfo?.optBoolean("active") == true) {
                val available = packageInfo.optInt("devices_available")
                // Zero here is the server's count after reservations by open invitations, not just
                // paired phones.
                if (available == 0) {
                    "All permanent slots are used or reserved. Reconnect a remembered phone from Devices, cancel an unused invitation, or ask your administrator to add slots. Removing a phone does not return its slot."
                } else {
                    "$available slots available. An invitation reserves a slot for 15 minutes; pairing uses it permanently. Removing the phone does not return it."
                }
            } else {
                "You'll need an active plan before connecting a phone. Ask your account administrator to activate your device allowance."
            }
        )
        if (!active) { gap(8); add(ui.textAction("View packages") { screen = "main"; navigate("Packages") }) }
        gap(15)
        // Refreshing also starts a new request_id, so the next Create call is treated as a fresh
        // invitation rather than a retry.
        button("Refresh invitations", false, !busy) {
            invitationRequestId = UUID.randomUUID().toString()
            refresh()
        }
        gap(20)
        for (index in 0 until invitations.length()) {
            val invitation = invitations.getJSONObject(index)
            val invitationCard = card {
                addView(ui.chip("WAITING FOR TARGET PHONE", false))
                space(this, 12)
                addView(ui.label(invitation.optString("name"), 22, bold = true))
                space(this, 7)
                if (invitation.optBoolean("reconnect")) {
                    addView(ui.chip("Reconnect · no additional slot"))
                    space(this, 8)
                }
                addView(ui.label("Expires ${localDate(invitation.optString("expires_at"))}", 12, Palette.muted))
                space(this, 15)
                addView(ui.label("PAIRING CODE", 10, Palette.muted, true))
                space(this, 8)
                val pairingCode = invitation.optString("code")
                // The code is shown in 5-character groups separated by two spaces; a 10-character
                // code "ABCDEFGHIJ" reads "ABCDE  FGHIJ". The shared message below uses a hyphen
                // instead.
                addView(ui.label(pairingCode.chunked(5).joinToString("  "), 26, Palette.text, true).apply {
                    typeface = Typeface.create("monospace", Typeface.NORMAL)
                    setTextIsSelectable(true)
                    // State saving is off so the code is not restored into a rebuilt view from
                    // saved instance state.
                    isSaveEnabled = false
                    contentDescription = "Pairing code"
                })
                space(this, 9)
                addView(ui.label("On the other phone: open DevicePilot → Connect this phone → enter this code.", 13, Palette.muted))
                space(this, 18)
                addView(ui.button("Share setup link", enabled = !busy) {
                    val identity = invitation.optString("name")
                    val setupLink = invitation.optString("setup_link")
                    val pairingCodeForMessage = invitation.optString("code")
                    val message = "Connect $identity to DevicePilot. Open this private invitation on the target phone with DevicePilot installed:\n$setupLink\nOr choose Connect this phone and enter: ${pairingCodeForMessage.chunked(5).joinToString("-")}\nExpires in 15 minutes from creation. Pairing does not activate remote controls."
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, message)
                    }, "Share private setup invitation"))
                })
                space(this, 9)
                addView(ui.button("Copy pairing code", false, !busy) {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("DevicePilot temporary pairing code", invitation.optString("code")))
                    Toast.makeText(this@ControllerActivity, "Pairing code copied", Toast.LENGTH_SHORT).show()
                })
                space(this, 9)
                addView(ui.label("Developer test: Google approval for automatic device enrollment is pending. QR setup may be blocked. Back up the test phone before considering a reset.", 12, Palette.amber))
                space(this, 9)
                addView(ui.button("Install & enroll with QR", false, !busy) { provisioningQr(invitation) })
                space(this, 9)
                addView(ui.button("Cancel invitation", false, !busy) {
                    request({ api.request("/device-invitations/${invitation.optString("id")}", "DELETE", token = session.token()) }) { refresh() }
                })
            }
            // Only the first card, the newest invitation, is scrolled to, and only once per
            // successful creation; the flag is cleared here so later renders do not jump.
            if (index == 0 && showNewInvitation && !busy) {
                showNewInvitation = false
                // Posted so the card has been laid out and its top is known; the 12dp margin is
                // clamped so the scroll offset is never negative.
                content.post { previousScroll?.scrollTo(0, (invitationCard.top - dp(12)).coerceAtLeast(0)) }
            }
            gap(14)
        }
        add(ui.label("Existing phones: install the APK and enter the code. Full management needs eligible Android enrollment. New phones: use Install & enroll with QR during initial setup.", 12, Palette.muted))
    }

    private fun deviceDetails(device: JSONObject) {
        startActivity(
            Intent(this, DeviceControlsActivity::class.java)
                .putExtra("device_id", device.optInt("id"))
        )
    }

}
