package com.example.devicecontrol

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.widget.CheckBox
import android.widget.Switch
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Base for tests that connect this phone as a target and drive it from the owner's workspace. */
abstract class PairedPhoneTest : StandInTest() {
    protected val dpm: DevicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)
    protected val admin get() = ComponentName(app, DeviceAdminReceiver::class.java)

    /** As Android enrollment would: this app becomes the Device Owner. */
    protected fun makeOwner() = shadowOf(dpm).setDeviceOwner(admin)

    protected fun invite(token: String, reconnect: Int = 0): JSONObject = MobileApi().request(
        "/device-invitations", "POST",
        JSONObject().put("request_id", UUID.randomUUID().toString()).put("name", "Sam's phone")
            .apply { if (reconnect != 0) put("reconnect_registration_id", reconnect) },
        token,
    ).getJSONObject("invitation")

    protected fun pairingScreen(intent: Intent = Intent(app, DevicePairingActivity::class.java)) =
        Robolectric.buildActivity(DevicePairingActivity::class.java, intent).setup().get()

    /** "Connect this phone" with [code] typed (or the link the screen already holds) and both consents. */
    protected fun connect(screen: DevicePairingActivity = pairingScreen(), code: String? = null): DevicePairingActivity {
        code?.let { type(screen, "Pairing code", it) }
        agree(screen)
        click(screen, "Connect")
        waitForText(screen, "This phone is connected")
        return screen
    }

    /** Ticks the pairing and ownership consents. */
    protected fun agree(screen: DevicePairingActivity) = listOf(R.string.pairing_consent, R.string.ownership_consent).forEach { text ->
        (view(screen, app.getString(text)) as CheckBox).isChecked = true
    }

    /** Taps the positive button of the dialog shown last. */
    protected fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** A signed-in owner with a trial, and this phone as its managed Device Owner target. */
    protected fun managedPhone(): DevicePairingActivity {
        val token = registerCustomer()
        makeOwner()
        val screen = connect(code = invite(token).getString("code"))
        click(screen, "Enable remote management")
        confirm()
        waitForText(screen, "Remote management enabled.")
        MobileSession(app).save(token)
        return screen
    }

    protected fun deviceId() = backend.devices.single().getInt("id")

    protected fun workspace(): DeviceControlsActivity = Robolectric.buildActivity(
        DeviceControlsActivity::class.java,
        Intent(app, DeviceControlsActivity::class.java).putExtra("device_id", deviceId()),
    ).setup().get().also { waitFor("the device to load") { screenText(it).contains("Reported state") } }

    protected fun toggle(screen: DeviceControlsActivity, description: String, expected: String = "Action queued") {
        views(screen.window.decorView).filterIsInstance<Switch>().first { it.contentDescription == description }.performClick()
        waitForText(screen, expected)
    }

    /** One pass of the phone's command loop, as the management service runs it. */
    protected fun phoneSync() = ManagedAgent(app).sync()

    protected fun refresh(screen: DeviceControlsActivity, expected: String) {
        click(screen, "Refresh")
        waitForText(screen, expected)
    }

    protected fun commands() = backend.devices.single().getJSONArray("commands").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    /** Runs [block] while the backend cannot be reached. */
    protected fun <T> offline(block: () -> T): T {
        val base = System.getProperty(MobileApi.BASE_URL_PROPERTY)
        System.setProperty(MobileApi.BASE_URL_PROPERTY, "https://127.0.0.1:9/api/v1")
        try { return block() } finally { System.setProperty(MobileApi.BASE_URL_PROPERTY, base) }
    }
}
