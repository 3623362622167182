package com.example.devicecontrol

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import com.example.devicecontrol.stubs.iso
import com.example.devicecontrol.stubs.publishRelease
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.URL
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 6, 8 and 9: Home and Devices, adding a phone, deep links; a session the server ended. */
class WorkspaceTest : ControllerScreens() {
    private fun device(name: String, removed: Boolean) = JSONObject().put("id", backend.id())
        .put("account_id", backend.accounts.single().getInt("id")).put("name", name).put("removed", removed)
        .put("device_key", "%064d".format(backend.devices.size)).put("last_seen_at", iso())
        .also { backend.devices += it }

    @Test
    fun homeDevicesAndReconnectRememberedPhone() {
        val token = registerCustomer()
        buyPackage(token, 2)
        device("Work phone", removed = false)
        val old = device("Old phone", removed = true)
        val activity = workspace(token).get()
        // The removed phone keeps its permanent slot.
        listOf("2 of 3", "1 available", "Family", "Work phone", "1 connected").forEach {
            assertTrue(it, screenText(activity).contains(it))
        }
        click(activity, "1 connected")
        waitForText(activity, "Remembered phones")
        assertTrue(screenText(activity).contains("Disconnected · slot retained"))
        click(activity, "Reconnect this phone")
        waitForText(activity, "Reconnect · no additional slot")
        val invitation = backend.invitations.single()
        assertEquals(old.getInt("id"), invitation.getInt("device_id"))
        assertTrue(screenText(activity).contains("1 slots available"))
    }

    @Test
    fun endedSessionReturnsToSignIn() {
        val activity = workspace().get()
        backend.customerTokens.clear()
        click(activity, "Refresh")
        waitForText(activity, "Your session has ended. Sign in again.")
        assertTrue(screenText(activity).contains("Welcome back."))
        assertNull(MobileSession(app).token())
    }

    @Test
    fun addPhoneWithInvitation() {
        val apk = "DevicePilot 0.23.0".toByteArray()
        backend.publishRelease(23, apk)
        val activity = workspace().get()
        click(activity, "Add device")
        waitForText(activity, "Create setup invitation")
        assertTrue(screenText(activity).contains("1 slots available"))
        type(activity, "e.g. Work phone", "Kid's phone")
        click(activity, "Create setup invitation")
        waitForText(activity, "WAITING FOR TARGET PHONE")
        val invitation = backend.invitations.single()
        val code = invitation.getString("code")
        assertTrue(screenText(activity).contains(code.chunked(5).joinToString("  ")))
        // The trial's one slot is now reserved.
        assertTrue(screenText(activity).contains("All permanent slots are used or reserved."))
        assertFalse(view(activity, "Create setup invitation").isEnabled)

        click(activity, "Copy pairing code")
        assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        click(activity, "Share setup link")
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("devicepilot://pair?token=" + invitation.getString("token")))

        click(activity, "Install & enroll with QR")
        waitFor("enrollment QR") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val qr = (views(dialog.window!!.decorView).single { it.contentDescription == "Android enrollment QR code" } as ImageView)
            .drawable.let { (it as BitmapDrawable).bitmap }
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val payload = JSONObject(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        // Android checks the download against the checksum: base64url of the APK's SHA-256.
        val location = payload.getString("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION")
        assertArrayEquals(apk, URL(location).readBytes())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk)),
            payload.getString("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM"))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("install instructions shared") { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(install.getStringExtra(Intent.EXTRA_TEXT)!!.contains(location))
        dialog.dismiss()

        click(activity, "Cancel invitation")
        waitFor("invitation cancelled") { !screenText(activity).contains("WAITING FOR TARGET PHONE") }
        assertEquals("cancelled", invitation.getString("status"))
        assertTrue(screenText(activity).contains("1 slots available"))
    }

    @Test
    fun invitationNeedsAnActivePlan() {
        val token = registerCustomer()
        backend.accounts.single().getJSONObject("trial").put("ends_at", iso(OffsetDateTime.now().minusDays(1)))
        val activity = workspace(token).get()
        assertTrue(screenText(activity).contains("Plan inactive"))
        click(activity, "Add device")
        waitForText(activity, "Create setup invitation")
        assertTrue(screenText(activity).contains("You'll need an active plan before connecting a phone."))
        assertFalse(view(activity, "Create setup invitation").isEnabled)
        click(activity, "View packages")
        assertTrue(screenText(activity).contains("Simple plans."))
    }

    @Test
    fun pairingLinkOpensConnectThisPhone() {
        val link = "devicepilot://pair?token=" + "c".repeat(64)
        val started = shadowOf(launch(Uri.parse(link)).get()).nextStartedActivity
        assertEquals(DevicePairingActivity::class.java.name, started.component!!.className)
        assertEquals(link, started.getStringExtra("invitation"))
    }

    @Test
    fun checkoutLinkContinuesToPurchasesAfterSignIn() {
        registerCustomer()
        val controller = launch(Uri.parse("devicepilot://checkout"))
        val activity = controller.get()
        click(activity, "Sign in")
        type(activity, "you@example.com", "owner@example.com")
        type(activity, "Enter password", "correct horse battery")
        click(activity, "Sign in")
        waitForText(activity, "Recent orders and their verified activation status.")
        // The payment page returns to the app while it is open (singleTask: a new intent).
        click(activity, "Back")
        assertFalse(screenText(activity).contains("Recent orders and their verified activation status."))
        controller.newIntent(Intent(app, ControllerActivity::class.java).setData(Uri.parse("devicepilot://checkout")))
        waitForText(activity, "Recent orders and their verified activation status.")
        // Recreated (a rotation), the app stays where the user went; the link is not acted on again.
        click(activity, "Back")
        val recreated = controller.recreate().get()
        // Its account reload ends inside the test, so no late result reaches the next test.
        waitFor("the account to load") { screenText(recreated).let { "YOUR WORKSPACE" in it && "Loading account…" !in it } }
        assertFalse(screenText(recreated).contains("Recent orders and their verified activation status."))
    }
}
