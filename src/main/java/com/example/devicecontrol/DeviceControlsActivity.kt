/*
 * Shows and drives the remote-management screen for one paired phone, whose id comes from the
 * launching intent. Every network call goes through request(), which marks the screen busy, runs
 * the call on one background thread and re-renders on the main thread, ignoring results whose
 * epoch is stale. load() fetches the management snapshot into data, and render() rebuilds the
 * whole view tree from data and the tab flags each time, so screen state lives in fields rather
 * than in views. Commands are built by send() and kept in pendingRequest until the server accepts
 * them, so a retry reuses the same request_id. A five-second poll reloads while commands or
 * location reports are still outstanding.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no adapter or view model: data, the tab flags, busy and notice are the only screen state,
 * and every change to them is followed by render(), which discards and rebuilds all views.
 */
class DeviceControlsActivity : Activity() {

    /**
     * Read from the intent on every access; a missing extra yields 0, which is then used as-is in
     * every request path.
     */
    private val targetDeviceId: Int
        get() = intent.getIntExtra("device_id", 0)

    /**
     * Requests are always submitted to the single-thread worker, so two network calls never run at
     * the same time; results come back to the main thread through runOnUiThread.
     */
    private val api = MobileApi()
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before the first render(), which every other method relies on.
     */
    private lateinit var ui: Design
    /**
     * Replaced on every render(); add(), gap() and note() append to whichever column the latest
     * render created.
     */
    private lateinit var content: LinearLayout
    /**
     * Last management snapshot from the server, or null before the first successful load; most
     * readers treat null as "not ready" through optJSONObject chains.
     */
    private var data: JSONObject? = null
    /**
     * True from the start of request() until its result reaches the main thread; load() and most
     * buttons check it so the user cannot start overlapping calls.
     */
    private var busy = false
    /**
     * Banner text shown at the top of every tab; set by success and failure handlers and cleared
     * in a few cases by load().
     */
    private var notice = ""
    /**
     * The command most recently posted and not yet accepted; while non-null, most command controls
     * are disabled and a retry button resends this exact object, request_id included.
     */
    private var pendingRequest: JSONObject? = null
    /**
     * Kept from the first tap until the server accepts the location request, so a retry after a
     * failure sends the same request_id.
     */
    private var locationRequestId: String? = null
    private var showInventory = false
    private var showActivity = false
    private var showLocation = false
    /**
     * Incremented by each request() and by onDestroy; a callback runs only if its captured value
     * still equals this, so only the newest request's result is applied.
     */
    private var epoch = 0
    /**
     * Key of the page last passed to UiMotion.enter, used by animatePage() to tell a new page from
     * a re-render of the same one.
     */
    private var motionPage = ""
    /**
     * Key of the tab last rendered, used by render() to decide whether to keep the scroll
     * position.
     */
    private var renderedPage = ""
    /**
     * Scroll view from the previous render, read for its scroll offset before it is replaced and
     * by load() to jump to the top.
     */
    private var previousScroll: ScrollView? = null
    /**
     * Elapsed-realtime stamp of the last successful load, used by the poll to reload the location
     * tab every 15 seconds.
     */
    private var locationRefreshedAt = 0L
    /**
     * Re-posts itself every five seconds between onResume and onPause. It reloads only when
     * something is expected to change and no call is running.
     */
    private val poll = object : Runnable {
        override fun run() {
            // True while the last known location request is still in progress; a null data chain
            // gives null, which is not in the list.
            val waiting = data?.optJSONObject("location")?.optJSONObject("request")?.optString("status") in
                listOf("queued", "collecting")
            // For example, with showLocation true and the last load 16,000 ms ago, dueLocation is
            // true; at 14,000 ms it is false and the location tab is not refreshed.
            val dueLocation = showLocation && SystemClock.elapsedRealtime() - locationRefreshedAt >= 15_000L
            // The Information tab is never polled. A reload is skipped while an EditText has focus
            // because render() would replace the field being typed in.
            if (
                !busy &&
                !showInventory &&
                (pendingCommands() || waiting || dueLocation) &&
                currentFocus !is EditText
            ) load()
            // Scheduled unconditionally, so the loop keeps running even when this tick did not
            // load.
            handler.postDelayed(this, 5_000L)
        }
    }

    /**
     * Restores the pending command, location request id and tab choice before the first render,
     * then loads the snapshot; data is always null here, so the first render shows only the header
     * and tabs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Design(this)
        // Stored as a JSON string by onSaveInstanceState; parsing keeps the original request_id so
        // a retry after recreation is not a new command.
        pendingRequest = savedInstanceState?.getString("pending_request")
            ?.let { JSONObject(it) }
        locationRequestId = savedInstanceState?.getString("location_request_id")
        showLocation = savedInstanceState?.getBoolean("show_location") ?: false
        showInventory = savedInstanceState?.getBoolean("show_inventory") ?: false
        showActivity = savedInstanceState?.getBoolean("show_activity") ?: false
        render()
        load()
    }

    /**
     * Starts polling five seconds after resuming; onPause removes the callback so a paused screen
     * never polls.
     */
    override fun onResume() { super.onResume(); handler.postDelayed(poll, 5_000L) }
    override fun onPause() { handler.removeCallbacks(poll); super.onPause() }
    /**
     * Bumping the epoch makes any result still in flight return early; shutdownNow then stops the
     * worker.
     */
    override fun onDestroy() { epoch++; worker.shutdownNow(); super.onDestroy() }

    /**
     * Saves only what render() cannot rebuild from a fresh load: the unconfirmed command, the
     * location request id and the selected tab.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pendingRequest?.let { outState.putString("pending_request", it.toString()) }
        locationRequestId?.let { outState.putString("location_request_id", it) }
        outState.putBoolean("show_location", showLocation)
        outState.putBoolean("show_inventory", showInventory)
        outState.putBoolean("show_activity", showActivity)
        super.onSaveInstanceState(outState)
    }

    /**
     * True when any command in the snapshot is queued or delivered, meaning the target has not
     * reported a result yet; false when data or the commands array is missing.
     */
    private fun pendingCommands() =
        data?.optJSONArray("commands")?.let { commands ->
            (0 until commands.length()).any {
                commands.getJSONObject(it).optString("status") in listOf("queued", "delivered")
            }
        } == true

