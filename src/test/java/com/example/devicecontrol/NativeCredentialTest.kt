/*
 * Tests a proposed Android screen PIN travelling from the owner's workspace to the managed phone
 * and back: applied, declined, cancelled and expired. The private helpers run in order.
 * allowingPhone prepares a paid, secure managed phone, and propose queues an encrypted command on
 * the backend. phoneSync delivers that command and posts the notification that reviewScreen opens;
 * approve returns the confirm-credential request that confirmCredential then answers. Each test
 * reads the owner's side through commands() and a fresh workspace, and the phone's side through
 * the device policy shadow and NativeCredentials.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DeviceAdminInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PersistableBundle
import android.widget.EditText
import com.example.devicecontrol.stubs.markPaid
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 15 (the owner proposes an Android PIN/password) and 22 (the target reviews it), with their rules. */
class NativeCredentialTest : PairedPhoneTest() {
    private val keyguard get() = app.getSystemService(KeyguardManager::class.java)

    /** A paid owner's managed phone, which has a screen PIN already and allows credential requests. */
    private fun allowingPhone() {
        val screen = managedPhone()
        // A fresh request_id on each call keeps every order distinct. The order is then marked
        // paid, and one sync pass runs before the phone's settings change.
        val order = MobileApi().request(
            "/billing/orders", "POST",
            JSONObject().put("kind", "package").put("plan_id", 2).put("request_id", UUID.randomUUID().toString()),
            MobileSession(app).token(),
        ).getJSONObject("order").getString("id")
        backend.markPaid(order)
        phoneSync()
        // All three are set before the allow button is tapped, so that request comes from a phone
        // reporting a secure lock screen with the reset-password policy granted.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true)
        shadowOf(dpm).grantPolicy(admin, DeviceAdminInfo.USES_POLICY_RESET_PASSWORD)
        shadowOf(keyguard).setIsDeviceSecure(true)
        click(screen, "Allow Android credential requests")
        waitForText(screen, app.getString(R.string.native_credential_saved_approval))
    }

    /** The owner's proposal as DeviceControlsActivity sends it, encrypted with the key the phone reported. */
    private fun propose(value: String = "246810"): String {
        // single() fails unless exactly one device is paired; its state carries the key id and
        // public key the phone reported.
        val state = backend.devices.single().getJSONObject("state")
        // The same id goes both into encrypt and into the command's request_id.
        val requestId = UUID.randomUUID().toString()
        // Only ciphertext is put into the payload; the plain value never is.
        val payload = JSONObject().put("kind", "pin").put("key_id", state.getString("native_credential_key_id"))
            .put("ciphertext", NativeCredentials.encrypt(state.getString("native_credential_public_key"), requestId, "pin", value))
            .put("message", "Call Alex for the new PIN")
        return MobileApi().request(
            "/devices/${deviceId()}/commands", "POST",
            JSONObject().put("type", "native_credential").put("request_id", requestId).put("confirmed", true).put("payload", payload),
            MobileSession(app).token(),
        ).getJSONObject("command").getString("id")
    }

    /** The review screen, opened as the phone user taps the proposal notification. */
    private fun reviewScreen(): NativeCredentialActivity {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == "native_credential_requests" }
        // The activity is built from the intent saved in the notification's content PendingIntent,
        // so it gets what a tap would deliver. The single() above fails if there is no such
        // notification or more than one.
        return Robolectric.buildActivity(NativeCredentialActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().get()
    }

    /** Approve, then the phone asks for the current screen credential. */
    private fun approve(review: NativeCredentialActivity): ShadowActivity.IntentForResult {
        click(review, "Approve new PIN")
        // The credential request starts asynchronously after the click, so the test waits for it
        // before taking it.
        waitFor("the current credential to be asked for") { shadowOf(review).peekNextStartedActivityForResult() != null }
        // Taking it removes it from the shadow's queue; the caller keeps it so the result can be
        // delivered against the same intent.
        return shadowOf(review).nextStartedActivityForResult.also {
            assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", it.intent.action)
        }
    }

