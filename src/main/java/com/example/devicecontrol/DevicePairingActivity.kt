/*
 * Builds the pairing and consent screen in code and rebuilds it with render after every change.
 * Which branch it shows depends on the saved AgentSession. Unpaired shows a code field or a
 * received setup link, plus two consent checkboxes. Paired lists the controls the phone's user can
 * opt into, location sharing and release. Every action that may block goes through work, which
 * marks the screen busy and runs the task on one background thread. The task's returned text, or
 * its failure message, becomes the notice shown on the next render. Fields such as busy, notice,
 * codeDraft and the consents hold screen state in memory across these rebuilds.
 */
package com.example.devicecontrol

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowInsets
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * "Connect this phone": pairs the phone with an account owner's invitation, then offers the
 * target's own choices (remote management, message lock, credential requests, location, release).
 */
class DevicePairingActivity : Activity() {
    /**
     * Created in onCreate; each render builds fresh views through it.
     */
    private lateinit var ui: Design
    /**
     * One thread, so actions run one at a time; onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val api = MobileApi()
    /**
     * While true, inputs and buttons render disabled and work ignores new actions.
     */
    private var busy = false
    private var entered = false
    private var notice = ""
    // A failed outcome's notice shows in the error colour, a success's in green.
    private var noticeFailed = false
    /**
     * Kept in step with the field by DraftTextWatcher, so typed text survives each rebuild; the
     * field's own state saving is off.
     */
    private var codeDraft = ""
    /**
     * Connect proceeds only when both consents are ticked.
     */
    private var pairingConsent = false
    private var ownershipConsent = false
    // A setup link from a deep link or Android provisioning; the code field replaces it when dropped.
    private var link: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Design(this)
        // The intent's "invitation" extra wins over a stored provisioning invitation. A value
        // PairingInput.credential rejects is dropped, so the code field shows instead.
        link = (intent.getStringExtra("invitation") ?: ProvisioningStore.invitation(this))
            ?.takeIf { PairingInput.credential(it) != null }
        render()
    }

    override fun onDestroy() {
        // Interrupts a running task; its UI callback checks isDestroyed before touching the
        // screen.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun render() {
        val root = ui.column().apply {
            background = ForestBackground(this@DevicePairingActivity)
            // WindowInsets.Type exists only from API 30. The ime type is included so the keyboard
            // pads the content instead of covering the field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setOnApplyWindowInsetsListener { view, insets ->
                    val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                    insets
                }
            }
        }
        val screen = ui.column(24)
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(screen)
        })
        // Each render replaces the whole content view, so views from an earlier render are no
        // longer shown.
        setContentView(root)

        // No session, or one without paired set to true, shows the unpaired screen.
        val session = AgentSession(this).read()
        if (session?.optBoolean("paired") == true) paired(screen, session) else unpaired(screen)
        // The entrance animation plays only on the first render, not on rebuilds after an action.
        UiMotion.enter(screen, !entered)
        entered = true
    }

    private fun unpaired(screen: LinearLayout) {
        screen.addView(ui.iconButton("back", "Back", !busy) { finish() })
        gap(screen)
        screen.addView(ui.section("device", "Connect this phone", "Link it to the account owner's DevicePilot"))
        gap(screen)
        screen.addView(ui.label("Connect this phone", 27, bold = true))
        gap(screen)
        screen.addView(ui.label(
            "Pairing lets the account owner see this phone's status. Remote controls stay off until you enable them here after Android Device Owner enrollment.",
            14,
            Palette.muted,
        ))
        gap(screen)
        if (notice.isNotBlank()) {
            screen.addView(ui.label(notice, 14, if (noticeFailed) Palette.error else Palette.green))
            gap(screen)
        }
        if (link != null) {
            screen.addView(ui.label("A setup invitation was received. Review the statements below to connect.", 14, Palette.green))
            // Dropping the link shows the code field with any earlier draft still in it.
            screen.addView(ui.textAction("Enter a code instead") { link = null; render() })
        } else {
            screen.addView(EditText(this).apply {
                hint = "Pairing code"
                contentDescription = hint
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                // Ten characters plus the spaces or hyphens a shared code may contain.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(16))
                setText(codeDraft)
                isSaveEnabled = false
                isEnabled = !busy
                textSize = 18f
                setTextColor(Palette.text)
                setHintTextColor(Palette.muted)
                background = ui.inputBackground()
                setPadding(dp(14), dp(14), dp(14), dp(14))
                addTextChangedListener(DraftTextWatcher { codeDraft = it })
            })
        }
        gap(screen)
        // The listeners only update the fields, with no render, so the ticks are reused on the
        // next rebuild.
        screen.addView(consent(R.string.pairing_consent, pairingConsent) { pairingConsent = it })
        screen.addView(consent(R.string.ownership_consent, ownershipConsent) { ownershipConsent = it })
        gap(screen)
        screen.addView(ui.button(if (busy) "Connecting…" else "Connect", enabled = !busy) { connect() })
    }

    /**
     * text is a string resource id, which setText(Int) resolves.
     */
    private fun consent(text: Int, checked: Boolean, changed: (Boolean) -> Unit) = CheckBox(this).apply {
        setText(text)
        isChecked = checked
        isEnabled = !busy
        setTextColor(Palette.text)
        minimumHeight = dp(48)
        // Attached after isChecked is set, so setting the initial value does not call changed.
        setOnCheckedChangeListener { _, value -> changed(value) }
    }

    private fun connect() {
        // A received link takes precedence over a typed code; credential returns null when the
        // input is not a valid code.
        val credential = PairingInput.credential(link ?: codeDraft)
        // Example: a valid code with only the pairing statement ticked gives the "Confirm both
        // statements" notice.
        notice = when {
            credential == null -> "Enter the 10-character pairing code from the account owner."
            !pairingConsent || !ownershipConsent -> "Confirm both statements to connect this phone."
            else -> ""
        }
        // A null credential already makes the notice non-blank; checking it again lets Kotlin
        // treat credential as non-null in the task.
        if (credential == null || notice.isNotBlank()) {
            noticeFailed = true
            render()
            return
        }
        work({
            val session = AgentSession(this)
            // getString throws if installation_id or secret is missing, and work then shows the
            // failure.
            val prepared = session.prepare(credential)
            val answer = api.request(
                "/agent/pair",
                "POST",
                RememberedPhone.attach(
                    this,
                    JSONObject()
                        .put("credential", credential)
                        .put("installation_id", prepared.getString("installation_id"))
                        .put("secret", prepared.getString("secret"))
                        .put("manufacturer", Build.MANUFACTURER)
                        .put("model", Build.MODEL),
                ),
            )
            // The session is saved only after the server answers, so a failed request leaves the
            // phone unpaired.
            session.save(
                prepared.put("paired", true)
                    .put("customer_name", answer.optString("customer_name"))
                    .put("device", answer.optJSONObject("device") ?: JSONObject()),
            )
            // The used invitation is cleared, so a later unpaired screen does not offer it again.
            ProvisioningStore.clear(this)
            link = null
            "Connected to ${answer.optString("customer_name").ifBlank { "the account" }}."
        })
    }

    private fun paired(screen: LinearLayout, session: JSONObject) {
        // Set when the phone was released here but the server has not yet been told. It overrides
        // management_enabled.
        val releasing = session.optBoolean("local_release_pending")
        val managed = session.optBoolean("management_enabled") && !releasing
        screen.addView(ui.section(
            if (managed) "shield" else "device",
            "This phone is connected",
            "Account owner: ${session.optString("customer_name").ifBlank { "connected account" }}",
        ))
        gap(screen)
        // Released takes precedence over managed, and managed over setup pending.
        screen.addView(ui.chip(if (releasing) "RELEASED · NOT YET REPORTED" else if (managed) "MANAGEMENT ENABLED" else "PAIRED · SETUP PENDING", managed))
        gap(screen)
        if (notice.isNotBlank()) {
            screen.addView(ui.label(notice, 14, if (noticeFailed) Palette.error else Palette.green))
            gap(screen)
        }
        // Released here while the receipt waits for the server: only the check that reports it,
        // and the way back, still apply.
        if (releasing) {
            // The default note is shown only when no notice from an action is present.
            if (notice.isBlank()) note(screen, "Released on this phone. The account owner will be told when the phone is online.")
            action(screen, if (busy) "Checking…" else "Check connection") { checkConnection() }
            action(screen, "Back to the customer app") {
                startActivity(Intent(this, ControllerActivity::class.java).putExtra("customer_mode", true))
            }
            // A released phone shows only these two actions.
            return
        }
        // statusText returns null when there is nothing to show, and nothing is added then.
        TrialExpiry(this).statusText()?.let {
            screen.addView(ui.label(it, 13, Palette.amber))
            gap(screen)
        }

        if (!managed) {
            screen.addView(ui.label(
                "Remote controls need Android Device Owner enrollment and your explicit approval. A visible notification will show when management is active.",
                13,
                Palette.muted,
            ))
            gap(screen)
            action(screen, "Enable remote management", true) { enableManagement() }
        } else {
            screen.addView(ui.label(
                "Remote management is active. A visible notification shows while DevicePilot keeps this phone in touch with the account.",
                13,
                Palette.muted,
            ))
            gap(screen)
            // Each approval offers its action until it is given. The message lock and location
            // then show a note instead; credential requests and uninstall control show nothing.
            if (!ManagedScreenLock(this).approved()) action(screen, "Set up managed message lock") { messageLockDialog() }
            else note(screen, "Managed message lock approved. Your recovery code unlocks it offline.")
            if (!NativeCredentials(this).approved()) action(screen, "Allow Android credential requests") {
                work({
                    NativeCredentials(this).enableRequests()
                    // A failed sync is swallowed, so the notice still reports the approval that
                    // enableRequests already made.
                    runCatching { ManagedAgent(this).sync() }
                    getString(R.string.native_credential_saved_approval)
                })
            }
            if (!LocationSettingControl(this).approved()) action(screen, "Approve Location-setting control") {
                work({
                    LocationSettingControl(this).approve()
                    runCatching { ManagedAgent(this).sync() }
                    "The account owner can now switch this phone's Location setting."
                })
            } else note(screen, "Location-setting control approved.")
            // Offered only while uninstall control is allowed.
            if (ManagedPolicies(this).uninstallControlAllowed()) action(screen, "Stop uninstall control") {
                work({
                    ManagedPolicies(this).stopUninstallControl()
                    runCatching { ManagedAgent(this).sync() }
                    "Uninstall control stopped. The account owner can no longer block app removal."
                })
            }
        }
        action(screen, "Set Android screen PIN") {
            // Not every phone has this settings screen. A failure sets the notice and re-renders
            // directly, without work.
            runCatching { startActivity(Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)) }
                .onFailure { notice = "Android's screen lock settings are not available on this phone."; noticeFailed = true; render() }
        }
        locationControls(screen)
        action(screen, "Device information & privacy") { startActivity(Intent(this, DeviceInformationActivity::class.java)) }
        action(screen, if (busy) "Checking…" else "Check connection") { checkConnection() }
        action(screen, "Release this phone") {
            AlertDialog.Builder(this).setTitle("Release this phone?")
                .setMessage(
                    "DevicePilot restores the controls it applied, gives up Android management where it can and ends this connection. The account owner is told when the phone is online."
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Release") { _, _ -> release() }
                .show()
        }
        action(screen, "Back to the customer app") {
            startActivity(Intent(this, ControllerActivity::class.java).putExtra("customer_mode", true))
        }
    }

    private fun locationControls(screen: LinearLayout) {
        // Any status other than the four named ones falls into the "on" text and the pause action.
        val status = LocationSharing(this).status()
        screen.addView(ui.label(
            when (status) {
                "not_shared" -> "Location sharing is off."
                "permission_denied" -> "Location sharing is on, but Android's location permission is missing."
                "location_off" -> "Location sharing is on, but this phone's Location setting is off."
                "paused" -> "Location sharing is paused."
                else -> "Location sharing is on. The account owner can request this phone's location."
            },
            13,
            Palette.muted,
        ))
        gap(screen)
        // location_off gets no action here; the Location setting itself has to be switched on in
        // Android.
        when (status) {
            "not_shared" -> action(screen, "Share location") { shareLocation() }
            "permission_denied" -> action(screen, "Allow location permission") { shareLocation() }
            "paused" -> action(screen, "Resume location sharing") { work({ LocationSharing(this).resume(); "Location sharing resumed." }) }
            "location_off" -> Unit
            else -> action(screen, "Pause location sharing") { work({ LocationSharing(this).pause(); "Location sharing paused." }) }
        }
        // Stop is offered for every status except not_shared.
        if (status != "not_shared") action(screen, "Stop location sharing") {
            work({
                LocationSharing(this).stop("Location sharing stopped on the phone.")
                "Location sharing stopped. The saved location is removed at the next check-in."
            })
        }
    }

    private fun shareLocation() {
        // Asks only when neither permission is granted; either one is enough to go ahead.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            // 46 is the request code that onRequestPermissionsResult matches.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 46)
            return
        }
        work({ LocationSharing(this).share(); "Location sharing is on." })
    }

    @Deprecated("Platform permission compatibility")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sharing is recorded either way; without the grant its status reads permission_denied.
        if (requestCode == 46) work({ LocationSharing(this).share(); "Location sharing is on." })
    }

    private fun enableManagement() {
        // Without Device Owner status, only a notice is shown and no dialog opens.
        if (!ManagedPolicies(this).isOwner()) {
            notice = getString(R.string.management_unavailable)
            noticeFailed = true
            render()
            return
        }
        AlertDialog.Builder(this).setTitle("Enable remote management?")
            .setMessage(
                "The account owner will be able to send the controls shown in DevicePilot, including app and uninstall controls. A visible notification will show when management is active. You can release this phone here at any time."
            )
            .setNegativeButton("Not now", null)
            .setPositiveButton("Enable") { _, _ ->
                work({
                    // If activate throws, the service is not started and the failure becomes the
                    // notice.
                    ManagedAgent(this).activate()
                    ManagementService.start(this)
                    "Remote management enabled."
                })
            }
            .show()
    }

    private fun messageLockDialog() {
        val code = EditText(this).apply {
            hint = "6-digit recovery code"
            contentDescription = hint
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
            isSaveEnabled = false
            // Keeps autofill from offering or saving the recovery code.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Set up managed message lock?")
            .setMessage(
                "The account owner may keep this phone on a message screen. Emergency calls stay available, and this recovery code unlocks the phone even offline. Keep it somewhere safe."
            )
            .setView(code)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Approve", null)
            .create()
        // The positive button's listener is replaced after show. This way invalid input keeps the
        // dialog open, where the default listener would dismiss it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = code.text.toString()
                // Example: "12345" or "12a456" shows the error; "123456" passes.
                if (!value.matches(Regex("[0-9]{6}"))) {
                    code.error = "Enter 6 digits"
                    return@setOnClickListener
                }
                dialog.dismiss()
                work({
                    ManagedScreenLock(this).approve(value)
                    runCatching { ManagedAgent(this).sync() }
                    "Managed message lock approved."
                })
            }
        }
        dialog.show()
    }

    private fun checkConnection() = work({
        // The session is read again after sync, because sync can leave the phone no longer paired.
        val managed = ManagedAgent(this).sync()
        when {
            AgentSession(this).read()?.optBoolean("paired") != true -> "Management was released. This phone is no longer connected."
            managed -> "Connected. Remote management is active."
            else -> "Connected. Remote management is not enabled yet."
        }
    })

    /**
     * Both outcomes of fold return text, so work shows either one as success; only an exception
     * thrown by releaseLocally shows as a failure.
     */
    private fun release() = work({
        // releaseLocally restores this phone first; a receipt that could not be sent is retried
        // by ReleaseReceiptJob.
        ManagedAgent(this).releaseLocally().fold(
            { "Released. DevicePilot restrictions were restored and the account owner was told." },
            { "Released on this phone. The account owner will be told when the phone is online." },
        )
    })

    /** Runs [task] off the main thread; its text, or the failure's message, becomes the notice. */
    private fun work(task: () -> String) {
        // Taps that arrive while a task runs are dropped.
        if (busy) return
        busy = true
        notice = ""
        // Renders at once, so buttons show disabled and any old notice disappears before the task
        // starts.
        render()
        worker.execute {
            // Catches anything the task throws, including failures from API requests and policy
            // calls.
            val outcome = runCatching(task)
            runOnUiThread {
                // The activity may be gone by the time the task ends; its views are then left
                // alone.
                if (isDestroyed) return@runOnUiThread
                busy = false
                noticeFailed = outcome.isFailure
                // A failure with no message falls back to the generic retry text.
                notice = outcome.getOrElse { it.message ?: "This action could not be completed. Please retry." }
                render()
            }
        }
    }

    private fun action(screen: LinearLayout, title: String, primary: Boolean = false, onClick: () -> Unit) {
        screen.addView(ui.button(title, primary, !busy, onClick))
        // Buttons get a 10dp spacer, while gap adds 16dp.
        screen.addView(View(this), LinearLayout.LayoutParams(1, dp(10)))
    }

    private fun note(screen: LinearLayout, text: String) {
        screen.addView(ui.label(text, 13, Palette.muted))
        gap(screen)
    }

    /**
     * A 1px-wide view of 16dp height, used only as vertical spacing.
     */
    private fun gap(layout: LinearLayout) = layout.addView(View(this), LinearLayout.LayoutParams(1, dp(16)))
}