    /**
     * Remote commands are offered only when the device reports them available and is not
     * mid-release; both conditions are read again on each call.
     */
    private fun ready() = data?.optJSONObject("device")?.optBoolean("remote_commands_available") == true &&
        data?.optJSONObject("device")?.optString("status") != "release_pending"

    /**
     * Checks whether the plan grants a named feature. While a trial is active, every feature is
     * denied unless the target has confirmed it can enforce the trial's end: expiry support
     * reported, recovery not already done, and its saved lease id and expiry matching the trial's
     * id and ends_at. For example, an active trial with matching id but a different ends_at
     * returns false even if the feature is listed.
     */
    private fun feature(name: String): Boolean {
        val root = data ?: return false
        val trial = root.optJSONObject("trial")
        if (trial?.optString("status") == "active") {
            val state = root.optJSONObject("state")
            if (
                state?.optBoolean("trial_expiry_supported") != true ||
                state.optBoolean("trial_recovery_completed") ||
                state.optString("trial_lease_id") != trial.optString("id") ||
                state.optString("trial_lease_expires_at") != trial.optString("ends_at")
            ) return false
        }
        // With no trial, or an expired one, only the features array decides; a missing array
        // denies everything.
        val features = root.optJSONArray("features") ?: return false
        return (0 until features.length()).any { features.optString(it) == name }
    }

