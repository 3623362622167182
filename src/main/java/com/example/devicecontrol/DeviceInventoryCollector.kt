/*
 * Builds a snapshot of the running phone as a flat JSONObject whose keys match what
 * DeviceInformationViews reads from "info". Build constants, display metrics, the battery
 * broadcast, storage, memory, active network and uptime are collected on every call, and each
 * probe that can fail stores JSON null. Hardware identifiers are tried only when identifiers is
 * true. IMEIs then come from TelephonyManager when the app is owner and holds phone permission,
 * with valid manualImeis filling any slot it leaves empty. The serial comes only from that first
 * path, and identifiers_status records which path produced the result.
 */
package com.example.devicecontrol

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.telephony.TelephonyManager
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object DeviceInventoryCollector {
    /**
     * manualImeis is indexed by slot, so index 0 is slot 1; at most two entries are used.
     */
    fun collect(context: Context, identifiers: Boolean, manualImeis: List<String> = emptyList()): JSONObject {
        // Cuts text to 100 characters and stores null or blank as JSON null, which the view shows
        // as "Not available".
        fun JSONObject.value(key: String, value: String?) {
            put(key, value?.take(100)?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        }
        val info = JSONObject()
        info.value("manufacturer", Build.MANUFACTURER)
        info.value("brand", Build.BRAND)
        info.value("model", Build.MODEL)
        info.value("hardware", Build.HARDWARE)
        info.value("product", Build.PRODUCT)
        info.value("device_code", Build.DEVICE)
        info.value("android_version", Build.VERSION.RELEASE)
        info.put("sdk_int", Build.VERSION.SDK_INT)
        info.value("security_patch", Build.VERSION.SECURITY_PATCH)
        info.value("app_version", BuildConfig.VERSION_NAME)
        info.value("cpu_abis", Build.SUPPORTED_ABIS.joinToString(", "))
        context.resources.displayMetrics.apply {
            // A non-positive metric is stored as null rather than zero.
            info.put("display_width", widthPixels.takeIf { it > 0 } ?: JSONObject.NULL)
            info.put("display_height", heightPixels.takeIf { it > 0 } ?: JSONObject.NULL)
            info.put("density_dpi", densityDpi.takeIf { it > 0 } ?: JSONObject.NULL)
        }
        // A null receiver returns the current sticky battery intent without registering anything.
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { battery ->
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // For example level 45 on scale 50 gives 90; the result is clamped to 0..100.
            info.put("battery_percent", if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else JSONObject.NULL)
            // Any non-zero plug type counts as charging, even when the battery is full.
            info.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
        } ?: info.put("battery_percent", JSONObject.NULL).put("charging", JSONObject.NULL)

        runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull().let { stat ->
            info.put("storage_total_bytes", stat?.totalBytes ?: JSONObject.NULL)
            info.put("storage_free_bytes", stat?.availableBytes ?: JSONObject.NULL)
        }
        val memory = ActivityManager.MemoryInfo()
        // isSuccess tells whether MemoryInfo was filled; on failure its default fields are not
        // reported.
        val hasMemory = runCatching { context.getSystemService(ActivityManager::class.java).getMemoryInfo(memory) }.isSuccess
        info.put("ram_total_bytes", if (hasMemory) memory.totalMem else JSONObject.NULL)
        info.put("ram_available_bytes", if (hasMemory) memory.availMem else JSONObject.NULL)

        val network = runCatching {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            // VPN is checked first, so a VPN running over Wi-Fi reports "vpn"; no active network
            // gives "offline" and any exception gives "unknown".
            when {
                capabilities == null -> "offline"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        }.getOrDefault("unknown")
        info.put("network_type", network)
        info.put("uptime_seconds", SystemClock.elapsedRealtime() / 1000)
        // imeis and serial are always present, empty or null, so the view finds the keys on both
        // return paths.
        val imeis = JSONArray()
        info.put("imeis", imeis)
        info.put("serial", JSONObject.NULL)
        if (!identifiers) return info.put("identifiers_status", "not_shared")

        val owner = ManagedPolicies(context).isOwner()
        val phonePermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        var usesManualValue = false
        // This reason is reported only if no IMEI and no serial end up collected.
        val status = when {
            !owner -> "requires_enrollment"
            !phonePermission -> "permission_denied"
            else -> "not_available"
        }
        val telephony = if (owner && phonePermission && context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            context.getSystemService(TelephonyManager::class.java)
        } else null
        // With telephony, phoneCount is clamped to 1..2 (1 on error); without it, two slots are
        // assumed so manual entries can fill both.
        val slotCount = telephony?.let { manager -> runCatching { manager.phoneCount.coerceIn(1, 2) }.getOrDefault(1) } ?: 2
        // For example one phone slot and two manual IMEIs still loop over slots 0 and 1.
        for (slot in 0 until max(slotCount, manualImeis.size.coerceAtMost(2))) {
            val androidValue = telephony?.let { manager ->
                @Suppress("MissingPermission")
                runCatching { manager.getImei(slot) }.getOrNull().takeIf { it != null && InventorySharing.validImei(it) }
            }
            val manualValue = manualImeis.getOrNull(slot)?.takeIf { InventorySharing.validImei(it) }
            // The Android value wins over the manual one; a slot with neither is skipped, so
            // stored slot numbers can have gaps.
            val value = androidValue ?: manualValue ?: continue
            val source = if (androidValue != null) "android" else "manual"
            if (source == "manual") usesManualValue = true
            // Slot is stored 1-based to match the view's lookup of slots 1 and 2.
            imeis.put(JSONObject().put("slot", slot + 1).put("value", value).put("source", source))
        }
        if (owner && phonePermission) {
            @Suppress("MissingPermission")
            runCatching { Build.getSerial() }.getOrNull().takeIf { !it.isNullOrBlank() && it != Build.UNKNOWN }?.take(64)?.let { info.put("serial", it) }
        }
        // Nothing collected gives the earlier reason; any manual IMEI gives "entered_on_target",
        // even alongside a serial; otherwise "available".
        return info.put(
            "identifiers_status",
            if (imeis.length() == 0 && info.isNull("serial")) status
            else if (usesManualValue) "entered_on_target" else "available"
        )
    }
}
