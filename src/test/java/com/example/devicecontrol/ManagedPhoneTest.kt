/*
 * Tests remote management from end to end. The owner's workspace queues commands on the backend,
 * phoneSync lets the phone fetch them and apply them to Android's device policy state, and the
 * results come back to the owner's Controls and Activity tabs. Management is refused until this
 * app is Device Owner. Expired commands do not run, a repeated request id queues only one command,
 * and a restore reports what it could not undo. Release works from the workspace and also from the
 * phone while offline, where a scheduled receipt job reports it later.
 */
package com.example.devicecontrol

import android.app.KeyguardManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.widget.SearchView
import android.widget.TextView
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

/** Jobs 18 (management and the command round trip), 11 (Controls tab), 14 (Activity tab) and 24 (release). */
class ManagedPhoneTest : PairedPhoneTest() {
    /**
     * Installs com.example.apps.<label in lower case> for each label and registers a launcher
     * activity for it, so launcher queries return the app.
     */
    private fun installApps(vararg labels: String) = labels.forEach { label ->
        val info = ApplicationInfo().apply { packageName = "com.example.apps.${label.lowercase()}"; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = info.packageName; name = "Main"; applicationInfo = info } },
        )
    }

    @Test
    fun enabledManagementRunsOwnerCommandsAndReportsResults() {
        val token = registerCustomer()
        val screen = connect(code = invite(token).getString("code"))
        click(screen, "Enable remote management")
        // Before the app is Device Owner, enabling management only shows the unavailable message.
        waitForText(screen, app.getString(R.string.management_unavailable))
        // A refusal shows in the error colour, a success in green.
        assertEquals(Palette.error, (view(screen, app.getString(R.string.management_unavailable)) as TextView).currentTextColor)
        // Once the app is Device Owner, enabling asks for confirmation and then starts
        // ManagementService.
        makeOwner()
        click(screen, "Enable remote management")
        confirm()
        waitForText(screen, "Remote management enabled.")
        assertEquals(Palette.green, (view(screen, "Remote management enabled.") as TextView).currentTextColor)
        assertEquals(ManagementService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        MobileSession(app).save(token)
        val owner = workspace()
        assertTrue(screenText(owner).contains("Management enabled"))
        toggle(owner, "Block camera")
        // phoneSync returns true here; after a release it returns false (see
        // releaseManagementFromTheWorkspace).
        assertTrue(phoneSync())
        assertTrue(PolicyController(app).readState().cameraBlocked)
        // Waits for the state the phone reported; after that the Activity tab shows Android's
        // confirmation.
        refresh(owner, "Reported: blocked")
        click(owner, "Activity")
        waitForText(owner, "Target confirmed")
        assertTrue(screenText(owner).contains("Camera restriction\nTarget confirmed\nAndroid confirmed this action."))
    }

    @Test
    fun controlsTabChangesTheManagedPhone() {
        installApps("Atlas", "Books", "Chess", "Diary", "Maps")
        app.getSystemService(KeyguardManager::class.java).let { shadowOf(it).setIsDeviceSecure(true) }
        managedPhone()
        val owner = workspace()
        type(owner, "Owner or support message", "If found, call 555 0100")
        click(owner, "Save message")
        waitForText(owner, "Action queued")
        phoneSync()
        // The saved message is queued as an action, and the phone applies it on sync as its
        // lock-screen message.
        assertEquals("If found, call 555 0100", PolicyController(app).readState().lockScreenMessage)

        refresh(owner, "Reported: visible")
        // The search matches Maps despite the different case and hides the apps that do not match,
        // so the Hide and Show taps below act on Maps.
        views(owner.window.decorView).filterIsInstance<SearchView>().single().setQuery("MAPS", false)
        assertFalse(screenText(owner).contains("com.example.apps.atlas"))
        click(owner, "Hide")
        confirm()
        waitForText(owner, "Action queued")
        phoneSync()
        assertTrue(dpm.isApplicationHidden(admin, "com.example.apps.maps"))
        refresh(owner, "Reported: hidden")
        click(owner, "Show")
        waitForText(owner, "Action queued")
        phoneSync()
        assertFalse(dpm.isApplicationHidden(admin, "com.example.apps.maps"))

        refresh(owner, "Block uninstall")
        click(owner, "Block uninstall")
        confirm()
        waitForText(owner, "Action queued")
        phoneSync()
        assertTrue(dpm.isUninstallBlocked(admin, "com.example.apps.atlas"))

        refresh(owner, "Reported: uninstall blocked")
        click(owner, "Lock Android screen")
        confirm()
        waitForText(owner, "Action queued")
        phoneSync()
        // Exactly one lock command was queued, and the phone reported that it succeeded.
        assertEquals(listOf("succeeded"), commands().filter { it.getString("type") == "lock" }.map { it.getString("status") })
    }

    @Test
    fun restoreAllReportsWhatItCouldNotClear() {
        installApps("Books", "Maps")
        managedPhone()
        ManagedPolicies(app).execute(JSONObject().put("type", "camera").put("payload", JSONObject().put("blocked", true)))
        // A hide that Android refused leaves Books journaled but visible; restore still clears it.
        shadowOf(dpm).failSetApplicationHiddenFor(listOf("com.example.apps.books"))
        assertTrue(runCatching { ManagedPolicies(app).hideApp("com.example.apps.books", true) }.isFailure)
        // Maps is hidden successfully, and only after that are later visibility changes for it
        // made to fail, so restore cannot show it again.
        ManagedPolicies(app).hideApp("com.example.apps.maps", true)
        shadowOf(dpm).failSetApplicationHiddenFor(listOf("com.example.apps.maps"))
        phoneSync()
        val owner = workspace()
        click(owner, "Restore all features")
        waitForText(owner, "Action queued")
        phoneSync()
        // Restore clears the camera block even though another part of it failed.
        assertFalse(PolicyController(app).readState().cameraBlocked)
        click(owner, "Activity")
        refresh(owner, "com.example.apps.maps: could not restore visibility")
        // The Activity entry names only Maps, and the restore command as a whole is marked failed.
        assertFalse(screenText(owner).contains("com.example.apps.books"))
        assertEquals("failed", commands().single { it.getString("type") == "restore" }.getString("status"))
    }

    @Test
    fun expiredCommandFailsWithoutRunning() {
        managedPhone()
        // Toggling on a fresh workspace queues exactly one command, which is the one given an
        // expiry in the past below.
        toggle(workspace(), "Block camera")
        // Sets the queued command's expiry in the past on the backend before the phone fetches it.
        commands().single().put("expires_at", "2020-01-01T00:00:00Z")
        phoneSync()
        assertFalse(PolicyController(app).readState().cameraBlocked)
        // The phone skips the expired command and reports this message as its result.
        assertEquals("This command expired before the phone could apply it.", commands().single().getJSONObject("result").getString("message"))
    }

    @Test
    fun retrySameRequestQueuesTheActionOnce() {
        managedPhone()
        val owner = workspace()
        // Offline the toggle fails, and the screen offers to retry the same request.
        offline { toggle(owner, "Block outgoing calls", "Retry same request") }
        // A refresh that fails with a client status (an ended session) keeps the unconfirmed request.
        val session = backend.customerTokens.remove(MobileSession(app).token())!!
        // Removing the token from the backend makes the refresh fail as an ended session; putting
        // it back lets the retry go through.
        refresh(owner, "Your session has ended. Sign in again.")
        backend.customerTokens[MobileSession(app).token()!!] = session
        click(owner, "Retry same request")
        waitForText(owner, "Action queued")
        val queued = commands().single()
        assertEquals("calls", queued.getString("type"))
        // The same request arriving again (its answer was lost) is not queued twice.
        MobileApi().request(
            "/devices/${deviceId()}/commands", "POST",
            JSONObject().put("type", "calls").put("payload", JSONObject().put("blocked", true))
                .put("request_id", queued.getString("request_id")).put("confirmed", false),
            MobileSession(app).token(),
        )
        assertEquals(1, commands().size)
    }

    @Test
    fun releaseManagementFromTheWorkspace() {
        managedPhone()
        val owner = workspace()
        click(owner, "Release management")
        confirm()
        // The owner sees the release as pending until the phone syncs.
        waitForText(owner, "Release pending")
        // The sync delivers the release: it returns false, the app gives up Device Owner and the
        // agent session is cleared.
        assertFalse(phoneSync())
        assertFalse(ManagedPolicies(app).isOwner())
        assertNull(AgentSession(app).read())
        refresh(owner, "Management released. This registration no longer receives commands.")
    }

    @Test
    fun phoneReleasesItselfAndReportsWhenOnlineAgain() {
        val screen = managedPhone()
        // Stopping uninstall control reaches the backend's device state at once.
        click(screen, "Stop uninstall control")
        waitForText(screen, "Uninstall control stopped.")
        assertFalse(backend.devices.single().getJSONObject("state").getBoolean("uninstall_control_allowed"))

        offline {
            click(screen, "Release this phone")
            confirm()
            waitForText(screen, "Released on this phone.")
        }
        // Until the receipt is in, the screen offers only what still applies to a released phone.
        assertTrue(screenText(screen).contains("RELEASED · NOT YET REPORTED"))
        listOf("MANAGEMENT ENABLED", "Set up managed message lock", "Allow Android credential requests",
            "Approve Location-setting control", "Set Android screen PIN", "Release this phone").forEach {
            assertFalse(it, screenText(screen).contains(it))
        }
        assertTrue(screenText(screen).contains("Check connection") && screenText(screen).contains("Back to the customer app"))
        assertFalse(ManagedPolicies(app).isOwner())
        // The release receipt waits as JobScheduler job 421, while the backend still shows the
        // device as active.
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(421)
        assertNotNull(job)
        assertEquals("active", backend.devices.single().getString("status"))
        val receipt = Robolectric.buildService(ReleaseReceiptJob::class.java).create().get()
        // onStartJob returns true, so the job goes on after the call returns, and the test polls
        // until the agent session is cleared.
        assertTrue(receipt.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        waitFor("the release receipt") { AgentSession(app).read() == null }
        assertEquals("released", backend.devices.single().getString("status"))
        click(screen, "Check connection")
        // After the receipt, checking the connection shows the release in green.
        waitForText(screen, "Management was released. This phone is no longer connected.")
        assertEquals(Palette.green, (view(screen, "Management was released.") as TextView).currentTextColor)
        assertTrue(screenText(screen).contains("Link it to the account owner's DevicePilot"))

        // Without management the visible service stops itself after its next pass.
        val service = Robolectric.buildService(ManagementService::class.java).create().startCommand(0, 1).get()
        waitFor("the management service to stop") { shadowOf(service).isStoppedBySelf }
    }
}
