/*
 * Opens the local policy console from the Account tab and checks each control, once as Device
 * Owner and once without. The checks read the shadowed DevicePolicyManager and the history in
 * ProfileStore. history() returns titles newest first, so the expected lists run in reverse order
 * of the taps.
 */
package com.example.devicecontrol

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.UserManager
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 16: the local policy test console, opened from the Account tab. */
class PolicyConsoleTest : ControllerScreens() {
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = ComponentName(app, DeviceAdminReceiver::class.java)
    private val guidance = "Enroll this test device as Device Owner first"

    /**
     * Asserts that the Account tab starts MainActivity, then builds the console from that same
     * intent.
     */
    private fun console(): MainActivity {
        val owner = workspace().get()
        click(owner, "Account")
        click(owner, "Open test console")
        val opened = shadowOf(owner).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
    }

    /**
     * single() requires exactly one switch to carry the title.
     */
    private fun switch(screen: MainActivity, title: String) =
        views(screen.window.decorView).filterIsInstance<Switch>().single { it.contentDescription == title }

    private fun history() = ProfileStore(app).history().map { it.title }

    @Test
    fun deviceOwnerChangesReachThePhoneAndHistory() {
        shadowOf(dpm).setDeviceOwner(admin)
        val screen = console()
        assertTrue(screenText(screen).contains("DEVICE OWNER"))
        type(screen, "Name", "Test bench")
        type(screen, "Organization", "QA")
        click(screen, "Save profile")
        // Saving the profile creates a reference, which the screen then shows.
        val reference = ProfileStore(app).read()!!.reference
        assertTrue(screenText(screen).contains("Reference $reference"))

        switch(screen, "Block camera").performClick()
        assertTrue(dpm.getCameraDisabled(admin))
        switch(screen, "Block outgoing calls").performClick()
        assertTrue(dpm.getUserRestrictions(admin).getBoolean(UserManager.DISALLOW_OUTGOING_CALLS))
        // Blocking outgoing calls leaves the camera switch as it was.
        assertTrue(switch(screen, "Block camera").isChecked)
        type(screen, "Lock-screen message", "Call the lab")
        click(screen, "Save message")
        assertEquals("Call the lab", dpm.deviceOwnerLockScreenInfo.toString())
        assertEquals(listOf("Lock-screen message set", "Outgoing calls blocked", "Camera blocked", "Profile saved"), history())
        assertTrue(screenText(screen).contains("Outgoing calls blocked"))

        // Lock now refuses without a screen credential; nothing is recorded for it.
        click(screen, "Lock now")
        // Locking is refused while the keyguard reports no secure credential.
        assertTrue(screenText(screen).contains("Set a PIN, pattern or password"))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Once the keyguard reports secure, the lock goes through and is recorded as "Screen
        // locked".
        click(screen, "Lock now")

        click(screen, "Restore controls")
        assertFalse(dpm.getCameraDisabled(admin))
        // Restore clears the camera block, the call restriction and the lock-screen message
        // together.
        assertFalse(dpm.getUserRestrictions(admin).getBoolean(UserManager.DISALLOW_OUTGOING_CALLS))
        assertEquals(null, dpm.deviceOwnerLockScreenInfo)
        // take(2) holds the two newest entries, with the restore above the lock.
        assertEquals(listOf("Controls restored", "Screen locked"), history().take(2))
        assertFalse(switch(screen, "Block camera").isChecked)
        // The reference stays the same when the profile is saved again.
        click(screen, "Save profile")
        assertEquals(reference, ProfileStore(app).read()!!.reference)
    }

    @Test
    fun phoneThatIsNotDeviceOwnerGetsGuidance() {
        val screen = console()
        // No Device Owner is set in this test, and the console says so.
        assertTrue(screenText(screen).contains("NOT DEVICE OWNER"))
        switch(screen, "Block camera").performClick()
        assertTrue(screenText(screen).contains(guidance))
        // The switch does not stay on after a refused change.
        assertFalse(switch(screen, "Block camera").isChecked)
        click(screen, "Restore controls")
        // Restore reports the guidance for each control instead of changing it.
        assertTrue(screenText(screen).contains("Camera: $guidance"))
        assertTrue(screenText(screen).contains("Lock-screen message: $guidance"))
        // Refused changes add nothing to history.
        assertEquals(emptyList<String>(), history())
        assertTrue(screenText(screen).contains("No changes recorded yet."))
    }
}
