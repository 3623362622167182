/*
 * Lets a device-owner app receive a host-proposed lock-screen PIN or password and apply it only
 * after the phone user approves it on the phone. enableRequests creates an Android Keystore RSA
 * key whose public half snapshot reports. receive stores an encrypted proposal with boot-bound
 * deadlines and posts a notification. prepareToken then installs a one-time reset token, and
 * applyApproved rechecks the server, decrypts the value and resets the credential. Two stores are
 * shared: store holds approval and pending state, and tokens holds the temporary reset-token
 * record. Cleanup paths remove that token on expiry, decline, withdrawal or restart, and write
 * outcomes to PolicyJournal.
 */
package com.example.devicecontrol

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DeviceAdminInfo
import android.app.admin.DevicePolicyManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

import org.json.JSONObject

/**
 * Methods that change state hold ManagedAgent.mutex, so apply, decline, expiry and restart cleanup
 * do not interleave.
 */
class NativeCredentials(private val context: Context) {

    private val manager = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(context, DeviceAdminReceiver::class.java)
    /**
     * Holds one JSON object with the keys approved, installation_id, key_id, alias, pending and
     * last_applied.
     */
    private val store = MobileSession(context, "native_credential_requests", false)
    /**
     * Holds the temporary reset-token record: id, process, phase ("confirm" or "applying") and the
     * Base64 token.
     */
    private val tokens = MobileSession(context, "native_credential_operation", false)

