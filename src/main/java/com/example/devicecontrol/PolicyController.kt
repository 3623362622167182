/*
 * Wraps DevicePolicyManager so the app, while it is device owner, can read and toggle camera
 * blocking and the outgoing-call and factory-reset restrictions, set the lock-screen owner
 * message, and lock the screen. Every setter and lockNow first calls requireOwner, which throws
 * IllegalStateException when the app is not device owner, so callers must expect exceptions.
 * readState does not throw in that case and returns an all-false state instead. restoreControls
 * runs each setter with its off value and collects the failures rather than stopping at the first
 * one.
 */
package com.example.devicecontrol

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager

class PolicyController(context: Context) {
    private val keyguard = context.getSystemService(KeyguardManager::class.java)
    private val packageName = context.packageName
    private val manager = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(context, DeviceAdminReceiver::class.java)

    fun readState(): PolicyState {
        // A non-owner gets an all-false state with an empty message, and no admin query is made.
        if (!manager.isDeviceOwnerApp(packageName)) {
            return PolicyState(false, false, false, false, "")
        }
        val restrictions = manager.getUserRestrictions(admin)
        return PolicyState(
            isOwner = true,
            cameraBlocked = manager.getCameraDisabled(admin),
            callsBlocked = restrictions.getBoolean(UserManager.DISALLOW_OUTGOING_CALLS),
            resetBlocked = restrictions.getBoolean(UserManager.DISALLOW_FACTORY_RESET),
            lockScreenMessage = manager.deviceOwnerLockScreenInfo?.toString().orEmpty(),
        )
    }

    private fun requireOwner() {
        // Each public setter and lockNow call this before touching the manager, so a non-owner
        // fails here with this text and not inside DevicePolicyManager.
        check(manager.isDeviceOwnerApp(packageName)) {
            "Enroll this test device as Device Owner first. Installing the app alone does not grant management access."
        }
    }

    fun setCameraBlocked(blocked: Boolean) {
        requireOwner()
        manager.setCameraDisabled(admin, blocked)
    }

    fun setCallsBlocked(blocked: Boolean) = restriction(UserManager.DISALLOW_OUTGOING_CALLS, blocked)

    fun setResetBlocked(blocked: Boolean) = restriction(UserManager.DISALLOW_FACTORY_RESET, blocked)

    private fun restriction(key: String, blocked: Boolean) {
        requireOwner()
        // One helper serves both restrictions: true adds the key and false clears it.
        if (blocked) manager.addUserRestriction(admin, key) else manager.clearUserRestriction(admin, key)
    }

    fun setLockScreenMessage(message: String) {
        requireOwner()
        val value = message.trim()
        // The input is trimmed and a blank result is sent as null, which clears the message, so "
        // " removes it instead of setting whitespace.
        manager.setDeviceOwnerLockScreenInfo(admin, value.takeIf { it.isNotEmpty() })
    }

    fun lockNow() {
        requireOwner()
        // Locking is refused when no PIN, pattern or password is set, and this message is thrown
        // instead.
        if (!keyguard.isDeviceSecure) {
            throw IllegalStateException(
                "Set a PIN, pattern or password on the target phone first, " +
                    "or use managed message lock. Android screen lock only turns " +
                    "the display off without a screen credential."
            )
        }
        manager.lockNow()
    }

    fun restoreControls(): List<String> {
        val failures = mutableListOf<String>()
        listOf(
            "Camera" to { setCameraBlocked(false) },
            "Outgoing calls" to { setCallsBlocked(false) },
            "Factory reset in Settings" to { setResetBlocked(false) },
            "Lock-screen message" to { setLockScreenMessage("") },
        ).forEach { (label, update) ->
            runCatching(update).onFailure { failures.add("$label: ${it.message ?: "Could not restore"}") }
        }
        return failures
    }
}
