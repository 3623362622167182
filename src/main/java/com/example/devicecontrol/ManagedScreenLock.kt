package com.example.devicecontrol

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * The managed message lock on the target: ManagedLockActivity pinned with lock task mode and set
 * as the persistent HOME. Its record sits in device-protected storage, so offline recovery works
 * before the first unlock after a reboot; the recovery code is kept only as a salted hash.
 */
class ManagedScreenLock(private val context: Context) {
    private val store = MobileSession(context, "managed_lock_recovery", false)
    private val manager = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(context, DeviceAdminReceiver::class.java)

    private fun read(): JSONObject = store.token()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    private fun save(value: JSONObject) = store.save(value.toString())

    fun requested(): Boolean = read().optBoolean("requested")

    fun approved(): Boolean = read().let { it.optBoolean("approved") && it.optString("hash").isNotBlank() }

    /** The screen is pinned for a requested lock. */
    fun locked(): Boolean = requested() &&
        context.getSystemService(ActivityManager::class.java).lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

    fun recoveryPending(): Boolean = read().optBoolean("recovery_pending")

    fun message(): String = read().optString("message")

    fun previousHomePackage(): String? = read().optString("previous_home").ifBlank { null }

    fun supported(): Boolean = ManagedPolicies(context).isOwner() &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && emergencyIntent() != null

    /** The phone's emergency dialer, or null when this phone has none. */
    fun emergencyIntent(): Intent? {
        val intent = Intent(EMERGENCY_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val target = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo ?: return null
        return intent.setClassName(target.packageName, target.name)
    }

    /** Approval on the target with a 6-digit recovery code for offline unlock. */
    fun approve(recoveryCode: String) {
        require(Regex("\\d{6}").matches(recoveryCode)) { "Enter a 6-digit recovery code." }
        check(supported()) {
            "Managed message lock needs Android 10 or later, Device Owner enrollment and an emergency dialer on this phone."
        }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        save(read().put("approved", true).put("salt", hex(salt)).put("hash", hash(recoveryCode, salt)))
    }

    fun lock(message: String) {
        val text = message.trim()
        check(supported()) { "Managed message lock is not supported on this phone." }
        check(approved()) { "The target has not approved managed message lock." }
        check(text.isNotEmpty()) { "Enter a message to show on the locked phone." }
        val value = read()
        // The previous HOME is remembered only once; while locked the preferred HOME is this app.
        if (!value.optBoolean("requested")) {
            val home = context.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )?.activityInfo?.packageName
            value.put("previous_home", home?.takeIf { it != context.packageName && it != "android" } ?: "")
        }
        // Saved before the policies change, so a failure part-way is still found and undone.
        save(value.put("requested", true).put("message", text))
        runCatching {
            val dialer = checkNotNull(emergencyIntent()?.component?.packageName) { "Emergency dialer unavailable." }
            manager.setLockTaskPackages(admin, arrayOf(context.packageName, dialer))
            manager.addPersistentPreferredActivity(
                admin,
                IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                },
                ComponentName(context, ManagedLockActivity::class.java),
            )
            launch()
        }.onFailure {
            runCatching { unlock() }
            throw it
        }
    }

    fun launch() {
        context.startActivity(
            Intent(context, ManagedLockActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
    }

    /**
     * Lifts the lock. When Android still pins the screen or a policy could not be cleared, the
     * lock stays recorded as recovery pending until a later unlock completes.
     */
    fun unlock() {
        val value = read()
        if (!value.optBoolean("requested") && !value.optBoolean("recovery_pending")) return
        save(value.put("requested", false))
        val failure = runCatching {
            // Losing Device Owner status drops these policies with it.
            if (ManagedPolicies(context).isOwner()) {
                manager.clearPackagePersistentPreferredActivities(admin, context.packageName)
                manager.setLockTaskPackages(admin, emptyArray())
            }
            ManagedLockActivity.closeUnlocked()
            check(context.getSystemService(ActivityManager::class.java).lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
                "The lock screen could not close yet."
            }
        }.exceptionOrNull()
        save(read().put("recovery_pending", failure != null).put("message", "").put("previous_home", ""))
        if (failure != null) throw IllegalStateException("Message lock recovery is pending: ${failure.message}", failure)
    }

    /** Offline recovery: the right code unlocks and withdraws approval for new locks. */
    fun recover(secret: String) {
        val value = read()
        val salt = value.optString("salt")
        check(value.optString("hash").isNotBlank() && salt.isNotBlank() &&
            MessageDigest.isEqual(hash(secret, unhex(salt)).toByteArray(), value.getString("hash").toByteArray())) {
            "The recovery code is not correct."
        }
        // Withdrawn first: a lock screen left open by a pending unlock lifts itself once approval is gone.
        save(value.put("approved", false).put("salt", "").put("hash", ""))
        unlock()
    }

    private fun hash(code: String, salt: ByteArray): String = hex(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(code.toCharArray(), salt, 60_000, 256)).encoded,
    )

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }

    private fun unhex(value: String) = ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        // Intent.ACTION_DIAL_EMERGENCY, hidden from the public SDK.
        private const val EMERGENCY_DIAL = "com.android.phone.EmergencyDialer.DIAL"
    }
}