    /**
     * A missing or unparsable record reads as an empty object, so the opt* lookups below return
     * defaults instead of throwing.
     */
    private fun read(): JSONObject = store.token()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    private fun save(value: JSONObject) = store.save(value.toString())
    private fun keys() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Returns -1 when the setting is absent. validPending compares it to the stored count, so a
     * reboot invalidates any pending proposal.
     */
    private fun boot(): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Needs device-owner status as ManagedPolicies reports it, and also the secure-lock-screen
     * feature on Android Q and later.
     */
    fun supported(): Boolean =
        ManagedPolicies(context).isOwner() && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN)
            )

    fun policyGranted(): Boolean =
        supported() && manager.hasGrantedPolicy(admin, DeviceAdminInfo.USES_POLICY_RESET_PASSWORD)

    /**
     * Approval holds only while the stored installation_id matches the current pairing and the key
     * alias still exists in the keystore. With no session, "" is compared to null and the result
     * is false.
     */
    fun approved(): Boolean {
        val value = read()
        val session = AgentSession(context).read()
        return supported() && policyGranted() && value.optBoolean("approved") &&
            value.optString("installation_id") == session?.optString("installation_id") &&
            value.optString("alias").isNotBlank() && keys().containsAlias(value.optString("alias"))
    }

    /**
     * key_id and public key are reported only when approved() is true, and null otherwise. The
     * public key is the X.509 encoding that encrypt() expects.
     */
    fun snapshot(): JSONObject {
        val value = read()
        val approved = approved()
        val publicKey = if (approved) {
            keys().getCertificate(value.getString("alias"))?.publicKey?.encoded?.let {
                Base64.encodeToString(it, Base64.NO_WRAP)
            }
        } else null
        val tokenActive = supported() &&
            runCatching { manager.isResetPasswordTokenActive(admin) }.getOrDefault(false)
        return JSONObject()
            .put("native_credential_supported", supported())
            .put("native_credential_approved", approved)
            .put("native_credential_key_id", if (approved) value.optString("key_id") else JSONObject.NULL)
            .put("native_credential_public_key", publicKey ?: JSONObject.NULL)
            .put("native_credential_pending", value.has("pending"))
            .put("native_credential_token_active", tokenActive)
            .put(
                "native_credential_last_applied",
                PolicyJournal(context).read().optString("native_last_applied").ifBlank { null } ?: JSONObject.NULL,
            )
    }

    /**
     * Any earlier proposal, token and key are withdrawn before the session check. A missing
     * pairing therefore still leaves no approval behind.
     */
    fun enableRequests() {
        synchronized(ManagedAgent.mutex) {
        check(supported() && policyGranted()) {
            "Approve Android's updated device-admin password policy on this phone first."
        }
        check(TrialExpiry(context).snapshot().isNull("trial_lease_id")) {
            "Android credential proposals need a non-trial package. Sync paid access on this phone first."
        }
        withdraw()
        val session = checkNotNull(AgentSession(context).read()) { "Pair this phone first." }
        val id = UUID.randomUUID().toString()
        val alias = "devicepilot.native.credential.$id"
        // The key can only decrypt, and only with OAEP. SHA-1 is allowed next to SHA-256 because
        // oaep() uses SHA-1 for MGF1.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .build(),
        )
        generator.generateKeyPair()
        // Replaces the whole record, so no pending proposal or last_applied value carries over.
        save(
            JSONObject()
                .put("approved", true)
                .put("installation_id", session.getString("installation_id"))
                .put("key_id", id)
                .put("alias", alias),
        )
        }
    }

    fun pending(): JSONObject? = read().optJSONObject("pending")

    /**
     * All four checks must pass: same boot, elapsed time before its deadline, wall clock no more
     * than five minutes behind the receipt time, and wall time before its deadline. A record
     * without these fields reads zeros and fails.
     */
    private fun validPending(value: JSONObject): Boolean = value.optInt("received_boot") == boot() &&
        SystemClock.elapsedRealtime() < value.optLong("deadline_elapsed") &&
        System.currentTimeMillis() >= value.optLong("received_wall") - APPROVAL_CLOCK_SKEW_MS &&
        System.currentTimeMillis() < value.optLong("deadline_wall")

    fun receive(command: JSONObject) {
        // The proposal must target the key that is currently approved. After a re-enable the
        // key_id changes and older requests are refused.
        check(approved() && command.getJSONObject("payload").getString("key_id") == read().getString("key_id")) {
            "Android credential approval changed. Sync the host and create another request."
        }
        val message = command.getJSONObject("payload").getString("message")
        check(message.isNotBlank() && message.length <= 500) {
            "The proposed public message is invalid."
        }
        val current = pending()
        // A repeat delivery of a still-valid proposal is ignored, so its deadlines are not
        // extended and the notification is not posted again.
        if (current?.optString("id") == command.getString("id") && validPending(current)) return
        clearProposal()
        // Only the server's own difference is used, so clock offset between host and phone does
        // not matter. For example, expires_at 120 s after server_time gives a 120000 ms window.
        // Ten minutes would be clamped to 300000.
        val serverDuration = OffsetDateTime.parse(command.getString("expires_at")).toInstant().toEpochMilli() -
            OffsetDateTime.parse(command.getString("server_time")).toInstant().toEpochMilli()
        val duration = serverDuration.coerceIn(0L, MAX_DECISION_MILLIS)
        // A zero or negative window fails at once and nothing is stored or shown.
        if (duration <= 0L) {
            recordResult(command.getString("id"), false, "The Android credential proposal expired.")
            return
        }
        // Copies the command and adds deadlines on both clocks, so rebooting or changing the wall
        // clock cannot extend the window.
        val received = JSONObject(command.toString())
            .put("received_boot", boot())
            .put("received_wall", System.currentTimeMillis())
            .put("deadline_wall", System.currentTimeMillis() + duration)
            .put("deadline_elapsed", SystemClock.elapsedRealtime() + duration)
        val value = read()
        save(value.put("pending", received))
        val notifications = context.getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "Android credential requests", NotificationManager.IMPORTANCE_DEFAULT),
        )
        notifications.notify(
            NOTIFICATION,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_management_notify)
                .setContentTitle("Approve a new Android screen credential?")
                .setContentText("Review the proposed PIN/password on this phone. No change happens without your approval.")
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(context, NativeCredentialActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build(),
        )
    }

    /**
     * Drops the local proposal when it has expired, when the host's current command has a
     * different id or none at all, or when approval was lost.
     */
    fun reconcile(command: JSONObject?) {
        val current = pending() ?: return
        if (!validPending(current) ||
            command?.optString("id") != current.optString("id") ||
            !approved()
        ) clearProposal()
    }

    /**
     * Decrypts with the approved private key. The plaintext must be "request_id\nkind\nvalue",
     * matching this proposal's request_id and kind, and the value must pass validValue.
     */
    fun proposedValue(expectedId: String): String {
        val current = pending() ?: error("No pending credential proposal.")
        check(current.optString("id") == expectedId) { "The proposal changed. Review the new request before approving." }
        check(validPending(current) && approved()) { "This credential proposal expired or approval changed." }
        val payload = current.getJSONObject("payload")
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keys().getKey(read().getString("alias"), null), oaep())
        val plain = cipher.doFinal(Base64.decode(payload.getString("ciphertext"), Base64.NO_WRAP))
        try {
            // limit = 3 keeps any further newlines inside the third part, where validValue then
            // rejects them.
            val parts = String(plain, Charsets.UTF_8).split('\n', limit = 3)
            check(parts.size == 3) {
                "Invalid encrypted credential proposal."
            }
            check(
                parts[0] == current.getString("request_id") && parts[1] == payload.getString("kind") &&
                    validValue(payload.getString("kind"), parts[2]),
            ) {
                "The proposed credential is invalid. Ask the host to create another request."
            }
            return parts[2]
        } finally {
            // Zeroes the decrypted bytes. The returned String remains in memory until it is
            // collected.
            plain.fill(0)
        }
    }

    /**
     * Must run before applyApproved, which requires an active reset token and a record made in
     * this same process.
     */
    fun prepareToken(expectedId: String) {
        val current = pending() ?: error("No pending request.")
        check(validPending(current) && approved()) { "The proposal expired." }
        check(current.optString("id") == expectedId) { "The proposal changed. Review the new request before approving." }
        clearToken()
        // A fresh random 32-byte token per proposal. Its local copy is written before Android
        // receives it, so restart cleanup can always find and clear it.
        val token = ByteArray(32)
        SecureRandom().nextBytes(token)
        try {
            tokens.save(
                JSONObject()
                    .put("id", current.getString("id"))
                    .put("process", PROCESS_SESSION)
                    .put("phase", "confirm")
                    .put("token", Base64.encodeToString(token, Base64.NO_WRAP))
                    .toString(),
            )
            check(manager.setResetPasswordToken(admin, token)) {
                "Android did not accept a temporary password-reset token."
            }
            // If scheduling fails, the catch removes the token that was just set.
            scheduleTokenCleanup(current)
        } catch (error: Exception) {
            clearToken()
            throw error
        } finally {
            token.fill(0)
        }
    }

    /**
     * When true, the device already has a credential that Android makes the user confirm before a
     * reset.
     */
    fun needsExistingCredentialConfirmation(): Boolean =
        context.getSystemService(KeyguardManager::class.java).isDeviceSecure

    /**
     * The server must confirm the approval before anything changes. The message is set and
     * verified before the password reset, and the applied flag decides what a failure undoes.
     * Failures are rethrown, not returned in the Result.
     */
    fun applyApproved(expectedId: String): Result<Boolean> = synchronized(ManagedAgent.mutex) {
        val current = pending() ?: error("This proposal is no longer pending.")
        val id = current.getString("id")
        check(id == expectedId) { "The proposal changed. Review the new request before approving." }
        // Kept so the previous lock-screen message can be restored if the credential is not
        // changed.
        val oldInfo = manager.deviceOwnerLockScreenInfo?.toString().orEmpty()
        var applied = false
        try {
            check(validPending(current) && approved() && manager.isResetPasswordTokenActive(admin)) {
                "Confirm the existing Android credential and review an active proposal first."
            }
            val session = checkNotNull(AgentSession(context).read()) { "The phone was released." }
            val start = SystemClock.elapsedRealtime()
            val response = MobileApi().request(
                "/agent/credential-requests/$id/approve", "POST",
                JSONObject().put("key_id", read().getString("key_id")),
                "${session.getString("installation_id")}.${session.getString("secret")}",
            )
            val serverTime = OffsetDateTime.parse(response.getString("server_time")).toInstant().toEpochMilli()
            val expiry = OffsetDateTime.parse(response.getString("expires_at")).toInstant().toEpochMilli()
            // The server's remaining window, capped at 30 s, is measured from the request start on
            // the elapsed clock. For example, a start at 1000 ms with expiry 20 s after
            // server_time must finish before 21000 ms.
            check(
                response.optBoolean("approved") &&
                    (SystemClock.elapsedRealtime() < start + (expiry - serverTime).coerceIn(0L, NETWORK_TIMEOUT_MILLIS)) &&
                    validPending(current) &&
                    pending()?.optString("id") == id,
            ) { "The proposal expired or was cancelled before applying." }
            val value = proposedValue(expectedId)
            val stored = JSONObject(tokens.token() ?: error("Temporary reset authorization is unavailable."))
            check(stored.getString("id") == id) { "Check failed." }
            // A token record from an earlier process is refused. cleanupAfterProcessRestart
            // handles such records.
            check(stored.optString("process") == PROCESS_SESSION) {
                "Review and authorize this proposal again after the app restart."
            }
            // Marking "applying" before the reset lets restart cleanup know the credential may
            // have changed.
            tokens.save(stored.put("phase", "applying").toString())
            val token = Base64.decode(stored.getString("token"), Base64.NO_WRAP)
            try {
                val message = current.getJSONObject("payload").getString("message").trim()
                PolicyController(context).setLockScreenMessage(message)
                check(manager.deviceOwnerLockScreenInfo?.toString() == message) {
                    "Android has not accepted the public lock-screen message."
                }
                val accepted = manager.resetPasswordWithToken(admin, value, token, 0)
                check(accepted) { "Android rejected this credential. Its password policy may require a different format." }
                applied = true
                // last_applied is written to both stores. The journal copy is what
                // cleanupAfterProcessRestart checks to decide whether an interrupted apply
                // succeeded.
                val local = read().put("last_applied", id)
                save(local)
                val journal = PolicyJournal(context)
                journal.save(journal.read().put("native_last_applied", id))
            } finally {
                token.fill(0)
            }
            clearToken()
            recordResult(
                id,
                true,
                "Target approved the new Android credential; Android accepted it and temporary reset authorization was removed.",
            )
            // clearProposal clears the token again and removes the pending entry and notification.
            // The device then locks, so the new credential is needed next.
            clearProposal()
            PolicyController(context).lockNow()
            runCatching { ManagedAgent(context).sync() }
        } catch (error: Exception) {
            runCatching { clearToken() }
            // The previous lock-screen message is only restored while the new credential is not in place.
            if (!applied) runCatching { PolicyController(context).setLockScreenMessage(oldInfo) }
            // The failure is recorded even after a successful reset, but with text saying the
            // credential was applied.
            recordResult(
                id,
                false,
                if (applied) "The new Android credential was applied. Check token cleanup and use the credential reviewed on the target."
                else "The credential proposal could not be completed. Check target approval, policy and connection.",
            )
            clearProposal()
            runCatching { ManagedAgent(context).sync() }
            throw error
        }
    }

    /**
     * Records the decline only if a proposal exists, then clears local state and syncs. The sync's
     * Result is returned.
     */
    fun decline(): Result<Boolean> = synchronized(ManagedAgent.mutex) {
        pending()?.optString("id")?.let { recordResult(it, false, "The target user declined the Android credential proposal.") }
        clearProposal()
        runCatching { ManagedAgent(context).sync() }
    }

    /**
     * Same as decline, but without the mutex or a sync.
     */
    fun cancelPendingLocally() {
        pending()?.optString("id")?.let { recordResult(it, false, "The phone user restored access or cancelled the credential proposal.") }
        clearProposal()
    }

    /**
     * If Android keeps the token active, this throws before the local record is removed, so later
     * cleanup can still find it.
     */
    fun clearToken(cancelJob: Boolean = true) {
        if (supported()) {
            manager.clearResetPasswordToken(admin)
            check(!manager.isResetPasswordTokenActive(admin)) {
                "Android retained temporary reset authorization. Retry cleanup before release."
            }
        }
        tokens.clear()
        if (cancelJob) {
            context.getSystemService(JobScheduler::class.java).cancel(CLEANUP_JOB_ID)
        }
    }

    private fun scheduleTokenCleanup(current: JSONObject) {
        // The job is due at the proposal's elapsed deadline, at least 1 ms away. For example,
        // deadline 90000 and now 60000 give a 30000 ms latency and a 35000 ms override deadline.
        val delay = (current.optLong("deadline_elapsed") - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
        val job = JobInfo.Builder(
            CLEANUP_JOB_ID,
            ComponentName(context, NativeCredentialCleanupJob::class.java),
        )
            .setMinimumLatency(delay)
            .setOverrideDeadline(delay + CLEANUP_DEADLINE_MILLIS)
            .setPersisted(true)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        // Scheduling under the fixed id replaces any earlier cleanup job.
        check(context.getSystemService(JobScheduler::class.java).schedule(job) == JobScheduler.RESULT_SUCCESS) {
            "Android could not schedule temporary credential authorization cleanup."
        }
    }

    /**
     * If the matching proposal is still valid, the check came early and is only rescheduled.
     * Otherwise the token is cleared and the proposal dropped, without cancelling the job.
     */
    fun expireTemporaryAuthorization() {
        synchronized(ManagedAgent.mutex) {
            val stored = tokens.token()?.let(::JSONObject) ?: return
            val current = pending()
            if (current != null && validPending(current) && current.optString("id") == stored.optString("id")) {
                scheduleTokenCleanup(current)
                return
            }
            clearToken(cancelJob = false)
            recordResult(
                stored.getString("id"), false,
                "The temporary Android credential approval expired. Review a new request before trying again.",
            )
            // Removes pending directly rather than through clearProposal, whose clearToken would
            // cancel the job.
            val local = read()
            local.remove("pending")
            save(local)
            context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
        }
    }

    private fun clearProposal() {
        clearToken()
        val local = read()
        local.remove("pending")
        save(local)
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
    }

    /**
     * Token records from this process are left alone. Older records are always cleared. A
     * "confirm" record keeps its pending proposal, while an "applying" record is resolved from the
     * journal and the proposal dropped.
     */
    fun cleanupAfterProcessRestart() {
        synchronized(ManagedAgent.mutex) {
            val stored = tokens.token()?.let(::JSONObject) ?: return
            if (stored.optString("process") == PROCESS_SESSION) return
            clearToken()
            if (stored.optString("phase") == "applying") {
                val applied = PolicyJournal(context).read().optString("native_last_applied") == stored.getString("id")
                recordResult(
                    stored.getString("id"), applied,
                    if (applied) "Android credential was applied and interrupted token cleanup completed."
                    else "Credential change was interrupted. It may have applied; use the credential reviewed on the target and check Android settings.",
                )
                clearProposal()
            }
        }
    }

    /**
     * Deletes the private key and the whole request record, so approved() stays false until
     * enableRequests runs again.
     */
    fun withdraw() {
        clearProposal()
        val alias = read().optString("alias").ifBlank { null }
        alias?.let { keys().deleteEntry(it) }
        store.clear()
    }

    /**
     * Results are kept per id under handled, with the latest also in pending_result. The copy
     * through toString keeps the two entries separate objects.
     */
    private fun recordResult(id: String, success: Boolean, message: String) {
        val journal = PolicyJournal(context)
        val value = journal.read()
        val handled = value.optJSONObject("handled") ?: JSONObject()
        val result = JSONObject()
            .put("status", if (success) "succeeded" else "failed")
            .put("message", message)
        value.put("handled", handled.put(id, result)).put("pending_result", JSONObject(result.toString()).put("id", id))
        journal.save(value)
    }

    companion object {
        private const val CHANNEL = "native_credential_requests"
        const val CLEANUP_JOB_ID = 426
        private const val CLEANUP_DEADLINE_MILLIS = 5_000L
        private const val MAX_DECISION_MILLIS = 5L * 60L * 1_000L
        private const val APPROVAL_CLOCK_SKEW_MS = 5L * 60L * 1_000L
        private const val NETWORK_TIMEOUT_MILLIS = 30_000L
        private const val NOTIFICATION = 425
        /**
         * Random for each process, so token records from an earlier process never match.
         */
        private val PROCESS_SESSION = UUID.randomUUID().toString()

        /**
         * PINs are 6–16 ASCII digits. Passwords are 12–64 printable ASCII characters with no
         * space, since code 32 is outside 33..126; a 10-character password or one with "é" is
         * rejected.
         */
        fun validValue(kind: String, value: String): Boolean = when (kind) {
            "pin" -> value.matches(Regex("[0-9]{6,16}"))
            "password" -> value.length in 12..64 && value.all { it.code in 33..126 }
            else -> false
        }

        /**
         * Shared by encrypt and proposedValue so both sides use SHA-256 as the OAEP digest and
         * SHA-1 for MGF1.
         */
        fun oaep() = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT,
        )

        /**
         * Builds the "requestId\nkind\nvalue" plaintext that proposedValue splits and checks, then
         * encrypts it to the Base64 public key that snapshot reports.
         */
        fun encrypt(publicKey: String, requestId: String, kind: String, value: String): String {
            check(validValue(kind, value)) { "Use a 6–16 digit PIN, or a 12–64 character password without spaces." }
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
            val input = "$requestId\n$kind\n$value".toByteArray(Charsets.UTF_8)
            try {
                val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, key, oaep())
                return Base64.encodeToString(cipher.doFinal(input), Base64.NO_WRAP)
            } finally {
                // Zeroes the plaintext bytes. The value String passed in remains in memory.
                input.fill(0)
            }
        }
    }
}