    /** The phone user enters the current credential; Android then activates the reset token. */
    private fun confirmCredential(review: NativeCredentialActivity, asked: ShadowActivity.IntentForResult) {
        // Order matters: the token is activated first, so it is already active when the activity
        // handles RESULT_OK.
        shadowOf(dpm).activateResetToken(admin)
        shadowOf(review).receiveResult(asked.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun ownerProposesAPinThatOnlyTheTargetCanRead() {
        allowingPhone()
        val owner = workspace()
        click(owner, "Propose Android PIN/password")
        // Item 0 of the first dialog is the PIN choice. Idling the main looper lets the form
        // dialog replace it as the latest one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        fun field(hint: String) = views(dialog.window!!.decorView).filterIsInstance<EditText>().first { it.hint == hint }
        // Both fields get the same value. The positive button is then pressed and the main looper
        // drained, so the dialog's handling finishes before the assertions.
        fun send(pin: String) {
            field("New Android PIN").setText(pin)
            field("Repeat new Android credential").setText(pin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        field("Public lock-screen message").setText("Call Alex for the new PIN")
        // A five-digit PIN is refused on the form: the field gets an error and no command reaches
        // the backend.
        send("12345")
        assertNotNull(field("New Android PIN").error)
        assertTrue(commands().isEmpty())

        send("246810")
        waitForText(owner, "Credential proposal sent")
        val command = commands().single()
        assertEquals("native_credential", command.getString("type"))
        // The plain PIN must not appear anywhere in the stored command JSON.
        assertFalse(command.toString().contains("246810"))
        assertTrue(phoneSync())
        // After the sync, the phone recovers the same value by command id.
        assertEquals("246810", NativeCredentials(app).proposedValue(command.getString("id")))
        click(owner, "Refresh")
        click(owner, "Activity")
        waitForText(owner, "Awaiting target approval")
    }

    @Test
    fun targetConfirmsItsCredentialAppliesTheProposalAndTheOwnerSeesTheResult() {
        allowingPhone()
        propose()
        assertTrue(phoneSync())
        val review = reviewScreen()
        assertTrue(screenText(review).contains("new Android screen PIN"))
        assertTrue(screenText(review).contains("Call Alex for the new PIN"))

        // approve runs before confirmCredential because the confirm-credential request must exist
        // before its result is delivered.
        confirmCredential(review, approve(review))
        waitForText(review, "The new Android credential is set")
        // Success means the proposed PIN and message were set, the reset token was switched off
        // again, and nothing is left pending.
        assertEquals("246810", shadowOf(dpm).lastSetPassword)
        assertEquals("Call Alex for the new PIN", dpm.deviceOwnerLockScreenInfo.toString())
        assertFalse(dpm.isResetPasswordTokenActive(admin))
        assertNull(NativeCredentials(app).pending())

        val owner = workspace()
        click(owner, "Activity")
        waitForText(owner, "Target approved the new Android credential")
        assertTrue(screenText(owner).contains("Android PIN/password proposal\nTarget confirmed"))
    }

    @Test
    fun declinedAndCancelledProposalsAreNotAppliedAndReportFailed() {
        allowingPhone()
        propose()
        phoneSync()
        val declined = reviewScreen()
        click(declined, "Decline")
        waitForText(declined, "Proposal declined. Your account owner has been told.")
        assertEquals("failed", commands().single().getString("status"))
        assertEquals(
            "The target user declined the Android credential proposal.",
            commands().single().getJSONObject("result").getString("message"),
        )

        propose()
        phoneSync()
        val review = reviewScreen()
        // The credential request is taken before the owner cancels, so the confirmation arrives
        // after the cancel.
        val asked = approve(review)
        val owner = workspace()
        click(owner, "Cancel credential proposal")
        waitForText(owner, "Proposal cancelled if it had not already applied.")
        confirmCredential(review, asked)
        waitForText(review, "The account owner cancelled this proposal.")
        assertNull(shadowOf(dpm).lastSetPassword)
        assertFalse(dpm.isResetPasswordTokenActive(admin))
        // last() is used because the declined command is still in the list.
        assertEquals("cancelled", commands().last().getString("status"))
    }

    @Test
    fun expiredProposalIsNotAppliedAndTheCleanupJobRemovesItsToken() {
        allowingPhone()
        propose()
        phoneSync()
        val review = reviewScreen()
        val asked = approve(review)
        // Approving has already scheduled the cleanup job under its fixed id.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(NativeCredentials.CLEANUP_JOB_ID))

        // The phone user confirms the current credential, but the app hears of it only after the
        // proposal's five minutes.
        shadowOf(dpm).activateResetToken(admin)
        // Six minutes moves the clock past the five-minute window while the token is still active.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        val job = Robolectric.buildService(NativeCredentialCleanupJob::class.java).create().get()
        // The parameters carry the cleanup job id; the other arguments are left empty, null or
        // false.
        val parameters = JobParameters(
            null, "", NativeCredentials.CLEANUP_JOB_ID, PersistableBundle(), null, null, 0, false, false, false, null, null, null,
        )
        // true means the job keeps working after returning, so the test polls until the shadow
        // reports it finished.
        assertTrue(job.onStartJob(parameters))
        val finished = Shadow.extract<ShadowJobService>(job)
        waitFor("the cleanup job") { finished.getIsJobFinished() }
        assertFalse(finished.getIsRescheduleNeeded())
        assertFalse(dpm.isResetPasswordTokenActive(admin))
        assertNull(NativeCredentials(app).pending())

        // The late confirmation is delivered only now and must not set a password.
        shadowOf(review).receiveResult(asked.intent, Activity.RESULT_OK, null)
        waitForText(review, "This proposal is no longer pending.")
        assertNull(shadowOf(dpm).lastSetPassword)
        // The next sync reports the expiry to the backend, where the owner reads this message.
        phoneSync()
        assertEquals(
            "The temporary Android credential approval expired. Review a new request before trying again.",
            commands().single().getJSONObject("result").getString("message"),
        )
    }
}
