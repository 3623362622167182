/*
 * Tests how the target phone shares device information with its owner. Each test works against the
 * backend's only device record, whose "inventory" object holds the server copy, and against the
 * sharing configuration that InventorySharing stores on the phone. The phone must be paired
 * (pairedPhone) before configure is accepted. Sharing is set up either through the
 * DeviceInformationActivity dialog or by calling configure and then sync. An unforced sync reports
 * at most once per 15 minutes, but a pending removal is not held back.
 */
package com.example.devicecontrol

import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 21 and 13: the target shares device information (and removes it); the owner's Information tab. */
class InventorySharingTest : PairedPhoneTest() {
    /**
     * A new InventorySharing on every use, so each check goes through the configuration the phone
     * has stored rather than one object's memory.
     */
    private val sharing get() = InventorySharing(app)
    /**
     * The server copy, or null once it is gone; single() fails the test unless the backend holds
     * exactly one device.
     */
    private fun inventory() = backend.devices.single().optJSONObject("inventory")

    /** A signed-in owner and this phone paired to it (no Device Owner). */
    private fun pairedPhone(): String {
        // Registers the owner, pairs this phone with the owner's invite code and keeps the owner's
        // token on the phone.
        val token = registerCustomer()
        connect(code = invite(token).getString("code"))
        MobileSession(app).save(token)
        return token
    }

    @Test
    fun targetSharesInformationWithManualImeiThenStopsAndRemovesIt() {
        pairedPhone()
        val screen = Robolectric.buildActivity(DeviceInformationActivity::class.java, Intent(app, DeviceInformationActivity::class.java)).setup().get()
        assertTrue(screenText(screen).contains("SHARING OFF"))
        click(screen, "Share device information")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = views(dialog.window!!.decorView)
        // Ticks the dialog's only checkbox before the IMEI slots are filled.
        form.filterIsInstance<CheckBox>().single().performClick()
        val slots = form.filterIsInstance<EditText>()
        // A wrong check digit keeps the dialog open with the error on that field.
        slots[0].setText("490154203237519")
        confirm()
        assertTrue(dialog.isShowing)
        assertEquals("Enter a 15-digit IMEI or leave empty", slots[0].error.toString())
        // Under the Luhn rule the digits of this IMEI sum to 60, a multiple of 10, while the
        // ...519 entered above sums to 61, so only this one is accepted.
        slots[0].setText("490154203237518")
        confirm()
        waitForText(screen, "Information preferences synchronized.")

        assertTrue(screenText(screen).contains("SHARING ENABLED"))
        assertTrue(screenText(screen).contains("490154203237518"))
        assertTrue(screenText(screen).contains("Entered on target · not independently verified"))
        val shared = inventory()!!.getJSONObject("info")
        assertEquals("entered_on_target", shared.getString("identifiers_status"))
        assertEquals("490154203237518", shared.getJSONArray("imeis").getJSONObject(0).getString("value"))
        // The second IMEI slot was left empty and is stored as an empty string, so the stored list
        // still has two entries.
        assertEquals(listOf("490154203237518", ""), sharing.configuration().getJSONArray("manual_imeis").let { a -> List(a.length()) { a.getString(it) } })

        click(screen, "Stop sharing & remove saved information")
        confirm()
        // waitFor polls because the removal finishes after the click has returned.
        waitFor("the server copy to be removed") { inventory() == null && screenText(screen).contains("Information preferences synchronized.") }
        assertTrue(screenText(screen).contains("SHARING OFF"))
        // After a removal that succeeded nothing is left pending and the local copy is reset:
        // identifiers off, no manual IMEIs and no last report.
        val state = sharing.configuration()
        assertFalse(state.optBoolean("pending_revoke"))
        assertFalse(state.optBoolean("identifiers"))
        assertEquals(0, state.getJSONArray("manual_imeis").length())
        assertNull(state.optJSONObject("last_info"))
    }

    @Test
    fun ownerInformationTabShowsWhatTheTargetShared() {
        pairedPhone()
        val owner = workspace()
        click(owner, "Information")
        assertTrue(screenText(owner).contains("Not shared yet."))

        // Sharing is enabled without identifiers, which is why the tab says hardware identifier
        // sharing is off; this first sync(false) reports at once because nothing has been reported
        // yet.
        sharing.configure(enabled = true)
        sharing.sync(false)
        refresh(owner, "IMEI & device identity")
        val text = screenText(owner)
        assertTrue(text, text.contains("Last information update ·"))
        assertTrue(text.contains("The target user has not enabled hardware identifier sharing."))
        assertTrue(text.contains("Model\n${android.os.Build.MODEL}"))
        assertTrue(text.contains("DevicePilot version\n0.18.0-pilot"))
    }

    @Test
    fun validImeiNeedsFifteenDigitsWithLuhnCheckDigit() {
        assertTrue(InventorySharing.validImei("490154203237518"))
        assertTrue(InventorySharing.validImei("356938035643809"))
        assertFalse(InventorySharing.validImei("490154203237519"))
        // 14 digits, then 16 digits, a letter and the empty string are all rejected.
        assertFalse(InventorySharing.validImei("49015420323751"))
        assertFalse(InventorySharing.validImei("4901542032375180"))
        assertFalse(InventorySharing.validImei("49015420323751a"))
        assertFalse(InventorySharing.validImei(""))
    }

    @Test
    fun configureIsRefusedUntilThePhoneIsPaired() {
        // Without a pairing, configure throws and sharing stays disabled.
        assertThrows(IllegalStateException::class.java) { sharing.configure(enabled = true) }
        assertFalse(sharing.configuration().optBoolean("enabled"))
        // Nothing to send without a pairing.
        sharing.sync(true)
    }

    @Test
    fun periodicSyncWaitsFifteenMinutesUnlessForced() {
        pairedPhone()
        sharing.configure(enabled = true)
        sharing.sync(false)
        assertTrue(inventory() != null)

        // Deleting the server copy shows whether the next sync uploads again.
        backend.devices.single().remove("inventory")
        sharing.sync(false)
        assertNull("a report within 15 minutes is not repeated", inventory())
        sharing.sync(true)
        assertTrue(inventory() != null)

        // As if the last report were 16 minutes old.
        backend.devices.single().remove("inventory")
        val store = MobileSession(app, "device_inventory_sharing")
        // Moves synced_at back by 960,000 ms (16 × 60,000), past the 900,000 ms of 15 minutes, in
        // the same store InventorySharing reads, so the unforced sync below reports again.
        store.save(sharing.configuration().put("synced_at", System.currentTimeMillis() - 16 * 60_000L).toString())
        sharing.sync(false)
        assertTrue(inventory() != null)
    }

    @Test
    fun removalThatFailedIsSentByTheNextSync() {
        pairedPhone()
        sharing.configure(enabled = true)
        sharing.sync(true)
        offline {
            sharing.configure(enabled = false)
            // Offline the removal cannot reach the server, so sync throws; the configuration keeps
            // pending_revoke and last_error, and the server copy stays.
            assertTrue(runCatching { sharing.sync(true) }.isFailure)
        }
        val pending = sharing.configuration()
        assertTrue(pending.optBoolean("pending_revoke"))
        assertTrue(pending.has("last_error"))
        assertTrue(inventory() != null)

        // The management service's periodic call does not wait for the 15 minutes.
        sharing.sync(false)
        // The removal is sent even though the forced sync above ran less than 15 minutes ago, and
        // its success clears both markers.
        assertNull(inventory())
        val done = sharing.configuration()
        assertFalse(done.optBoolean("pending_revoke"))
        assertFalse(done.has("last_error"))
    }
}
