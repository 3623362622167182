/*
 * Runs a device-owner management agent against a remote API. activate records consent and turns
 * management on, sync polls the server for commands and applies them through the policy layer, and
 * releaseLocally drops policies and reports the release. All three lock the companion mutex, so
 * calls from any instance in the process run one at a time. Session state lives in the identity
 * store, while the journal keeps each command's outcome and the result awaiting acknowledgement,
 * so an unacknowledged result is sent again on the next request.
 */
package com.example.devicecontrol

import android.content.Context
import android.os.SystemClock
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

class ManagedAgent(private val context: Context) {
    private val identity = AgentSession(context)
    private val journal = PolicyJournal(context)
    private val policies = ManagedPolicies(context)
    private val api = MobileApi()

    fun activate(): JSONObject = synchronized(mutex) {
        check(policies.isOwner()) { "Enroll this phone as Android Device Owner during setup first." }
        val current = checkNotNull(identity.read()) { "Connect this phone to an account first." }
        check(current.optBoolean("paired")) { "Complete account pairing first." }

        // Consent is saved before the server call, so it stays recorded even if activation fails
        // below.
        current.put("uninstall_control_consented", true)
        identity.save(current)
        // The monotonic clock is used, so the duration passed to TrialExpiry is not affected by
        // wall-clock changes.
        val localStarted = SystemClock.elapsedRealtime()
        val response = api.request(
            "/agent/management/activate",
            "POST",
            JSONObject()
                .put("consent_accepted", true)
                .put("device_owner_reported", true)
                .put("state", policies.snapshot()),
            credential(current),
        )
        // Without a device object, management_enabled stays unset, so later syncs return false.
        if (response.optJSONObject("device") == null) {
            throw ApiFailure(
                502,
                "Management activation could not be confirmed. Check the connection and retry on this phone.",
            )
        }

        current.put("device", response.getJSONObject("device"))
        current.put("management_enabled", true)
        identity.save(current)
        TrialExpiry(context).accept(
            response.optJSONObject("trial_policy"),
            SystemClock.elapsedRealtime() - localStarted,
        )
        // The lock is reentrant, so this nested sync does not deadlock on the mutex.
        sync()
        current
    }

    fun sync(): Boolean = synchronized(mutex) {
        val expiry = TrialExpiry(context)
        expiry.checkAndRestore()
        val current = identity.read() ?: return false
        // If this report throws, the flag stays set and the next sync retries it.
        if (current.optBoolean("local_release_pending")) {
            api.request(
                "/agent/local-release",
                "POST",
                JSONObject().put("state", policies.snapshot()),
                credential(current),
            )
            identity.clear()
            return false
        }
        if (!current.optBoolean("management_enabled")) return false
        // Each round sends the last result and receives at most one command. After eight rounds
        // with commands, the last result waits for the next sync.
        repeat(8) {
            val persistent = journal.read()
            val pending = persistent.optJSONObject("pending_result")
            val body = JSONObject().put("state", policies.snapshot())
            pending?.let { body.put("result", it) }
            val syncStarted = SystemClock.elapsedRealtime()
            val response = api.request("/agent/sync", "POST", body, credential(current))
            // The pending result is removed only when the server echoes its id. Otherwise it is
            // resent in the next round.
            if (pending != null && response.optString("acknowledged") == pending.optString("id")) {
                persistent.remove("pending_result")
                journal.save(persistent)
            }
            if (response.optBoolean("released")) {
                identity.clear()
                return false
            }
            TrialExpiry(context).accept(
                response.optJSONObject("trial_policy"),
                SystemClock.elapsedRealtime() - syncStarted,
            )
            val command = response.optJSONObject("command")
            // reconcile runs on every round, with null when no command came.
            NativeCredentials(context).reconcile(command)
            if (command == null) return true

            val commandId = command.getString("id")
            val currentJournal = journal.read()
            val handled = currentJournal.optJSONObject("handled") ?: JSONObject()
            // A final status here means the command already ran, so its stored outcome is reported
            // again instead of running it again.
            val existing = handled.optJSONObject(commandId)
            if (
                command.optString("type") == "native_credential" &&
                existing?.optString("status") !in listOf("succeeded", "failed")
            ) {
                // Credential commands are handed off and reported later rather than in this loop.
                NativeCredentials(context).receive(command)
                return true
            }

            val result = JSONObject().put("id", commandId)
            if (existing?.optString("status") in listOf("succeeded", "failed")) {
                result.put("status", existing.getString("status")).put("message", existing.getString("message"))
            } else {
                // A lock with a non-final entry, such as executing, was started but not finished,
                // so it fails instead of running twice. Other command types are run again.
                val interrupted = existing != null && command.optString("type") == "lock"
                // The executing mark is saved before running, so an interruption leaves a trace
                // for the next attempt.
                handled.put(commandId, JSONObject().put("status", "executing"))
                currentJournal.put("handled", handled)
                journal.save(currentJournal)

                runCatching {
                    check(!interrupted) { "The previous lock attempt may already have run. It was not repeated." }
                    // A blank value or "null" means no deadline. A parse error also ends up as a
                    // failed result through runCatching.
                    val expiresAt = command.optString("expires_at")
                    if (
                        expiresAt.isNotBlank() &&
                        expiresAt != "null" &&
                        !OffsetDateTime.parse(expiresAt).toInstant().isAfter(Instant.now())
                    ) {
                        error("This command expired before the phone could apply it.")
                    }
                    if (command.optString("type") == "release" && !policies.isOwner()) policies.release()
                    else policies.execute(command)
                }.also {
                    val success = it.isSuccess
                    result.put("status", if (success) "succeeded" else "failed")
                    // Failure messages are capped at 500 characters.
                    result.put(
                        "message",
                        if (success) "Android confirmed this action." else
                            it.exceptionOrNull()?.message?.take(500) ?: "Android could not apply this action.",
                    )
                }
            }

            // The journal is read again, so this entry is merged into what is stored now.
            val latestJournal = journal.read()
            val latestHandled = latestJournal.optJSONObject("handled") ?: JSONObject()
            latestHandled.put(
                commandId,
                JSONObject().put("status", result.getString("status")).put("message", result.getString("message")),
            )
            // At most 128 ids are kept. The first key from keys() is removed each time, so which
            // entry goes depends on JSONObject's key order.
            while (latestHandled.length() > 128) latestHandled.remove(latestHandled.keys().next())
            latestJournal.put("handled", latestHandled).put("pending_result", result)
            journal.save(latestJournal)
        }
        return true
    }

    fun releaseLocally(): Result<Boolean> = synchronized(mutex) {
        // Policies are released before any server contact, so the release also happens offline.
        policies.release()
        identity.read()?.let {
            it.put("local_release_pending", true)
            identity.save(it)
        }
        // If sync throws, a job is scheduled to deliver the receipt later, and the failure is
        // returned in the Result.
        runCatching { sync() }.onFailure { ReleaseReceiptJob.schedule(context) }
    }

    /**
     * getString throws if either field is missing.
     */
    private fun credential(current: JSONObject) = current.getString("installation_id") + "." + current.getString("secret")

    companion object {
        // Shared by every instance, so separate agents cannot sync at the same time.
        val mutex = Any()
    }
}
