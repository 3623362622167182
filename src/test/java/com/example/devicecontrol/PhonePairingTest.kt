/*
 * Pairs this phone as a target in three ways: by typed code, by opened link and by Android
 * provisioning extras. It then checks that a removed phone can reconnect into its old slot only
 * from the same Android id. Each path ends in connect(). The assertions read the stored
 * AgentSession and the backend's invitation and device records.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 17 (connect by code, link or provisioning invitation) and job 25 (Android provisioning). */
class PhonePairingTest : PairedPhoneTest() {
    @Test
    fun connectByCodeAfterRefusingBadForms() {
        val invitation = invite(registerCustomer())
        val screen = pairingScreen()
        // "AB-12" is shorter than a code. The invitation stays pending afterward, so the attempt
        // never used it.
        type(screen, "Pairing code", "AB-12")
        agree(screen)
        click(screen, "Connect")
        waitForText(screen, "Enter the 10-character pairing code")
        assertEquals("pending", backend.invitations.single().getString("status"))

        // A shared code may come lowercase and split in two.
        connect(screen, invitation.getString("code").lowercase().chunked(5).joinToString("-"))
        // The stored session names the owner and holds the two parts the backend keeps as the
        // agent credential: installation_id and secret, joined by a dot.
        val session = AgentSession(app).read()!!
        assertEquals("Owner", session.getString("customer_name"))
        assertTrue(screenText(screen).contains("Account owner: Owner"))
        val device = backend.devices.single()
        assertEquals(session.getString("installation_id") + "." + session.getString("secret"), device.getString("agent_credential"))
        assertEquals("used", backend.invitations.single().getString("status"))
        // This test never makes the app Device Owner, so the new device still needs management
        // setup.
        assertEquals("setup_required", device.getString("management_status"))
    }

    @Test
    fun connectByLink() {
        val link = invite(registerCustomer()).getString("setup_link")
        // The opened link hands its invitation to the pairing screen once, not again on recreation.
        val customerApp = Robolectric.buildActivity(ControllerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // The link starts the pairing screen with the link itself as its "invitation" extra.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(link, started.getStringExtra("invitation"))
        customerApp.recreate()
        assertNull(shadowOf(app).nextStartedActivity)
        connect(pairingScreen(started))
        assertEquals(true, AgentSession(app).read()!!.getBoolean("paired"))
        // The used invitation now points at the connected device.
        assertEquals(backend.devices.single().getInt("id"), backend.invitations.single().getInt("device_id"))
    }

    @Test
    fun provisioningInvitationConnectsThePhone() {
        val invitation = invite(registerCustomer())
        // Only the token part of the setup link goes into the admin extras, under
        // devicepilot_invitation.
        val extras = PersistableBundle().apply { putString("devicepilot_invitation", invitation.getString("setup_link").substringAfter("token=")) }
        // Builds the provisioning-mode screen with the given allowed modes; shadowOf on it gives
        // the result it set.
        fun mode(allowed: ArrayList<Int>) = Robolectric.buildActivity(
            ProvisioningModeActivity::class.java,
            Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)
                .putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, allowed),
        ).setup().get()
        // Only a fully managed device is offered; a setup that allows only a work profile is refused.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mode(arrayListOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE))).resultCode)
        // A refused setup stores no invitation.
        assertNull(ProvisioningStore.invitation(app))
        val accepted = shadowOf(mode(arrayListOf(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)))
        // The accepted result also names the fully managed mode back to Android.
        assertEquals(Activity.RESULT_OK, accepted.resultCode)
        assertEquals(
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            accepted.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1),
        )
        val compliance = Robolectric.buildActivity(
            ProvisioningComplianceActivity::class.java, Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE),
        ).setup().get()
        click(compliance, "Continue to account setup")
        // The compliance step finishes with RESULT_OK once its button is tapped.
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).resultCode)

        val screen = pairingScreen()
        // The pairing screen picks up the invitation stored during provisioning, so connect is
        // called without a code.
        assertTrue(screenText(screen).contains("A setup invitation was received"))
        connect(screen)
        // The stored invitation is cleared once it has been used.
        assertNull(ProvisioningStore.invitation(app))
        assertEquals("used", backend.invitations.single().getString("status"))
    }

    @Test
    fun disconnectedPhoneReconnectsInItsOwnSlotOnly() {
        // The phone is first connected under this Android id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c2d9b7f4e31")
        val token = registerCustomer()
        connect(code = invite(token).getString("code"))
        MobileSession(app).save(token)
        val owner = workspace()
        waitForText(owner, "Management setup needed")
        click(owner, "Disconnect pairing")
        confirm()
        waitFor("the workspace to close") { owner.isFinishing }
        val id = deviceId()
        // Disconnecting marks the device removed without deleting it, and its id is kept for the
        // reconnect invitation.
        assertEquals(true, backend.devices.single().getBoolean("removed"))

        // The app's data is cleared, as by a reinstall; Android's id still names the phone.
        AgentSession(app).clear()
        // The reconnect invitation names the removed device's id.
        val reconnect = invite(token, reconnect = id).getString("code")
        // A different Android id must be refused for this reconnect code.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0000000000000abc")
        val other = pairingScreen()
        type(other, "Pairing code", reconnect)
        agree(other)
        click(other, "Connect")
        waitForText(other, "This reconnect invitation is for another phone.")

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c2d9b7f4e31")
        connect(code = reconnect)
        // Back on the first Android id, the phone returns under the same device id and is no
        // longer removed.
        assertEquals(id, deviceId())
        assertEquals(false, backend.devices.single().getBoolean("removed"))
        val account = MobileApi().request("/account", token = token)
        // The reconnect reused the slot: one device is used and one is listed.
        assertEquals(1, account.getJSONObject("entitlements").getInt("devices_used"))
        assertEquals(1, account.getJSONArray("devices").length())
    }
}
