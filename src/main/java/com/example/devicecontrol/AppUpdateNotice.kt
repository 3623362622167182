/*
 * Shows either an update banner or a plain button that opens the update screen, and re-checks once
 * a second while attached to a window. drawNotice combines the release code, the banner decision
 * and the update stage into a signature. It rebuilds its children only when that signature
 * changes. Snooze state is kept in the "app_updates" shared preferences and written by the Later
 * action.
 */
package com.example.devicecontrol

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout

/**
 * The poll runnable starts on attach and is removed on detach, so no redraws are queued for a
 * detached view.
 */
internal class AppUpdateNotice(context:Context):LinearLayout(context) { private val main = Handler(Looper.getMainLooper()); private var rendered = ""; private val poll = object:Runnable { override fun run() { drawNotice(); main.postDelayed(this,1000) } }
    init { orientation = VERTICAL }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); main.post(poll) }
    override fun onDetachedFromWindow() { main.removeCallbacks(poll); super.onDetachedFromWindow() }
    private fun drawNotice() {
        val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        val release = AppUpdates.release
        // With no release the code is 0, which never exceeds the installed version code, so the
        // banner stays hidden.
        val candidate = release?.code ?: 0L
        // Shown only for release codes above the installed version, and only when this release is
        // not snoozed or its snooze has ended.
        val showUpdate = candidate > BuildConfig.VERSION_CODE &&
            (prefs.getLong("snoozed_code", 0L) != candidate || prefs.getLong("snoozed_until", 0L) < System.currentTimeMillis())
        // For example, "57/true/idle" stays the same between polls, so the early return skips
        // rebuilding.
        val signature = "$candidate/$showUpdate/" + AppUpdates.stage
        if (rendered == signature) return
        rendered = signature
        removeAllViews()
        val ui = Design(context)
        // After Later, the direct drawNotice call sees showUpdate as false, so the banner is
        // swapped for the button right away.
        if (showUpdate) {
            val panel = ui.panel(18, "check")
            panel.addView(ui.section("refresh", "Update available", "DevicePilot ${release!!.name}"))
            panel.addView(ui.button("Update now", false) { openUpdates(this) })
            // Hide this release for a day.
            panel.addView(ui.textAction("Later") { prefs.edit().putLong("snoozed_code", candidate).putLong("snoozed_until", System.currentTimeMillis() + 86_400_000L).apply(); drawNotice() })
            addView(panel)
        } else {
            // Without the banner, the button label shows whether an update is running or waiting
            // for approval.
            val label = if (AppUpdates.working || AppUpdates.stage in listOf("installing", "approval")) "View app update progress" else "App updates"
            addView(ui.button(label, false) { openUpdates(this) })
        }
    }
    private fun openUpdates(view: AppUpdateNotice) {
        val intent = Intent(view.context, AppUpdateActivity::class.java)
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (view.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        view.context.startActivity(intent)
    }
}
