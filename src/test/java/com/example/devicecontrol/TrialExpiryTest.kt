/*
 * Checks that an expired signup trial makes the phone lift its own restrictions without reaching
 * the backend, and that a command queued during the trial but delivered after it is refused. The
 * test registers a customer, pairs a phone and moves the account's trial end to ten seconds ahead.
 * It enables management, which must leave a pending job under TrialExpiry.JOB_ID, and blocks the
 * camera. It then waits out both clocks, runs TrialExpiryJob by hand while offline, and syncs
 * again to read the late command's result from the backend.
 */
package com.example.devicecontrol

import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.example.devicecontrol.stubs.iso
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Job 23: an expired signup trial restores the phone by itself and refuses new restrictions. */
class TrialExpiryTest : PairedPhoneTest() {
    private fun state() = PolicyController(app).readState()

    /**
     * Each call gets a fresh random request_id, so the commands route never answers it as a retry
     * of an earlier one; blocked = true makes camera and calls restrictions, which need a plan
     * feature and, during an active trial, a lease the phone has reported.
     */
    private fun command(token: String, type: String) = MobileApi().request(
        "/devices/${deviceId()}/commands", "POST",
        JSONObject().put("request_id", UUID.randomUUID().toString()).put("type", type)
            .put("payload", JSONObject().put("blocked", true)),
        token,
    )

    /** The parameters Android hands a job; nothing in them is read by TrialExpiryJob. */
    private fun jobParameters(): JobParameters {
        // The first declared constructor that takes no Parcel is made accessible and called with
        // 0, false or 0L for Int, Boolean and Long parameters and null for any other type.
        val constructor = JobParameters::class.java.declaredConstructors.first { c -> c.parameterTypes.none { it == android.os.Parcel::class.java } }
        constructor.isAccessible = true
        return constructor.newInstance(*constructor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> 0
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }.toTypedArray()) as JobParameters
    }

    @Test
    fun expiredTrialRestoresRestrictionsOfflineAndRefusesNewOnes() {
        val token = registerCustomer()
        makeOwner()
        val screen = connect(code = invite(token).getString("code"))
        // The trial ends a few seconds after management starts.
        val ends = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(10)
        // The edit goes straight into the backend's account record, so the trial_policy returned
        // when management is enabled carries this expires_at.
        backend.accounts.single().getJSONObject("trial").put("ends_at", iso(ends))
        click(screen, "Enable remote management")
        confirm()
        waitForText(screen, "Remote management enabled.")
        // Enabling management under a trial must have scheduled the expiry job.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(TrialExpiry.JOB_ID))

        // This is accepted only because the phone saved the trial lease while enabling management;
        // phoneSync delivers it and the phone applies it.
        command(token, "camera")
        phoneSync()
        assertTrue(state().cameraBlocked)
        // Queued during the trial, delivered after it.
        val late = command(token, "calls").getJSONObject("command").getString("id")

        // Both clocks pass the deadline; the phone is offline when Android runs the job.
        Thread.sleep(Duration.between(OffsetDateTime.now(ZoneOffset.UTC), ends).toMillis().coerceAtLeast(0) + 200)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15))
        // The service is built through Robolectric so that its shadow records whether jobFinished
        // was called and with which reschedule flag.
        val job = Robolectric.buildService(TrialExpiryJob::class.java).create().get()
        offline {
            // onStartJob returns true because the recovery continues in the background; waitFor
            // idles the main looper until the job reports it has finished.
            assertTrue(job.onStartJob(jobParameters()))
            waitFor("trial recovery") { shadowOf(job).isJobFinished }
        }
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertFalse(state().cameraBlocked)
        assertEquals("Trial ended. DevicePilot restrictions were restored. Pairing is retained.", TrialExpiry(app).statusText())
        assertTrue(AgentSession(app).read()!!.optBoolean("paired"))

        // Back online, the sync delivers the calls command, which the phone refuses and reports as
        // failed.
        phoneSync()
        val result = commands().single { it.getString("id") == late }
        assertEquals("failed", result.getString("status"))
        assertEquals(
            "The signup trial expired. Access was restored; buy a package before applying new restrictions.",
            result.getJSONObject("result").getString("message"),
        )
        assertFalse(state().callsBlocked)
    }
}
