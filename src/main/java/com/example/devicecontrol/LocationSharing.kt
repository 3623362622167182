package com.example.devicecontrol

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Location sharing on the target: the user's consent (share, pause, resume, stop) and the check-in
 * that reports it and answers the owner's pending request with a fresh fix. No old point or IP
 * address is ever sent in place of a fix.
 */
class LocationSharing(private val context: Context) {
    private val store = MobileSession(context, "location_sharing")
    private val manager = context.getSystemService(LocationManager::class.java)

    private fun read(): JSONObject = store.token()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    private fun save(value: JSONObject) = store.save(value.toString())

    private fun granted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun precise() = granted(Manifest.permission.ACCESS_FINE_LOCATION)

    fun share() {
        checkNotNull(AgentSession(context).read()?.takeIf { it.optBoolean("paired") }) { "Connect this phone to an account first." }
        save(JSONObject().put("shared", true).put("paused", false))
    }

    fun pause() {
        check(read().optBoolean("shared")) { "Location sharing is not on." }
        save(read().put("paused", true))
    }

    fun resume() {
        check(read().optBoolean("shared")) { "Location sharing is not on." }
        save(read().put("paused", false))
    }

    /** Withdraws sharing; the next check-in tells the backend, which removes its copy. */
    fun stop(message: String) = save(JSONObject().put("shared", false).put("message", message))

    fun clear() = store.clear()

    fun status(): String = when {
        !read().optBoolean("shared") -> "not_shared"
        !precise() && !granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> "permission_denied"
        !manager.isLocationEnabled -> "location_off"
        read().optBoolean("paused") -> "paused"
        else -> "shared"
    }

    /** Run by the management service on each pass; throws when the backend cannot be reached. */
    fun checkIn() {
        val session = AgentSession(context).read()?.takeIf { it.optBoolean("paired") } ?: return
        val credential = session.getString("installation_id") + "." + session.getString("secret")
        val status = status()
        val answer = MobileApi().request(
            "/agent/location",
            "POST",
            JSONObject()
                .put("status", status)
                .put("message", read().optString("message")),
            credential,
        )
        val request = answer.optJSONObject("request") ?: return
        val location = if (status == "shared") fix() else null
        MobileApi().request(
            "/agent/location/report",
            "POST",
            JSONObject()
                .put("request_id", request.getString("id"))
                .put("status", if (location == null) "unavailable" else "succeeded")
                .put("point", location?.let(::point) ?: JSONObject.NULL),
            credential,
        )
    }

    private fun point(location: Location) = JSONObject()
        .put("latitude", location.latitude)
        .put("longitude", location.longitude)
        .put("accuracy_m", location.accuracy.toDouble())
        .put("provider", location.provider ?: "unknown")
        .put("precision", if (precise()) "precise" else "approximate")
        .put("captured_at", OffsetDateTime.ofInstant(Instant.ofEpochMilli(location.time), ZoneOffset.UTC).toString())
        .put("is_mock", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider)

    /** A fresh fix within 30 seconds (GPS when precise location is allowed), else null. */
    @Suppress("MissingPermission")
    private fun fix(): Location? {
        val provider = listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { precise() }, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) } ?: return null
        val result = AtomicReference<Location?>()
        val done = CountDownLatch(1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val cancel = CancellationSignal()
            manager.getCurrentLocation(provider, cancel, { it.run() }) { result.set(it); done.countDown() }
            if (!done.await(30, TimeUnit.SECONDS)) cancel.cancel()
        } else {
            // Before Android 11 every LocationListener method must be implemented.
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) { result.set(location); done.countDown() }
                @Deprecated("Not called from Android 10 on.")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) { done.countDown() }
            }
            @Suppress("DEPRECATION")
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            if (!done.await(30, TimeUnit.SECONDS)) manager.removeUpdates(listener)
        }
        return result.get()
    }
}
