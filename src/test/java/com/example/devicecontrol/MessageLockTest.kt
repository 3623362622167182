/*
 * Tests the managed message lock on the target phone. The target approves the lock with a recovery
 * code, and then an owner command or a direct call locks the phone into ManagedLockActivity; an
 * unlock or the right offline code releases it. While the phone is locked, lock task allows this
 * app and the phone app, the lock activity is the persistent HOME, and any other screen of the app
 * hands over to the lock screen. The helpers read these Android states back.
 */
package com.example.devicecontrol

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.widget.EditText
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 19 (managed message lock on the target) and 26 (redirect to the lock from any screen). */
class MessageLockTest : PairedPhoneTest() {
    @Before
    fun emergencyDialer() {
        // Registers com.android.phone's emergency dialer as the default handler of the DIAL
        // action, so the lock screen's emergency button has an activity to start.
        val phone = ApplicationInfo().apply { packageName = "com.android.phone" }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.android.phone.EmergencyDialer.DIAL"),
            ResolveInfo().apply {
                isDefault = true
                activityInfo = ActivityInfo().apply { packageName = phone.packageName; name = "com.android.phone.EmergencyDialer"; applicationInfo = phone }
            },
        )
    }

    /**
     * True whenever the system reports any lock task mode, pinned or locked.
     */
    private fun pinned() = app.getSystemService(ActivityManager::class.java).lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

    /** The persistent preferred activities this app set (HOME while locked). */
    private fun homes() = mutableListOf<ComponentName>().also {
        // The shadow fills the list with the components this package set as persistent preferred
        // activities; the list of filters is thrown away.
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), it, app.packageName)
    }

    /** Types [code] into the code field of the dialog shown last and taps its positive button. */
    private fun enterCode(code: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The lock screen that ManagedScreenLock.launch() started. */
    private fun lockScreen(): ManagedLockActivity {
        // Takes the next started intent, which consumes it, checks that it targets the lock
        // activity and builds that activity from it.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ManagedLockActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(ManagedLockActivity::class.java, started).setup().get()
    }

    /**
     * Queues a confirmed managed_lock command as the owner, with a fresh request_id each time.
     */
    private fun ownerLock(locked: Boolean, message: String = "") = MobileApi().request(
        "/devices/${deviceId()}/commands", "POST",
        JSONObject().put("type", "managed_lock").put("payload", JSONObject().put("locked", locked).put("message", message))
            .put("request_id", UUID.randomUUID().toString()).put("confirmed", true),
        MobileSession(app).token(),
    )

    @Test
    fun approvedLockShowsTheMessageKeepsEmergencyCallsAndUnlocks() {
        val target = managedPhone()
        click(target, "Set up managed message lock")
        // The code entered here becomes the recovery code.
        enterCode("246810")
        waitForText(target, "Managed message lock approved.")
        assertTrue(backend.devices.single().getJSONObject("state").getBoolean("managed_lock_approved"))

        ownerLock(true, "Homework first. Call Mum if you need anything.")
        phoneSync()
        val lock = lockScreen()
        waitForText(lock, "Homework first. Call Mum if you need anything.")
        assertTrue(ManagedScreenLock(app).locked())
        // Lock task allows only this app and the phone app, in that order, and HOME resolves to
        // the lock screen.
        assertEquals(listOf(app.packageName, "com.android.phone"), dpm.getLockTaskPackages(admin).toList())
        assertEquals(listOf(ManagedLockActivity::class.java.name), homes().map { it.className })

        click(lock, "Phone & emergency calls")
        // The emergency button starts the dialer action registered in emergencyDialer.
        assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(lock).nextStartedActivity.action)

        ownerLock(false)
        phoneSync()
        // The unlock command finishes the lock screen and undoes each Android change, and the
        // server records the command's success and that the lock is no longer requested.
        assertTrue(lock.isFinishing)
        assertFalse(pinned())
        assertTrue(dpm.getLockTaskPackages(admin).isEmpty())
        assertTrue(homes().isEmpty())
        assertEquals("succeeded", commands().last().getString("status"))
        assertFalse(backend.devices.single().getJSONObject("state").getBoolean("managed_lock_requested"))
    }

    @Test
    fun lockNeedsApprovalAndOnlyTheRightRecoveryCodeUnlocksOffline() {
        makeOwner()
        val control = ManagedScreenLock(app)
        // Without approval, lock throws with this message, records no request and starts no
        // activity.
        val refused = runCatching { control.lock("Come home") }.exceptionOrNull()
        assertEquals("The target has not approved managed message lock.", refused?.message)
        assertFalse(control.requested())
        assertTrue(shadowOf(app).nextStartedActivity == null)

        control.approve("135790")
        control.lock("Come home")
        val lock = lockScreen()
        click(lock, "Offline recovery")
        // One digit off: the error shows, and the phone stays locked and approved.
        enterCode("135791")
        waitForText(lock, "The recovery code is not correct.")
        assertTrue(control.locked())
        assertTrue(control.approved())

        click(lock, "Offline recovery")
        enterCode("135790")
        waitFor("the lock screen to close") { lock.isFinishing }
        assertFalse(control.requested())
        assertFalse(pinned())
        // Recovery withdraws approval, so no new lock can start until the user approves again.
        assertFalse(control.approved())
        assertTrue(runCatching { control.lock("Again") }.isFailure)
    }

    @Test
    fun anyOtherScreenHandsOverToTheLockWhileLocked() {
        makeOwner()
        ManagedScreenLock(app).approve("864200")
        ManagedScreenLock(app).lock("Phone break until 6 pm")
        // Clears the lock screen's start so that the next assertion sees only the redirect.
        shadowOf(app).clearNextStartedActivities()

        // Creating another screen while the phone is locked finishes that screen at once and
        // starts the lock activity.
        val other = Robolectric.buildActivity(DeviceInformationActivity::class.java).create().get()
        assertTrue(other.isFinishing)
        assertEquals(ManagedLockActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        ManagedScreenLock(app).unlock()
        // After the unlock, the same screen stays open.
        val after = Robolectric.buildActivity(DeviceInformationActivity::class.java).create().get()
        assertFalse(after.isFinishing)
    }
}
