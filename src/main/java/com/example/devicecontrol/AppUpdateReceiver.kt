/*
 * Turns package-installer status broadcasts for a pending update into states recorded through
 * AppUpdates. Broadcasts for another session are ignored. An approval request is saved and the
 * session stays open, while success or any failure records a final state and finishes the session.
 */
package com.example.devicecontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class AppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // init runs before the stored session is read; a negative session means none is active,
        // and a missing extra defaults to -2, which cannot match.
        AppUpdates.init(context); val session = AppUpdates.session(context); if (session < 0 || intent.getIntExtra("update_session", -2) != session) return
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The session is not finished here, whether or not the confirmation intent could be
            // saved.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> if (AppUpdates.saveConfirmation(context, intent.getParcelableExtra(Intent.EXTRA_INTENT))) AppUpdates.set(context, "approval", "Android approval is required. Tap Continue installation to review it.") else AppUpdates.set(context, "error", "Could not save Android's approval request. Retry the update.")
            PackageInstaller.STATUS_SUCCESS -> { AppUpdates.set(context, "complete", "Update installed. Open DevicePilot to continue.", 100); AppUpdates.finishSession(context) }
            else -> {
                // Codes without their own text, including plain STATUS_FAILURE, fall back to the
                // compatibility message.
                val message = when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) { PackageInstaller.STATUS_FAILURE_BLOCKED -> "Android blocked this update. Review the system warning or contact support."; PackageInstaller.STATUS_FAILURE_CONFLICT -> "This update conflicts with the installed app. Contact support."; PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "Android could not install this update. Check compatibility and try again."; PackageInstaller.STATUS_FAILURE_STORAGE -> "There is not enough storage to install the update. Free space and retry."; PackageInstaller.STATUS_FAILURE_ABORTED -> "Installation was cancelled. You can try again."; else -> "Android could not install this update. Check compatibility and try again." }
                AppUpdates.set(context, "error", message); AppUpdates.finishSession(context)
            }
        }
    }
}
