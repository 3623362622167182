/*
 * Tests location sharing between the target phone and the owner. On the owner's Location tab the
 * owner requests, refreshes, clears and switches the target's location. On the target, the user
 * shares, pauses or stops sharing and approves Location-setting control. Each test starts from a
 * phone that has location permissions, Location on and a fresh GPS fix, and it reads the owner's
 * view through the device's management endpoint. The target's reports reach the server when
 * LocationSharing.checkIn runs, so the tests call it after each change the server has to see.
 */
package com.example.devicecontrol

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.Switch
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 12 (owner's Location tab) and 20 (location sharing and Location-setting approval on the target). */
class LocationTest : PairedPhoneTest() {
    private val locations get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun phoneLocation() {
        // Fine location is granted, and the owner's tab later reports it as precise permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locations).setLocationEnabled(true)
        // A fresh GPS fix, as getCurrentLocation delivers it.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.520008; longitude = 13.404954; accuracy = 9f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * The owner's view: the location object of the device's management data, fetched with the
     * token saved on the phone.
     */
    private fun ownerLocation() = MobileApi().request("/devices/${deviceId()}/management", token = MobileSession(app).token())
        .getJSONObject("location")

    /**
     * Each call carries a new random request_id unless one is passed in.
     */
    private fun requestLocation(requestId: String = UUID.randomUUID().toString()) = MobileApi().request(
        "/devices/${deviceId()}/location/requests", "POST", JSONObject().put("request_id", requestId), MobileSession(app).token(),
    )

    /**
     * A managed phone with location shared and Location-setting control approved, synced and with
     * one check-in already sent.
     */
    private fun sharingPhone() {
        managedPhone()
        LocationSharing(app).share()
        LocationSettingControl(app).approve()
        phoneSync()
        LocationSharing(app).checkIn()
    }

    @Test
    fun ownerRequestsRefreshesClearsAndSwitchesTheTargetLocation() {
        sharingPhone()
        val owner = workspace()
        click(owner, "Location")
        click(owner, "Get location")
        waitForText(owner, "Location requested. Waiting for the target's report.")
        // While the request is outstanding, the button shows a disabled waiting label.
        assertFalse(view(owner, "Waiting for location…").isEnabled)

        LocationSharing(app).checkIn()
        click(owner, "Refresh location status")
        // The check-in answered the request with the fix set in phoneLocation; an accuracy of 9f
        // shows as ±9 m.
        waitForText(owner, "52.520008, 13.404954")
        assertTrue(screenText(owner).contains("Accuracy: ±9 m · precise permission"))
        assertTrue(screenText(owner).contains("Source: gps"))

        click(owner, "Clear saved location")
        confirm()
        waitForText(owner, "Saved location cleared. Sharing on the target is unchanged.")
        assertFalse(screenText(owner).contains("52.520008"))

        val setting = views(owner.window.decorView).filterIsInstance<Switch>().single { it.contentDescription == "Target Location enabled" }
        assertTrue(setting.isChecked && setting.isEnabled)
        // Switching it off queues a location_setting command, and phoneSync applies it, so the
        // phone's Location goes off.
        setting.performClick()
        confirm()
        waitFor("the command to be queued") { commands().any { it.getString("type") == "location_setting" } }
        phoneSync()
        assertFalse(locations.isLocationEnabled)
        click(owner, "Refresh location status")
        waitFor("the switch to show Location off") {
            views(owner.window.decorView).filterIsInstance<Switch>().none { it.contentDescription == "Target Location enabled" && it.isChecked }
        }
    }

    @Test
    fun targetSharesPausesAndStopsAndApprovesTheLocationSetting() {
        val target = managedPhone()
        click(target, "Share location")
        waitForText(target, "Location sharing is on. The account owner can request this phone's location.")
        click(target, "Approve Location-setting control")
        waitForText(target, "The account owner can now switch this phone's Location setting.")
        LocationSharing(app).checkIn()
        // After the check-in the server lists the location as shared and requestable and records
        // the approval in the device state.
        assertEquals("shared", ownerLocation().getString("status"))
        assertTrue(ownerLocation().getBoolean("can_request"))
        assertTrue(backend.devices.single().getJSONObject("state").getBoolean("location_control_approved"))

        // A request followed by a check-in is answered at once.
        requestLocation()
        LocationSharing(app).checkIn()
        assertEquals("succeeded", ownerLocation().getJSONObject("request").getString("status"))

        click(target, "Pause location sharing")
        waitForText(target, "Location sharing is paused.")
        LocationSharing(app).checkIn()
        // Paused sharing reports the status paused and does not allow new requests.
        assertEquals("paused", ownerLocation().getString("status"))
        assertFalse(ownerLocation().getBoolean("can_request"))

        click(target, "Stop location sharing")
        waitForText(target, "Location sharing stopped.")
        LocationSharing(app).checkIn()
        assertEquals("not_shared", ownerLocation().getString("status"))
        assertTrue(ownerLocation().isNull("point"))
    }

    @Test
    fun pendingRequestIsNotSentAgainAndBlockedSharingCancelsIt() {
        sharingPhone()
        // Two requests with different request_ids, made while one is still queued, return the same
        // request, so the target is asked only once.
        val first = requestLocation().getJSONObject("request")
        val second = requestLocation().getJSONObject("request")
        assertEquals(first.getString("id"), second.getString("id"))
        assertEquals("queued", second.getString("status"))

        shadowOf(locations).setLocationEnabled(false)
        // With Location off, the check-in reports location_off, cancels the queued request and
        // leaves no point; the server then refuses new requests with ApiFailure.
        LocationSharing(app).checkIn()
        val location = ownerLocation()
        assertEquals("location_off", location.getString("status"))
        assertEquals("cancelled", location.getJSONObject("request").getString("status"))
        assertTrue(location.isNull("point"))
        assertTrue(runCatching { requestLocation() }.exceptionOrNull() is ApiFailure)
    }

    @Test
    fun locationSettingNeedsApprovalAndRestoreReturnsTheOriginalSetting() {
        makeOwner()
        val command = JSONObject().put("type", "location_setting").put("payload", JSONObject().put("enabled", false))
        // Before approval the command is refused with this message, and the setting stays on.
        val refused = runCatching { ManagedPolicies(app).execute(command) }.exceptionOrNull()
        assertEquals("Location setting control has not been approved on this phone.", refused?.message)
        assertTrue(locations.isLocationEnabled)

        val control = LocationSettingControl(app)
        control.approve()
        // Off, on, off: restore brings back the setting from before the first change (on), not the
        // last one applied.
        control.setEnabled(false)
        control.setEnabled(true)
        control.setEnabled(false)
        ManagedPolicies(app).restore()
        assertTrue(locations.isLocationEnabled)
    }
}
