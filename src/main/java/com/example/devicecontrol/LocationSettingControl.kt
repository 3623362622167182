package com.example.devicecontrol

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.location.LocationManager
import android.os.Build
import org.json.JSONObject

/**
 * The owner's remote switch for the target's system Location setting. The target approves it
 * first; the setting from before the first change is kept so restore and release can put it back.
 */
class LocationSettingControl(private val context: Context) {
    private val store = MobileSession(context, "location_setting_control", false)
    private val manager = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(context, DeviceAdminReceiver::class.java)

    private fun read(): JSONObject = store.token()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    private fun save(value: JSONObject) = store.save(value.toString())

    private fun supported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ManagedPolicies(context).isOwner()

    private fun enabled() = context.getSystemService(LocationManager::class.java).isLocationEnabled

    fun approved(): Boolean = read().optBoolean("approved")

    fun approve() {
        check(supported()) { "Location setting control needs Android 11 or later and Device Owner enrollment." }
        save(read().put("approved", true))
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("location_setting_supported", supported())
        .put("location_enabled", enabled())
        .put("location_control_approved", approved())

    fun setEnabled(enabled: Boolean) {
        check(approved()) { "Location setting control has not been approved on this phone." }
        check(supported()) { "Location setting control needs Android 11 or later and Device Owner enrollment." }
        val value = read()
        // Only the first change records the original setting, so restore returns to it.
        if (!value.has("previous_enabled")) save(value.put("previous_enabled", enabled()))
        manager.setLocationEnabled(admin, enabled)
        check(enabled() == enabled) { "Android has not confirmed the Location setting change." }
    }

    fun restore() {
        val value = read()
        if (!value.has("previous_enabled")) return
        val previous = value.getBoolean("previous_enabled")
        if (enabled() != previous) {
            manager.setLocationEnabled(admin, previous)
            check(enabled() == previous) { "Android has not confirmed the restored Location setting." }
        }
        value.remove("previous_enabled")
        save(value)
    }
}