    /**
     * Rebuilds the whole screen: header, tab strip, then one of the four tab bodies. Each tab body
     * returns early after animatePage(), so the Controls body runs only when no other tab flag is
     * set.
     */
    private fun render() {
        // Same key for re-renders of one tab. For example, switching from Controls (key ending
        // false/false/false) to Activity (false/true/false) changes it, so the new page starts at
        // the top, while a reload on the same tab keeps the offset.
        val page = "$targetDeviceId/$showInventory/$showActivity/$showLocation"
        val scroll = if (renderedPage == page) previousScroll?.scrollY ?: 0 else 0
        renderedPage = page
        val root = ui.column().apply {
            background = ForestBackground(this@DeviceControlsActivity)
            // The insets listener exists only on Android 11 and later; it pads the root by the
            // system bars plus the keyboard so the bottom controls stay reachable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setOnApplyWindowInsetsListener { view, insets ->
                    val bars = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.ime()
                    )
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                    insets
                }
            }
        }
        val device = data?.optJSONObject("device")
        root.addView(ui.row().apply {
            setPadding(dp(20), dp(12), dp(20), dp(12))
            setBackgroundColor(Palette.background)
            addView(ui.iconButton("back", "Back") { finish() })
            addView(ui.column().apply {
                setPadding(dp(12), 0, dp(10), 0)
                addView(ui.label(device?.optString("name") ?: "Device workspace", 18, bold = true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(ui.label(
                    device?.optString("model").orEmpty().ifBlank { "Controls, information and activity" },
                    12,
                    Palette.muted,
                ).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Refresh is disabled while busy, matching load(), which returns early when busy.
            addView(ui.iconButton("refresh", "Refresh", !busy) { load() })
        })
        root.addView(ui.row().apply {
            setPadding(dp(20), dp(4), dp(20), dp(12))
            setBackgroundColor(Palette.background)
            // Tab index 0 is Controls, shown when all three flags are false; clicking a tab sets
            // exactly one flag (or none for Controls) and re-renders.
            listOf("Controls", "Location", "Information", "Activity").forEachIndexed { index, title ->
                val selected = when (index) {
                    0 -> !showInventory && !showActivity && !showLocation
                    1 -> showLocation
                    2 -> showInventory
                    else -> showActivity
                }
                addView(ui.label(title, 12, if (selected) Color.WHITE else Palette.muted, true).apply {
                    gravity = Gravity.CENTER
                    minimumHeight = dp(48)
                    background = rounded(if (selected) Palette.green else Color.WHITE, 14,
                        this@DeviceControlsActivity, if (selected) null else Palette.line)
                    contentDescription = title
                    isFocusable = true
                    isClickable = true
                    // Tabs stay disabled until a snapshot with a device has loaded.
                    isEnabled = device != null
                    isSelected = selected
                    UiMotion.press(this)
                    setOnClickListener {
                        showInventory = index == 2
                        showActivity = index == 3
                        showLocation = index == 1
                        render()
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (index > 0) marginStart = dp(6)
                })
            }
        })
        // Focusable in touch mode so requestFocus() below can pull focus off any EditText, which
        // also lets the poll resume reloading.
        content = ui.column(24).apply {
            isFocusableInTouchMode = true
        }
        val scrollView = ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        }
        previousScroll = scrollView
        root.addView(scrollView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        content.requestFocus()
        // Posted because the new scroll view has not been laid out yet; scrolling immediately
        // would have no content height to scroll within.
        if (scroll > 0) scrollView.post { scrollView.scrollTo(0, scroll) }

        // The notice is drawn before the device checks, so errors show even when no device data
        // has loaded.
        if (notice.isNotBlank()) { note(notice); gap(16) }
        if (device == null) return
        // A released device shows only this note; no controls are built for it.
        if (device.optString("status") == "released") {
            note("Management released. This registration no longer receives commands.")
            return
        }

        val state = data?.optJSONObject("state")
        // Location tab: the setting switch, then the location views with three callbacks in order:
        // request a location, refresh, and clear the saved location.
        if (showLocation) {
            locationSettingControls(state)
            DeviceLocationViews.addTo(
                this, content, data?.optJSONObject("location"), busy,
                locationRequestId != null,
                {
                    // The id is generated once and reused until success clears it, so repeated
                    // taps after a failure do not create separate requests.
                    if (locationRequestId == null)
                        locationRequestId = UUID.randomUUID().toString()
                    request({
                        api.request(
                            "/devices/$targetDeviceId/location/requests",
                            "POST",
                            JSONObject().put("request_id", locationRequestId),
                            MobileSession(this).token(),
                        )
                    }) {
                        locationRequestId = null
                        // The server's response replaces only the location section of the
                        // snapshot, and the notice depends on whether the request is still in
                        // progress.
                        data?.put("location", it)
                        notice = if (it.optJSONObject("request")?.optString("status") in
                            listOf("queued", "collecting")
                        ) "Location requested. Waiting for the target's report."
                        else "Location request status refreshed."
                    }
                },
                { load() },
                {
                    request({
                        api.request(
                            "/devices/$targetDeviceId/location",
                            "DELETE",
                            token = MobileSession(this).token(),
                        )
                    }) {
                        // Clearing also patches only the location section; no full reload follows.
                        data?.put("location", it)
                        notice = "Saved location cleared. Sharing on the target is unchanged."
                    }
                },
            )
            animatePage()
            return
        }
        if (showInventory) {
            DeviceInformationViews.addTo(
                this, content, data?.optJSONObject("inventory"),
            )
            animatePage()
            return
        }
        if (showActivity) {
            activityLog()
            animatePage()
            return
        }

        // Header panel for the Controls tab. The title prefers "Release pending" over readiness,
        // because ready() is false during a pending release.
        add(ui.panel(16).apply {
            addView(ui.section(
                if (ready()) "shield" else "device",
                if (device.optString("status") == "release_pending") "Release pending"
                else if (ready()) "Management enabled"
                else "Management setup needed",
            ))
            addView(ui.label(
                "Reported state · ${device.optString("last_seen_at").take(16).replace('T', ' ')} UTC",
                12,
                Palette.muted,
            ).apply { setPadding(0, dp(12), 0, 0) })
        })
        gap(16)
        // When commands are unavailable, explain why; the disconnect button appears only when the
        // server reports setup_required.
        if (!ready()) {
            note(
                if (device.optString("status") == "release_pending")
                    "Release is pending. Keep the target phone online. Its permanent device slot stays used after release."
                else
                    "On the target phone, open Connect this phone and enable remote management after Android Device Owner enrollment. Pairing alone cannot control the phone."
            )
            if (device.optString("management_status") == "setup_required") {
                gap(12)
                // Disconnect runs after confirmation and closes the screen on success; on failure
                // request() shows the error and the screen stays open.
                add(ui.button("Disconnect pairing", false, !busy) {
                    AlertDialog.Builder(this).setTitle("Disconnect this pairing?")
                        .setMessage(
                            "End this connection. The phone stays in your registration history and its permanent slot remains used. Android management, if configured separately, stays unchanged."
                        )
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Disconnect") { _, _ ->
                            request({
                                api.request(
                                    "/devices/$targetDeviceId/registration",
                                    "DELETE",
                                    token = MobileSession(this).token(),
                                )
                            }) { finish() }
                        }
                        .show()
                })
            }
        }
        gap(18)
        if (pendingCommands()) {
            note(
                "Waiting for the target phone to confirm the queued action. " +
                    "An offline phone will apply it when connected; restrictive commands expire after 10 minutes."
            )
            gap(16)
        }
        // Shown whenever a command is unconfirmed; the retry posts the stored object, so the
        // server sees the same request_id again.
        pendingRequest?.let { pending ->
            note("Delivery could not be confirmed. Retry this same request to avoid issuing it twice.")
            gap(10)
            add(ui.button("Retry same request", enabled = !busy) { sendExisting(pending) })
            gap(18)
        }
        // Trial note: an expired trial reports whether the target confirmed recovery for this
        // trial's id; an active trial reports whether the target saved the same lease the
        // feature() check requires.
        val trial = data?.optJSONObject("trial")
        if (trial?.optString("status") in listOf("active", "expired")) {
            note(
                if (trial?.optString("status") == "expired")
                    if (state?.optBoolean("trial_recovery_completed") == true &&
                        state.optString("trial_lease_id") == trial.optString("id")
                    )
                        "Trial ended. The target confirmed its DevicePilot restrictions were restored."
                    else
                        "Trial ended. The target has automatic local recovery; confirmation is pending. " +
                            "You can still use Unlock, Restore or Release."
                else if (state?.optBoolean("trial_recovery_completed") == true)
                    "The target already restored trial access. Buy a package to apply new restrictions. Restore and Release remain available."
                else if (
                    state?.optString("trial_lease_id") == trial?.optString("id") &&
                    state?.optString("trial_lease_expires_at") == trial?.optString("ends_at")
                )
                    "Signup trial · one target phone. The target saved its automatic recovery deadline."
                else
                    "Signup trial · one target phone. Update and sync the target to save its automatic expiry recovery deadline before applying restrictions."
            )
            gap(16)
        }

        // The restriction switches, message editor and app list are built only when the snapshot
        // has a state object.
        state?.let {
            // Each call passes the command type, the state key that reports the current value and
            // the feature name that gates turning the block on.
            control("Block camera", "Camera access", "camera", "camera_blocked", "camera_control", it)
            control("Block outgoing calls", "Emergency calls remain available", "calls", "calls_blocked", "outgoing_calls", it)
            control("Block Settings factory reset", "Does not prevent recovery-mode or hardware resets", "reset", "reset_blocked", "factory_reset_restriction", it)

            gap(22)
            add(ui.section("message", "Lock-screen message", "A clear message for the phone user"))
            gap(14)
            // Save is disabled on the field, so the text is refilled from the snapshot on each
            // render rather than restored by the view.
            val message = EditText(this).apply {
                contentDescription = "Lock-screen message"
                hint = "Owner or support message"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                filters = arrayOf(InputFilter.LengthFilter(500))
                setText(it.optString("message"))
                textSize = 15f
                setTextColor(Palette.text)
                setHintTextColor(Palette.muted)
                background = ui.inputBackground()
                setPadding(dp(14), dp(14), dp(14), dp(14))
                isSaveEnabled = false
                minLines = 2
                maxLines = 5
            }
            add(message)
            val counter = ui.label(
                getString(R.string.message_character_count, message.length()),
                12,
                Palette.muted,
            ).apply {
                gravity = Gravity.END
                setPadding(0, dp(6), 0, 0)
            }
            add(counter)
            gap(10)
            // Keeps the counter in step with typing; the initial count is set from the pre-filled
            // text above.
            message.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    counter.text = getString(R.string.message_character_count, s?.length ?: 0)
                }
            })
            // An empty value is always sent, even without the lock_screen_message feature, so an
            // existing message can be cleared; only a non-empty message is blocked by the plan
            // check.
            add(ui.button("Save message", enabled = !busy && ready() && !pendingCommands() && pendingRequest == null) {
                val value = message.text.toString().trim()
                if (value.isNotEmpty() && !feature("lock_screen_message")) {
                    notice =
                        "This plan does not include setting a message. You can still clear an existing one."
                    render()
                } else {
                    send("message", JSONObject().put("value", value))
                }
            })

            gap(22)
            add(ui.section("apps", "Apps & uninstall", "Visibility and removal controls"))
            gap(12)
            add(ui.label(
                "DevicePilot, Android system apps, the launcher, keyboards and communication essentials stay available. Release management before uninstalling DevicePilot itself.",
                13,
                Palette.muted,
            ))
            gap(12)
            // A missing apps array is treated as empty, which shows the "no manageable apps"
            // label.
            appList(it.optJSONArray("apps") ?: JSONArray())
        }

        gap(20)
        add(ui.section("restore", "Screen & recovery", "Restore access or end device management"))
        gap(16)
        // Both sections are built even when state is null; their buttons then stay disabled
        // because every flag reads as false.
        messageLockControls(state)
        nativeCredentialControls(state)
        // The Android lock relies on a credential already set on the target, so it is offered only
        // when the state reports secure_screen_lock.
        val nativeLockSupported = state?.optBoolean("secure_screen_lock") == true
        add(ui.button(
            "Lock Android screen",
            false,
            enabled = nativeLockSupported &&
                !busy &&
                ready() &&
                !pendingCommands() &&
                pendingRequest == null &&
                feature("screen_lock"),
        ) {
            AlertDialog.Builder(this).setTitle("Lock this phone's screen?")
                .setMessage(
                    "The phone user will need their existing PIN, pattern or password to unlock it. This app cannot bypass that credential."
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Lock screen") { _, _ -> send("lock", JSONObject(), true) }
                .show()
        })
        gap(12)
        add(ui.label(
            if (nativeLockSupported)
                "Uses the target's existing Android PIN, pattern or password. The display turns off, then asks for that credential when awakened."
            else
                "Android credential lock needs a PIN, pattern or password on the target. Open Connect this phone → Set Android screen PIN. Use managed message lock for a visible restriction screen.",
            12,
            Palette.muted,
        ))
        gap(16)
        // Restore and Release ignore pending commands and pendingRequest, so they stay usable
        // while other actions wait.
        add(ui.button("Restore all features", false, !busy && ready()) { send("restore", JSONObject()) })
        gap(12)
        add(ui.button("Release management", false, !busy && ready()) {
            AlertDialog.Builder(this).setTitle("Release management?")
                .setMessage(
                    "The target phone will restore DevicePilot restrictions and attempt non-wiping unenrollment supported by this private test build. The permanent device slot remains used after removal. Android may require administrator-assisted unenrollment. Keep the phone online."
                )
                .setNegativeButton("Keep managed", null)
                .setPositiveButton("Restore and release") { _, _ -> send("release", JSONObject(), true) }
                .show()
        })
        gap(24)
        animatePage()
    }

    /**
     * Builds the managed message lock panel. Locking needs support, approval, the screen_lock
     * feature and no outstanding command; unlocking needs only readiness, no busy state, and
     * either support or a reported lock.
     */
    private fun messageLockControls(state: JSONObject?) {
        val supported = state?.optBoolean("managed_lock_supported") == true
        val approved = state?.optBoolean("managed_lock_approved") == true
        // Any of the three flags counts as locked, so a lock that was requested but not yet
        // confirmed, or one in recovery, still shows as active.
        val locked = state?.optBoolean("managed_lock_requested") == true ||
            state?.optBoolean("managed_locked") == true ||
            state?.optBoolean("managed_lock_recovery_pending") == true
        add(ui.panel(18).apply {
            addView(ui.section("lock", "Managed message lock"))
            addView(ui.label(
                if (locked) "Reported: message lock active or recovery pending"
                else "Reported: message lock off",
                13,
                if (locked) Palette.coral else Palette.green,
            ).apply { setPadding(0, dp(14), 0, dp(10)) })
            addView(ui.label(
                "Keeps the target on a message screen, even without an Android PIN. Emergency calling and offline recovery stay available.",
                13,
                Palette.muted,
            ))
            if (!supported || !approved) {
                addView(ui.label(
                    if (!supported)
                        "Update the target app. This feature requires Android 10+ Device Owner enrollment and an emergency dialer."
                    else
                        "On the target, open Connect this phone → Set up managed message lock, approve it and choose a recovery code. Then refresh here.",
                    13,
                    Palette.muted,
                ).apply { setPadding(0, dp(12), 0, dp(8)) })
            }
            addView(ui.button(
                if (locked) "Update lock message" else "Lock with message",
                enabled = supported && approved && !busy && ready() &&
                    !pendingCommands() && pendingRequest == null && feature("screen_lock"),
            ) {
                val message = EditText(this@DeviceControlsActivity).apply {
                    hint = "Message to show on the phone"
                    contentDescription = "Managed lock message"
                    inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    filters = arrayOf(InputFilter.LengthFilter(500))
                    minLines = 3
                    maxLines = 7
                    // Pre-filled with the current lock message, falling back to the lock-screen
                    // message when the lock message is blank.
                    setText(
                        state?.optString("managed_lock_message").orEmpty()
                            .ifBlank { state?.optString("message").orEmpty() }
                    )
                }
                val dialog = AlertDialog.Builder(this@DeviceControlsActivity)
                    .setTitle("Lock this phone with a message?")
                    .setMessage(
                        "The phone will stay in a managed message screen until you unlock it or its user enters the local recovery code. No Android PIN is changed."
                    )
                    .setView(message)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Lock with message", null)
                    .create()
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val value = message.text.toString().trim()
                        if (value.isEmpty()) {
                            message.error = "Enter a message"
                            return@setOnClickListener
                        }
                        dialog.dismiss()
                        send(
                            "managed_lock",
                            JSONObject().put("locked", true).put("message", value),
                            true,
                        )
                    }
                }
                dialog.show()
            })
            // Unlock is allowed even with queued commands or an unconfirmed request.
            addView(ui.button(
                "Unlock phone",
                false,
                enabled = (supported || locked) && ready() && !busy,
            ) {
                // Dropping the unconfirmed command first stops its retry button from reappearing;
                // send() then stores the unlock command as the new pendingRequest.
                pendingRequest = null
                send(
                    "managed_lock",
                    JSONObject().put("locked", false).put("message", ""),
                    true,
                )
            })
        })
        gap(16)
    }

    /**
     * One restriction row: the reported state from state[key] drives both the label and the
     * switch, and toggling sends a command of the given type with blocked set to the new value.
     */
    private fun control(
        title: String, subtitle: String, type: String, key: String, feature: String, state: JSONObject,
    ) {
        add(ui.row().apply {
            setPadding(dp(14), dp(16), dp(14), dp(16))
            background = rounded(Color.WHITE, 20, this@DeviceControlsActivity, Palette.line)
            addView(ui.iconTile(if (type == "calls") "call" else type))
            addView(ui.column().apply {
                setPadding(dp(12), 0, dp(8), 0)
                addView(ui.label(title, 15, bold = true))
                addView(ui.label(subtitle, 12, Palette.muted).apply { setPadding(0, dp(5), 0, 0) })
                addView(ui.label(
                    if (state.optBoolean(key)) "Reported: blocked" else "Reported: allowed",
                    12,
                    if (state.optBoolean(key)) Palette.coral else Palette.green,
                    true,
                ).apply { setPadding(0, dp(7), 0, 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val toggle = Switch(context).apply {
                contentDescription = title
                // Set before the listener is attached, so filling in the reported value does not
                // send a command.
                isChecked = state.optBoolean(key)
                minimumWidth = dp(52)
                minimumHeight = dp(48)
                thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(Palette.coral, Palette.muted),
                )
                trackTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(0xFFE9B9AB.toInt(), Palette.line),
                )
                // Turning a block off is allowed whenever it is on, but turning it on requires the
                // plan feature; for example, with the camera unblocked and camera_control missing,
                // the switch is disabled.
                isEnabled = !busy && ready() && !pendingCommands() && pendingRequest == null &&
                    (isChecked || feature(feature))
                setOnCheckedChangeListener { _, value -> send(type, JSONObject().put("blocked", value)) }
            }
            addView(toggle)
        })
        gap(10)
    }

    /**
     * An empty list shows a single label. A search box is added only for more than four apps, and
     * the same column is refilled on each query change.
     */
    private fun appList(apps: JSONArray) {
        if (apps.length() == 0) {
            add(ui.label("No manageable user apps were reported by this phone.", 13, Palette.muted))
            return
        }
        val applications = ui.column()
        if (apps.length() > 4) {
            add(SearchView(this).apply {
                contentDescription = "Search reported apps"
                queryHint = "Search reported apps"
                isIconifiedByDefault = false
                background = rounded(Color.WHITE, 16, this@DeviceControlsActivity, Palette.line)
                tintText(this)
                // Cleared so the always-expanded search field does not take focus and open the
                // keyboard when the page is rebuilt.
                clearFocus()
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?) = false
                    // Returning true marks the change as handled; each keystroke rebuilds the list
                    // from the full apps array.
                    override fun onQueryTextChange(newText: String?) = true.also {
                        appListPopulate(applications, apps, newText.orEmpty())
                    }
                })
            })
            gap(12)
        }
        appListPopulate(applications, apps, "")
        add(applications)
    }

    /**
     * Rebuilds target from scratch with every app whose label or package contains the query,
     * ignoring case. An empty query matches every app because any string contains the empty
     * string; for example, "cam" matches label "Camera" and also a package containing "cam".
     */
    fun appListPopulate(target: LinearLayout, apps: JSONArray, query: String) {
        target.removeAllViews()
        var matches = 0
        for (index in 0 until apps.length()) {
            val app = apps.getJSONObject(index)
            val label = app.optString("label")
            val packageName = app.optString("package")
            if (
                label.contains(query, ignoreCase = true) ||
                packageName.contains(query, ignoreCase = true)
            ) {
                matches++
                target.addView(ui.panel(16).apply {
                    addView(ui.section("apps", label))
                    addView(ui.label(packageName, 11, Palette.muted).apply {
                        setPadding(0, dp(8), 0, dp(10))
                    })
                    addView(ui.label(
                        if (app.optBoolean("hidden")) "Reported: hidden" else "Reported: visible",
                        13,
                        Palette.muted,
                    ))
                    // Per-app gate shared by both buttons: no call running, device ready, nothing
                    // outstanding and the app reported as manageable.
                    val manageable = !busy && ready() && !pendingCommands() &&
                        pendingRequest == null && app.optBoolean("manageable")
                    addView(ui.button(
                        if (app.optBoolean("hidden")) "Show" else "Hide",
                        false,
                        enabled = manageable && (app.optBoolean("hidden") || feature("app_visibility")),
                    ) {
                        val payload = JSONObject()
                            .put("package", packageName)
                            .put("hidden", !app.optBoolean("hidden"))
                        // Showing is sent immediately; hiding asks for confirmation first.
                        if (app.optBoolean("hidden")) {
                            send("app_visibility", payload)
                        } else {
                            AlertDialog.Builder(this@DeviceControlsActivity)
                                .setTitle("Hide $label?")
                                .setMessage(
                                    "The app will be unavailable on the target until you show it again or restore features. DevicePilot and essential apps stay visible."
                                )
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Hide app") { _, _ ->
                                    send("app_visibility", payload)
                                }
                                .show()
                        }
                    })
                    // Read from the snapshot on each pass of the loop; both values are the same
                    // for every app.
                    val appControlSupported = data
                        ?.optJSONObject("state")
                        ?.optBoolean("app_uninstall_supported") == true
                    val policyApproved = data
                        ?.optJSONObject("state")
                        ?.optBoolean("uninstall_control_allowed") == true
                    addView(ui.label(
                        when {
                            !appControlSupported -> "Update the target app for uninstall controls."
                            !policyApproved -> "Uninstall control needs approval on the target phone."
                            app.optBoolean("uninstall_blocked") -> "Reported: uninstall blocked"
                            else -> "Reported: uninstall allowed"
                        },
                        12,
                        Palette.muted,
                    ).apply { setPadding(0, dp(12), 0, dp(8)) })
                    val blocked = app.optBoolean("uninstall_blocked")
                    addView(ui.button(
                        if (blocked) "Allow uninstall" else "Block uninstall",
                        false,
                        enabled = manageable && appControlSupported &&
                            (blocked || (policyApproved && feature("app_uninstall_control"))),
                    ) {
                        val payload = JSONObject()
                            .put("package", packageName)
                            .put("blocked", !blocked)
                        if (blocked) {
                            send("app_uninstall", payload)
                        } else {
                            AlertDialog.Builder(this@DeviceControlsActivity)
                                .setTitle("Protect $label from uninstall?")
                                .setMessage(
                                    "Android will prevent removal of this selected app while DevicePilot management is active. Allow uninstall, Restore features and Release management can remove this restriction."
                                )
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Block uninstall") { _, _ ->
                                    send("app_uninstall", payload)
                                }
                                .show()
                        }
                    })
                })
                // Spacer after each matching app; the empty-result label below is added only when
                // the loop matched nothing.
                target.addView(View(this), LinearLayout.LayoutParams(1, dp(10)))
            }
        }
        if (matches == 0) {
            target.addView(ui.label("No matching reported apps", 14, Palette.muted))
        }
    }

    /**
     * Applies the text colours to every TextView inside the view, walking child groups depth
     * first; used to reach the search field's internal text view.
     */
    private fun tintText(view: View) {
        if (view is TextView) {
            view.setTextColor(Palette.text)
            view.setHintTextColor(Palette.muted)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) tintText(view.getChildAt(index))
        }
    }

    /**
     * Lists at most the first 20 commands in the order the server returns them, each with a title
     * from its type and a status label and badge.
     */
    private fun activityLog() {
        add(ui.section("history", "Recent actions", "Queued, delivered and confirmed results"))
        gap(18)
        val commands = data?.optJSONArray("commands") ?: JSONArray()
        if (commands.length() == 0) {
            add(ui.panel(20).apply {
                addView(ui.iconTile("history"))
                addView(ui.label("No actions yet", 20, bold = true).apply { setPadding(0, dp(16), 0, dp(8)) })
                addView(ui.label(
                    "Commands for this phone will appear here. A queued action is confirmed only when the target reports its result.",
                    14,
                    Palette.muted,
                ))
            })
            return
        }
        // For example, 35 commands give min(35, 20) = 20 panels; 3 commands give 3.
        for (index in 0 until min(commands.length(), 20)) {
            val command = commands.getJSONObject(index)
            val status = command.optString("status")
            val title = when (command.optString("type")) {
                "camera" -> "Camera restriction"
                "calls" -> "Outgoing calls"
                "lock" -> "Android credential lock"
                "managed_lock" -> "Managed message lock"
                "reset" -> "Settings reset restriction"
                "message" -> "Android lock-screen message"
                "restore" -> "Restore features"
                "app_visibility" -> "App visibility"
                "app_uninstall" -> "App uninstall policy"
                "location_setting" -> "Android Location setting"
                "native_credential" -> "Android PIN/password proposal"
                "release" -> "Release management"
                else -> "Device action"
            }
            // Unknown statuses are shown with only the first letter upper-cased, for example
            // "failed" becomes "Failed"; an empty status stays empty.
            val representation = when (status) {
                "queued" -> "Queued"
                "delivered" -> if (command.optString("type") == "native_credential")
                    "Awaiting target approval" else "Sent to phone"
                "succeeded" -> "Target confirmed"
                else -> status.replaceFirstChar { character -> character.uppercase() }
            }
            add(ui.panel(18).apply {
                addView(ui.label(title, 16, bold = true))
                addView(ui.badge(
                    representation,
                    when {
                        status == "succeeded" -> "check"
                        status == "failed" -> "release"
                        else -> "history"
                    },
                ).apply { setPadding(dp(10), dp(7), dp(10), dp(7)) })
                // A result message is shown only when the result object has one.
                command.optJSONObject("result")?.optString("message")?.let {
                    addView(ui.label(it, 13, Palette.muted).apply { setPadding(0, dp(10), 0, 0) })
                }
            })
            gap(12)
        }
    }

    /**
     * Wraps a payload in a new command with a fresh random request_id; confirmed marks actions the
     * user approved in a dialog.
     */
    private fun send(type: String, payload: JSONObject, confirmed: Boolean = false) {
        val command = JSONObject()
            .put("type", type)
            .put("payload", payload)
            .put("request_id", UUID.randomUUID().toString())
            .put("confirmed", confirmed)
        sendExisting(command)
    }

    /**
     * Location tab's switch for the target's system Location setting. It is enabled only when the
     * target reports support, has approved the control and the plan has device_location.
     */
    private fun locationSettingControls(state: JSONObject?) {
        add(ui.panel(16).apply {
            addView(ui.section("location", "Android Location setting"))
            addView(ui.label(
                if (state?.optBoolean("location_setting_supported") == true)
                    "Changes the target's system Location setting. Sharing still needs its separate permission and visible service."
                else
                    "Remote Location on/off is unsupported on this target. Android 11+ and updated Device Owner enrollment are required.",
                13,
                Palette.muted,
            ).apply { setPadding(0, dp(10), 0, dp(10)) })
            addView(Switch(context).apply {
                setText(R.string.location_setting_enabled_label)
                contentDescription = "Target Location enabled"
                setTextColor(Palette.text)
                minimumHeight = dp(52)
                // Set before the listener is attached, so filling in the reported value does not
                // open the dialog.
                isChecked = state?.optBoolean("location_enabled") == true
                isEnabled = !busy && ready() && !pendingCommands() &&
                    state?.optBoolean("location_setting_supported") == true &&
                    state.optBoolean("location_control_approved") && feature("device_location")
                // A user toggle opens a dialog rather than sending at once; cancelling re-renders
                // so the switch returns to the reported value.
                setOnCheckedChangeListener { _, value ->
                    AlertDialog.Builder(context)
                        .setTitle(if (value) "Enable target Location?" else "Disable target Location?")
                        .setMessage(
                            "The target must have approved this control. This does not change location-sharing consent. Restore and release revert the setting saved before the first change."
                        )
                        .setNegativeButton("Cancel") { _, _ -> render() }
                        .setPositiveButton("Send change") { _, _ ->
                            send("location_setting", JSONObject().put("enabled", value), true)
                        }
                        .setOnCancelListener { render() }
                        .show()
                }
            })
            if (
                state?.optBoolean("location_setting_supported") == true &&
                !state.optBoolean("location_control_approved")
            ) addView(ui.label(
                "Approve Location setting control on the target phone first.",
                12,
                Palette.muted,
            ))
        })
        gap(16)
    }

    /**
     * Credential proposal controls. The propose button needs the server flag
     * native_credential_available plus target approval and support; any queued or delivered
     * proposal gets a cancel button.
     */
    private fun nativeCredentialControls(state: JSONObject?) {
        add(ui.label("Android PIN/password change", 17, bold = true))
        gap(8)
        add(ui.label(
            "The target must review each encrypted proposal and save the new credential. It persists after Restore, expiry and release. Trial accounts can use managed message lock; Android has no username field.",
            12,
            Palette.muted,
        ))
        gap(10)
        if (state?.optBoolean("native_credential_approved") != true) {
            add(ui.label(
                "On the updated target: Connect this phone → Allow Android credential requests.",
                12,
                Palette.muted,
            ))
            gap(8)
        }
        add(ui.button(
            "Propose Android PIN/password",
            false,
            enabled = !busy && ready() && !pendingCommands() && pendingRequest == null &&
                data?.optBoolean("native_credential_available") == true &&
                state?.optBoolean("native_credential_approved") == true &&
                state.optBoolean("native_credential_supported"),
        ) {
            AlertDialog.Builder(this).setTitle("Choose Android credential type")
                .setItems(arrayOf("PIN · 6–16 digits", "Password · 12–64 characters")) { _, index ->
                    nativeCredentialDialog(if (index == 0) "pin" else "password")
                }.show()
        })
        gap(10)
        val commands = data?.optJSONArray("commands") ?: JSONArray()
        // Takes the first outstanding native_credential command in array order; its server id
        // forms the cancel URL.
        val pending = (0 until commands.length()).map { commands.getJSONObject(it) }
            .firstOrNull {
                it.optString("type") == "native_credential" &&
                    it.optString("status") in listOf("queued", "delivered")
            }
        if (pending != null) {
            note(
                "Android credential proposal awaits target approval. Cancelling cannot undo a credential already applied."
            )
            gap(8)
            add(ui.button("Cancel credential proposal", false, !busy) {
                request({
                    api.request(
                        "/devices/$targetDeviceId/credential-requests/${pending.getString("id")}",
                        "DELETE",
                        token = MobileSession(this).token(),
                    )
                }) { notice = "Proposal cancelled if it had not already applied."; load() }
            })
            gap(10)
        }
    }

    /**
     * Collects a new credential twice plus a public message, checks them, then encrypts and posts
     * the proposal. It returns without showing anything when the snapshot has no state.
     */
    private fun nativeCredentialDialog(kind: String) {
        val state = data?.optJSONObject("state") ?: return
        val layout = ui.column(20)
        // Masked fields hold the credential itself; the unmasked one holds the public message.
        fun field(hint: String, masked: Boolean) = EditText(this).apply {
            this.hint = hint
            contentDescription = hint
            isSaveEnabled = false
            // The credential fields are excluded from autofill and from saved view state, so the
            // typed secret is not kept by the system.
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
            inputType = when {
                masked && kind == "pin" -> InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
                masked -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
            // The masked limit of 64 matches the longest valid password; the final check is done
            // by NativeCredentials.validValue below.
            filters = arrayOf(
                InputFilter.LengthFilter(if (masked) 64 else 500)
            )
            background = ui.inputBackground()
            setTextColor(Palette.text)
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        val value = field("New Android ${if (kind == "pin") "PIN" else "password"}", true)
        val confirm = field("Repeat new Android credential", true)
        val message = field("Public lock-screen message", false)
        layout.addView(value)
        layout.addView(confirm)
        layout.addView(message)
        val dialog = AlertDialog.Builder(this)
            .setTitle("Propose Android ${if (kind == "pin") "PIN" else "password"}")
            .setMessage(
                "The target must approve this proposal within five minutes. The server receives encrypted credential data. Do not put the credential in the public message."
            )
            .setView(layout).setNegativeButton("Cancel", null)
            .setPositiveButton("Send proposal", null).create()
        dialog.setOnShowListener {
            // Added once the window exists; FLAG_SECURE keeps the dialog out of screenshots and
            // screen recordings.
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Replaces the default positive handler so a failed check leaves the dialog open with
            // an error on the failing field.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val secret = value.text.toString()
                val visible = message.text.toString().trim()
                // Checks run in order: valid value, matching confirmation, then a non-empty
                // message; only the first failure is shown.
                if (!NativeCredentials.validValue(kind, secret)) {
                    value.error = "Use 6–16 digits, or a 12–64 character password without spaces."
                    return@setOnClickListener
                }
                if (secret != confirm.text.toString()) {
                    confirm.error = "Credentials do not match."
                    return@setOnClickListener
                }
                if (visible.isBlank()) {
                    message.error = "Enter the message to show."
                    return@setOnClickListener
                }
                // Both secret fields are cleared before the dialog closes; the secret then remains
                // only in the local variable captured by the work lambda.
                value.text.clear()
                confirm.text.clear()
                dialog.dismiss()
                // The same id is both the command's request_id and an input to the encryption, so
                // the ciphertext belongs to this one command.
                val requestId = UUID.randomUUID().toString()
                // Encryption runs as the work step on the background thread; its result is the
                // finished command, passed to sendExisting, which posts it as a second request. If
                // encryption or a missing key fails, no command is stored for retry.
                request({
                    JSONObject()
                        .put("type", "native_credential")
                        .put("request_id", requestId)
                        .put("confirmed", true)
                        .put(
                            "payload",
                            JSONObject()
                                .put("kind", kind)
                                .put("key_id", state.getString("native_credential_key_id"))
                                .put(
                                    "ciphertext",
                                    NativeCredentials.encrypt(
                                        state.getString("native_credential_public_key"),
                                        requestId,
                                        kind,
                                        secret,
                                    ),
                                )
                                .put("message", visible)
                        )
                }) { sendExisting(it) }
            }
        }
        dialog.show()
    }

    /**
     * Stores the command before posting it, so a failure leaves it available for the retry button;
     * on success it clears the store, sets a notice by command type and reloads.
     */
    private fun sendExisting(command: JSONObject) {
        pendingRequest = command
        request({
            api.request(
                "/devices/$targetDeviceId/commands",
                "POST",
                command,
                MobileSession(this).token(),
            )
        }, command) {
            pendingRequest = null
            notice = if (command.optString("type") == "native_credential")
                "Credential proposal sent. No change occurs until the target reviews and approves it."
            else
                "Action queued. Waiting for the target phone."
            // This runs after request() has already set busy to false, so load() is not skipped by
            // its busy check.
            load()
        }
    }

    /**
     * Fetches the full management snapshot. It does nothing while another request is running, and
     * on success it replaces data and adjusts notice and scroll based on what changed.
     */
    private fun load() {
        if (busy) return
        request({
            api.request("/devices/$targetDeviceId/management", token = MobileSession(this).token())
        }) { value ->
            val hadRequest = data?.optJSONObject("location")
                ?.optJSONObject("request")?.optString("status")
            data = value
            locationRefreshedAt = SystemClock.elapsedRealtime()
            // Replaces the "sent" notice once the newest credential command has left queued or
            // delivered; for example, a status of "failed" becomes "Android credential proposal:
            // failed."
            if (!showLocation && notice.startsWith("Credential proposal sent")) {
                val latest = value.optJSONArray("commands")
                    ?.let { commands -> (0 until commands.length()).map { commands.getJSONObject(it) } }
                    ?.firstOrNull { it.optString("type") == "native_credential" }
                if (latest != null && latest.optString("status") !in listOf("queued", "delivered"))
                    notice = "Android credential proposal: ${latest.optString("status")}. " +
                        "Check Activity for the target's confirmation."
            }
            val current = value.optJSONObject("location")
                ?.optJSONObject("request")?.optString("status")
            // Jumps to the top only when a location request moves into succeeded, so the new
            // result is visible; later reloads while it stays succeeded keep the scroll.
            if (
                showLocation &&
                hadRequest != "succeeded" &&
                current == "succeeded"
            ) previousScroll?.scrollTo(0, 0)
            // On the location tab, any notice is cleared once no request is in progress, including
            // the "Location requested" notice set earlier.
            if (
                showLocation && value.optJSONObject("location")
                    ?.optJSONObject("request")?.optString("status") !in
                listOf("queued", "collecting")
            ) notice = ""
            // A released device takes no commands, so the unconfirmed command is dropped.
            if (value.optJSONObject("device")?.optString("status") == "released")
                pendingRequest = null
        }
    }

    /**
     * Runs work on the worker thread and success or failure on the main thread. It renders once at
     * the start to show the busy state and again after the result. The command argument is passed
     * only for command posts, so only those can clear pendingRequest on failure.
     */
    private fun request(work: () -> JSONObject, command: JSONObject? = null, success: (JSONObject) -> Unit) {
        busy = true
        val expected = ++epoch
        // Runs before the work starts so buttons are disabled while the call is in flight.
        render()
        worker.execute {
            val outcome = runCatching(work)
            runOnUiThread {
                // A result from a destroyed activity, or one older than the latest request, is
                // dropped without touching busy or notice.
                if (isDestroyed || expected != epoch) return@runOnUiThread
                busy = false
                outcome.onSuccess(success).onFailure {
                    val failure = it as? ApiFailure
                    // A definite client-side rejection (a non-zero status below 500) of the command
                    // itself means the server handled it, so there is nothing to retry. Status 0, 5xx
                    // and failures of other calls keep pendingRequest so the same request_id can be resent.
                    if (command != null && failure != null && failure.status != 0 && failure.status < 500) pendingRequest = null
                    // The server's message is shown when the failure is an ApiFailure with a
                    // message; anything else shows the generic text.
                    notice = failure?.message ?: "Could not load this device. Please retry."
                }
                render()
            }
        }
    }

    /**
     * Appends to the current content column, keeping the view's own LinearLayout params if it has
     * them and otherwise filling the width with wrapped height.
     */
    private fun add(view: View) {
        content.addView(view, view.layoutParams as? LinearLayout.LayoutParams
            ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Vertical spacer one pixel wide whose height is dp(height).
     */
    private fun gap(height: Int) = add(View(this).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(height))
    })

    /**
     * The key includes whether data has loaded, so the first render after a load counts as a new
     * page even on the same tab.
     */
    private fun animatePage() {
        val page = "$targetDeviceId/$showInventory/$showActivity/$showLocation/${data != null}"
        UiMotion.enter(content, motionPage != page)
        motionPage = page
    }

    /**
     * Adds an information row: an icon, then the text in a column that takes the remaining width
     * and wraps.
     */
    private fun note(text: String) {
        add(ui.row().apply {
            gravity = Gravity.TOP
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = rounded(Palette.pale, 18, this@DeviceControlsActivity)
            addView(ui.icon("info", Palette.green, 20))
            addView(
                ui.label(text, 13, Palette.green).apply { setPadding(dp(10), 0, 0, 0) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
        })
    }

}
