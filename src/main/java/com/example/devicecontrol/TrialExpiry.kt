/*
 * Keeps a local trial deadline in SharedPreferences and, once it passes, stops location sharing
 * and restores managed policies. accept() turns a server policy's expires_at minus server_time
 * into a duration, saves it against local wall and boot-relative clocks, then calls
 * checkAndRestore() and schedule(). The stored JSON and its recovered flag are the shared state
 * read by expired(), statusText(), snapshot() and requireAllowed(). Recovery is reached from
 * accept(), from resume() and from TrialExpiryJob; the last two run it under ManagedAgent.mutex.
 */
package com.example.devicecontrol

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Survives process death and reboot without needing the backend or a network:
 * the deadline is persisted locally and enforced from both wall and
 * boot-relative clocks.
 */
class TrialExpiry(private val context: Context) {
    /**
     * Holds only the deadline key, so clear() wipes the whole file.
     */
    private val store = context.getSharedPreferences("trial_expiry_recovery", Context.MODE_PRIVATE)

    /**
     * Unparseable stored JSON counts the same as no trial.
     */
    private fun read(): JSONObject? = store.getString("deadline", null)?.let {
        runCatching { JSONObject(it) }.getOrNull()
    }

    private fun save(value: JSONObject) {
        // commit() writes synchronously and its result is checked, so a failed write throws.
        check(store.edit().putString("deadline", value.toString()).commit()) {
            "Could not save the trial recovery deadline."
        }
    }

    /**
     * Returns -1 when the global boot count is unavailable; remaining() compares it with the saved
     * count to detect a reboot.
     */
    private fun boot(): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Returns the milliseconds left; zero or less means the deadline has passed.
     */
    private fun remaining(value: JSONObject): Long {
        val now = System.currentTimeMillis()
        // A wall clock more than five minutes earlier than the saved wall time counts as expired.
        if (now < value.optLong("recorded_wall") - 5 * 60_000L) return 0
        val byWall = value.optLong("wall_deadline") - now
        // elapsedRealtime restarts at boot, so the elapsed deadline is used only on the same boot
        // count and while elapsed time has not gone backwards.
        if (value.optInt("boot") != boot() || SystemClock.elapsedRealtime() < value.optLong("recorded_elapsed")) return byWall
        // The earlier deadline wins: 10 minutes left by wall clock but 4 by elapsed time gives 4
        // minutes.
        return minOf(byWall, value.optLong("elapsed_deadline") - SystemClock.elapsedRealtime())
    }

    /**
     * True after recovery or once time is up; false when no trial is stored.
     */
    fun expired(): Boolean = read()?.let { it.optBoolean("recovered") || remaining(it) <= 0 } == true

    /**
     * Null without a trial. After recovery it shows the stored outcome message; before that it
     * shows the expiry text.
     */
    fun statusText(): String? = read()?.let {
        if (it.optBoolean("recovered")) it.optString("message")
        else "Signup trial: one target phone. Restrictions restore automatically at ${it.optString("expires_at")} even without network, when Android runs recovery."
    }

    /**
     * Always returns every key, using JSONObject.NULL or false for missing fields. The message is
     * cut to 200 characters.
     */
    fun snapshot(): JSONObject {
        val v = read()
        return JSONObject()
            .put("trial_expiry_supported", true)
            .put("trial_lease_id", v?.optString("id") ?: JSONObject.NULL)
            .put("trial_lease_expires_at", v?.optString("expires_at") ?: JSONObject.NULL)
            .put("trial_recovery_completed", v?.optBoolean("recovered") == true)
            .put("trial_recovered_at", v?.optString("recovered_at")?.takeIf{it.isNotBlank()} ?: JSONObject.NULL)
            .put("trial_recovery_message", (v?.optString("message") ?: "").take(200))
    }

    /**
     * The job is cancelled even when nothing is stored.
     */
    fun clear() {
        if (store.contains("deadline")) check(store.edit().clear().commit()) { "Could not retire the trial recovery deadline." }
        cancelScheduledJob()
    }

    private fun cancelScheduledJob() {
        // Skipped on the thread that TrialExpiryJob marks with insideJob, so recovery running
        // inside the job does not cancel that job.
        if (insideJob.get() != true) context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    }

