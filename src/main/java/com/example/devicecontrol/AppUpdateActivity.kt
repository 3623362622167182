/*
 * Shows the in-app update screen and rebuilds its whole view tree from the shared AppUpdates state
 * whenever that state changes. While the activity is resumed, a main-thread runnable polls every
 * 500 ms. It packs stage, message, percent, the two flags and the installer session progress into
 * one string, and calls render only when that string differs. render picks the buttons from the
 * stage: cancel a download, install (with a permission detour), system approval, install status,
 * or check and download. Button handlers change AppUpdates and call render at once instead of
 * waiting for the next poll.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

internal class AppUpdateActivity : Activity() {
    /**
     * Design is created in onCreate before the first render, so render cannot run earlier.
     */
    private lateinit var ui:Design
    private val main = Handler(Looper.getMainLooper())
    private var rendered = ""
    /**
     * The runnable reposts itself; onResume starts it and onPause removes it, so polling stops
     * while the screen is hidden.
     */
    private val poll = object:Runnable { override fun run() {
        val live = AppUpdates.stage == "installing"
        // Session progress is read only while installing, so a changing install fraction can
        // trigger a redraw even when the AppUpdates fields stay the same.
        val progress = if (live) packageManager.packageInstaller.getSessionInfo(AppUpdates.session(this@AppUpdateActivity))?.progress else null
        val state = "${AppUpdates.stage}/${AppUpdates.message}/${AppUpdates.percent}/${AppUpdates.checking}/${AppUpdates.working}/$progress"
        if (state != rendered) { rendered = state; render() }
        main.postDelayed(this, 500)
    } }
    /**
     * Only an idle stage starts an automatic check on open; any other stage is shown as it stands.
     */
    override fun onCreate(savedInstanceState:Bundle?) { super.onCreate(savedInstanceState); ui = Design(this); AppUpdates.init(this); render(); if (AppUpdates.stage == "idle") AppUpdates.check(this, true) }
    /**
     * Clearing rendered forces the first poll after resuming to redraw, which picks up changes
     * made while paused.
     */
    override fun onResume() { super.onResume(); rendered = ""; main.post(poll) }
    override fun onPause() { main.removeCallbacks(poll); super.onPause() }
    private fun render() {
        // Each call builds a new root and replaces the content view, so nothing from the previous
        // render survives.
        val root = ui.column(); root.background = ForestBackground(this)
        // Keep controls clear of the system bars.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        val content = ui.column(24)
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(content) }); setContentView(root)
        content.addView(ui.iconButton("back", "Back") { finish() }); content.gap(this)
        content.addView(ui.section("refresh", "DevicePilot updates", "Keep your app current")); content.gap(this)
        content.addView(ui.label("App update", 30, bold = true)); content.gap(this)
        content.addView(ui.label("Installed version ${BuildConfig.VERSION_NAME}", 14, Palette.muted)); content.gap(this)
        // The version chip and notes appear only when a release is known and
        // AppUpdates.available() accepts it.
        AppUpdates.release?.let { if (AppUpdates.available()) {
            content.addView(ui.chip("NEW VERSION · ${it.name}")); content.gap(this)
            if (it.notes.isNotBlank()) { content.addView(ui.label(it.notes)); content.gap(this) }
        } }
        val stage = AppUpdates.stage
        val status = ui.panel()
        status.addView(ui.label(if (AppUpdates.checking) "Checking for updates…" else AppUpdates.message, 17, if (stage == "error") Palette.error else Palette.text, true).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE })
        // The progress bar is shown only for a running check and the four busy stages; other
        // stages get the status text alone.
        if (AppUpdates.checking || stage in listOf("downloading", "verifying", "staging", "installing")) {
            status.addView(View(this), LinearLayout.LayoutParams(1, dp(18)))
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                val info = packageManager.packageInstaller.getSessionInfo(AppUpdates.session(this@AppUpdateActivity))
                val installing = stage == "installing"
                // While installing, the session's 0–1 fraction is scaled to percent, so 0.42
                // becomes 42; a missing session gives -1, which makes the bar indeterminate. Other
                // stages use AppUpdates.percent.
                val installPercent = if (installing) info?.progress?.times(100)?.toInt() ?: -1 else AppUpdates.percent
                val indeterminate = installPercent < 0 || AppUpdates.checking || stage == "verifying"
                isIndeterminate = indeterminate
                // Clamping keeps -1 or any out-of-range value inside the bar's 0–100 range.
                setProgress(installPercent.coerceIn(0, 100))
                contentDescription = if (indeterminate) "Update in progress" else "Update progress $progress percent"
            }
            status.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)))
            if (stage == "installing") status.addView(ui.label("Android is processing the update. The app may close when it is replaced.", 13, Palette.muted))
        }
        content.addView(status); content.gap(this)
        if (stage == "downloading") content.addView(ui.button("Cancel download", false, !AppUpdates.cancelled) { AppUpdates.cancel(); render() })
        else if (stage == "ready") content.addView(ui.button("Install update", enabled = !AppUpdates.working) {
            // A device owner app, or one already allowed to install packages, goes straight to
            // install. Otherwise the user is sent to this package's unknown-sources settings page,
            // and if that page cannot open, the stage becomes error.
            if (!getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(packageName) && !packageManager.canRequestPackageInstalls()) runCatching { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }.onFailure { AppUpdates.set(this, "error", "Installation permission is unavailable on this phone. Contact support.") }
            else AppUpdates.install(this)
            render() })
        else if (stage == "approval") {
            content.addView(ui.button("Continue installation") {
                val intent = AppUpdates.confirmation
                if (intent == null) AppUpdates.set(this, "error", "Installation approval was interrupted. Retry the update.")
                else runCatching {
                    // Only hand the approval intent to a system (or updated system) app.
                    val info = packageManager.resolveActivity(intent, 0) ?: error("Installation approval unavailable")
                    val app = info.activityInfo.applicationInfo
                    // check throws unless the resolved app has the system or updated-system flag;
                    // the throw lands in onFailure, which sets the error stage instead of starting
                    // the intent.
                    check(app.flags and (android.content.pm.ApplicationInfo.FLAG_SYSTEM or android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    startActivity(intent)
                }.onFailure { AppUpdates.set(this, "error", "Android could not open installation approval. Retry the update.") }
                render()
            }); content.gap(this); content.addView(ui.button("Cancel installation", false) { AppUpdates.retry(this); render() })
        } else if (stage == "installing") {
            // Clearing rendered and redrawing re-reads the session progress on demand.
            content.addView(ui.button("Refresh installation status", false) { rendered = ""; render() }); content.gap(this)
            content.addView(ui.button("Cancel / retry installation", false, !AppUpdates.working) { AppUpdates.retry(this); render() })
        } else if (AppUpdates.working || AppUpdates.checking) Unit else {
            if (AppUpdates.available()) { content.addView(ui.button("Download update") { runCatching { AppUpdateDownloadService.start(this) }.onFailure { AppUpdates.set(this, "error", "The update download could not start. Keep this screen open and try again.") }; render() }); content.gap(this) }
            // Both the normal check and the retry after an error go through AppUpdates.retry.
            content.addView(ui.button(if (stage == "error") "Retry update check" else "Check for updates", false) { AppUpdates.retry(this); render() })
        }
        content.gap(this); content.addView(ui.label("Downloads stay in DevicePilot. Android may require installation permission, approval or a security review. If Android flags an update, contact support.", 13, Palette.muted))
        if (stage == "ready") { content.gap(this); content.addView(ui.label("If Android asks, allow DevicePilot to install this update, then return here and tap Install update.", 13, Palette.muted)) }
    }
    /**
     * Adds a spacer 1 px wide and 18 dp tall between stacked views.
     */
    private fun LinearLayout.gap(activity: Activity) = addView(View(activity), LinearLayout.LayoutParams(1, activity.dp(18)))
}