    /**
     * A null policy is ignored. A status of none without restore_on_expiry restores policies if a
     * trial is still unrecovered, then clears state. Any other status must be active or expired
     * with restore_on_expiry, or the call throws.
     */
    fun accept(policy: JSONObject?, roundTripMillis: Long = 0L) {
        policy ?: return
        if (policy.optString("status") == "none" && !policy.optBoolean("restore_on_expiry")) {
            if (read()?.optBoolean("recovered") == false) ManagedPolicies(context).restore()
            clear()
            return
        }
        if (policy.optString("status") !in listOf("active", "expired") || !policy.optBoolean("restore_on_expiry")) error("Invalid trial recovery policy.")
        val id = policy.getString("trial_id")
        // Parsed only to reject an id that is not a UUID.
        UUID.fromString(id)
        val expires = policy.getString("expires_at")
        // Example: expires_at 12:00 and server_time 11:00 with a 2 s round trip gives 3,598,000
        // ms. A round trip over 60 s counts as 60 s, and the result is kept within 0 to 31 days.
        val validFor = (OffsetDateTime.parse(expires).toInstant().toEpochMilli() - OffsetDateTime.parse(policy.getString("server_time")).toInstant().toEpochMilli() - roundTripMillis.coerceIn(0, 60_000)).coerceIn(0, 31 * 86_400_000L)
        val prior = read()
        // A new id or expiry starts a fresh record from the current time on both clocks. The same
        // trial is only changed when the server reports it expired.
        if (prior == null || prior.optString("id") != id || prior.optString("expires_at") != expires) {
            if (prior != null && !prior.optBoolean("recovered")) error("An existing trial deadline cannot be replaced before recovery.")
            val now = System.currentTimeMillis()
            val nowElapsed = SystemClock.elapsedRealtime()
            save(
                JSONObject().put("id", id).put("expires_at", expires)
                    .put("boot", boot()).put("recorded_wall", now).put("recorded_elapsed", nowElapsed)
                    .put("wall_deadline", now + validFor).put("elapsed_deadline", nowElapsed + validFor)
                    .put("recovered", false)
            )
        } else if (policy.optString("status") == "expired") {
            // Zeroing both deadlines makes remaining() negative, so checkAndRestore() below runs
            // recovery now.
            save(prior.put("wall_deadline", 0).put("elapsed_deadline", 0))
        }
        // Recovery runs at once if it is due, and a job is then left pending for a later deadline.
        checkAndRestore()
        schedule()
    }

    /**
     * Returns without a stored trial, after recovery, or while time remains. The job passes
     * cancelJob=false so it does not cancel itself.
     */
    fun checkAndRestore(cancelJob: Boolean = true) {
        val value = read() ?: return
        if (value.optBoolean("recovered") || remaining(value) > 0) return
        try {
            // Location sharing is stopped before policies are restored; if either throws,
            // recovered stays false.
            LocationSharing(context).stop("Trial ended. Location sharing stopped.")
            ManagedPolicies(context).restore()
            save(
                value.put("recovered", true)
                    .put("recovered_at", OffsetDateTime.now(ZoneOffset.UTC).toString())
                    .put("message", "Trial ended. DevicePilot restrictions were restored. Pairing is retained.")
            )
            if (cancelJob) cancelScheduledJob()
        } catch (error: Exception) {
            // Saves a pending message of at most 200 characters with recovered still false, then
            // rethrows so the caller can retry.
            save(value.put("message", "Trial recovery pending: ${error.message ?: error.javaClass.simpleName}".take(200)))
            throw error
        }
    }

    /** Schedules a persisted job that runs recovery once the deadline has passed. */
    fun schedule() {
        val value = read() ?: return
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (value.optBoolean("recovered")) {
            cancelScheduledJob()
            return
        }
        // An already pending job is kept with its existing timing.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        // A past-due deadline gives delay 0. The override deadline makes the job run within a
        // minute after the latency, and setPersisted keeps it across reboots.
        val delay = remaining(value).coerceAtLeast(0)
        check(scheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, TrialExpiryJob::class.java))
            .setMinimumLatency(delay)
            .setOverrideDeadline(delay + 60_000)
            .setPersisted(true)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()) == JobScheduler.RESULT_SUCCESS) {
            "Android could not schedule trial recovery."
        }
    }

    /**
     * Only commands that add restrictions are refused after expiry; a camera command with
     * blocked=false passes, while lock always counts as a restriction.
     */
    fun requireAllowed(command: JSONObject) {
        val payload = command.optJSONObject("payload") ?: JSONObject()
        val risk = when (command.optString("type")) {
            "camera" -> payload.optBoolean("blocked")
            "native_credential", "lock" -> true
            "app_visibility" -> payload.optBoolean("hidden")
            "calls", "reset" -> payload.optBoolean("blocked")
            "location_setting" -> true
            "managed_lock" -> payload.optBoolean("locked")
            "message" -> payload.optString("value").isNotBlank()
            "app_uninstall" -> payload.optBoolean("blocked")
            else -> false
        }
        if (risk && expired()) error("The signup trial expired. Access was restored; buy a package before applying new restrictions.")
    }

    companion object {
        /**
         * Set only on TrialExpiryJob's worker thread, so only that thread skips cancelling the
         * job.
         */
        internal val insideJob = ThreadLocal<Boolean>()
        const val JOB_ID = 423

        /**
         * Runs on a one-off background thread. A failed recovery is swallowed so schedule() still
         * runs, and the executor shuts down after its single task.
         */
        fun resume(context: Context) {
            val executor = Executors.newSingleThreadExecutor()
            executor.execute {
            try {
                synchronized(ManagedAgent.mutex) {
                    val timer = TrialExpiry(context)
                    runCatching { timer.checkAndRestore() }
                    timer.schedule()
                }
            } finally {
                executor.shutdown()
            }
            }
        }
    }
}
