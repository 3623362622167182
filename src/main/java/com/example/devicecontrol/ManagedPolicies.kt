/*
 * Applies and reverses Device Owner controls (camera, calls, factory reset, lock-screen message,
 * app visibility and uninstall blocking) and reports their state as JSON. Commands enter through
 * execute, which checks owner status and the trial gate, then dispatches to PolicyController,
 * ManagedScreenLock, LocationSettingControl or the app methods here. Before Android is asked to
 * hide an app or block its uninstall, the package is written to PolicyJournal, so restore and
 * release can still find it after a partial failure. Most changes are read back from
 * DevicePolicyManager, and a mismatch throws IllegalStateException through check.
 */
package com.example.devicecontrol

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.inputmethod.InputMethodManager
import org.json.JSONArray
import org.json.JSONObject

internal class ManagedPolicies(private val context: Context) {
    private val manager = context.getSystemService(DevicePolicyManager::class.java)
    /**
     * Every DevicePolicyManager call here passes this DeviceAdminReceiver component as the admin.
     */
    private val admin = ComponentName(context, DeviceAdminReceiver::class.java)
    private val policy = PolicyController(context)
    /**
     * The journal holds one JSON object with "hidden" and "uninstall_protected" arrays, and both
     * sets of helpers below read and save that whole object.
     */
    private val journal = PolicyJournal(context)

    fun isOwner() = manager.isDeviceOwnerApp(context.packageName)

    /**
     * Gives an empty list when the journal has no "hidden" array, so a fresh install counts as
     * nothing hidden.
     */
    private fun hidden() = journal.read().optJSONArray("hidden")?.let { array -> (0 until array.length()).map(array::getString) } ?: emptyList()

    /**
     * The journal is read fresh right before the put, so other keys in the saved object are kept.
     * distinct() keeps a package listed once even if it is added twice.
     */
    private fun rememberHidden(values: List<String>) {
        val state = journal.read()
        state.put("hidden", JSONArray(values.distinct()))
        journal.save(state)
    }

    private fun uninstallProtected() = journal.read().optJSONArray("uninstall_protected")?.let { array ->
        (0 until array.length()).map(array::getString)
    } ?: emptyList()

    private fun rememberUninstallProtected(values: List<String>) {
        val state = journal.read()
        state.put("uninstall_protected", JSONArray(values.distinct()))
        journal.save(state)
    }

    /**
     * A missing session or missing flag counts as not approved, so uninstall blocking stays off by
     * default.
     */
    fun uninstallControlAllowed() = AgentSession(context).read()?.optBoolean("uninstall_control_consented") == true

    /**
     * Candidates are launcher packages plus every journaled package, so an app hidden earlier can
     * still be listed and unhidden.
     */
    fun apps(): JSONArray {
        val packageManager = context.packageManager
        val exempt = mutableSetOf(
            context.packageName,
            "com.android.settings",
            "com.android.systemui",
            "com.google.android.gms",
            "com.android.phone",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
        )
        // Blank values are skipped, so no empty package name enters the exempt set.
        ManagedScreenLock(context).previousHomePackage().takeIf { !it.isNullOrBlank() }?.let(exempt::add)
        context.getSystemService(TelecomManager::class.java).defaultDialerPackage?.let(exempt::add)
        Telephony.Sms.getDefaultSmsPackage(context)?.let(exempt::add)
        packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName?.let(exempt::add)
        context.getSystemService(InputMethodManager::class.java).enabledInputMethodList.forEach {
            exempt.add(it.packageName)
        }

        // Packages under this app's control stay listed even when they are no longer manageable.
        val controlled = hidden().toSet() + uninstallProtected()
        // These flags let packages that Android reports as disabled or uninstalled still match,
        // which a hidden app can be.
        val launchers = packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            PackageManager.MATCH_DISABLED_COMPONENTS or PackageManager.MATCH_UNINSTALLED_PACKAGES,
        ).map { it.activityInfo.packageName }
        // The list is sorted before take(100), and the cap counts kept entries only. With 130 kept
        // packages, the 30 that sort last are dropped.
        return JSONArray(
            (launchers + controlled).distinct().sorted().asSequence().mapNotNull { packageName ->
                val info = runCatching { packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES) }.getOrNull() ?: return@mapNotNull null
                // An updated preinstalled app carries FLAG_UPDATED_SYSTEM_APP, so it gets
                // manageable = false even if its name isn't exempt.
                val manageable = packageName !in exempt && !packageName.startsWith("com.android.") && info.flags and
                    (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                // A non-manageable package is kept only if it is journaled, so it can be reversed
                // but never newly controlled.
                if (!manageable && packageName !in controlled) return@mapNotNull null
                JSONObject()
                    .put("package", packageName)
                    .put("label", packageManager.getApplicationLabel(info).toString().take(100))
                    .put("hidden", isOwner() && manager.isApplicationHidden(admin, packageName))
                    .put("manageable", manageable)
                    .put("uninstall_blocked", isOwner() && manager.isUninstallBlocked(admin, packageName))
            }.take(100).toList(),
        )
    }

    fun snapshot(): JSONObject {
        val policyState = policy.readState()
        val base = JSONObject()
            .put("is_owner", policyState.isOwner)
            .put("camera_blocked", policyState.cameraBlocked)
            .put("calls_blocked", policyState.callsBlocked)
            .put("reset_blocked", policyState.resetBlocked)
            .put("message", policyState.lockScreenMessage.take(500))
            .put("apps", if (policyState.isOwner) apps() else JSONArray())
            .put("app_uninstall_supported", true)
            .put("uninstall_control_allowed", uninstallControlAllowed())
            .put("secure_screen_lock", context.getSystemService(KeyguardManager::class.java).isDeviceSecure)
            .put("managed_lock_supported", ManagedScreenLock(context).supported())
            .put("managed_lock_approved", ManagedScreenLock(context).approved())
            .put("managed_lock_requested", ManagedScreenLock(context).requested())
            .put("managed_locked", ManagedScreenLock(context).locked())
            .put("managed_lock_recovery_pending", ManagedScreenLock(context).recoveryPending())
            .put("managed_lock_message", ManagedScreenLock(context).message())
        // Keys are merged in order: location, then credentials, then trial. A later snapshot
        // overwrites a same-named key from an earlier one or from base.
        val trial = TrialExpiry(context).snapshot()
        val locationSetting = LocationSettingControl(context).snapshot()
        locationSetting.keys().forEach { key -> base.put(key, locationSetting.get(key)) }
        val credentialSnapshot = NativeCredentials(context).snapshot()
        credentialSnapshot.keys().forEach { key -> base.put(key, credentialSnapshot.get(key)) }
        trial.keys().forEach { key -> base.put(key, trial.get(key)) }
        return base
    }

    fun hideApp(packageName: String, hide: Boolean) {
        check(isOwner()) { "Android Device Owner enrollment is required." }
        check(packageName != context.packageName && !packageName.startsWith("com.android.")) {
            "Management and core Android apps must stay visible."
        }
        // The package must appear as manageable in apps(), or this must be an unhide of a
        // journaled package. That way a package that has become unmanageable can still be shown
        // again, but never newly hidden.
        check(apps().let { array -> (0 until array.length()).any { array.getJSONObject(it).optString("package") == packageName && array.getJSONObject(it).optBoolean("manageable") } } ||
            (!hide && hidden().contains(packageName))) {
            "This app is protected or not available for management."
        }
        // The package is journaled before Android is asked to hide it. If the call fails or throws
        // after the app is already hidden, restore() can still find and unhide it. Android answers
        // false when nothing changed, so a package already at the asked visibility passes.
        if (hide) rememberHidden(hidden() + packageName)
        check(manager.setApplicationHidden(admin, packageName, hide) || manager.isApplicationHidden(admin, packageName) == hide) {
            "Android did not accept this app visibility change."
        }
        // A second read-back is needed because the previous check passes whenever the set call
        // returns true.
        check(manager.isApplicationHidden(admin, packageName) == hide) {
            "Android has not confirmed the app visibility change."
        }
        // The package leaves the journal only after Android confirms it is visible, so a failed
        // unhide stays queued for restore.
        if (!hide) rememberHidden(hidden() - packageName)
    }

    fun restore() {
        check(isOwner()) { "Android management authority is unavailable. Check this phone's enrollment." }
        // Failures are collected as messages rather than stopping at the first one, so every later
        // recovery step still runs.
        val failures = policy.restoreControls().toMutableList()
        runCatching { NativeCredentials(context).cancelPendingLocally() }
            .onFailure { failures.add("Credential proposal cleanup: ${it.message}") }
        runCatching { LocationSettingControl(context).restore() }
            .onFailure { failures.add("Location setting: ${it.message}") }
        runCatching { ManagedScreenLock(context).unlock() }
            .onFailure { failures.add("Message lock: ${it.message}") }
        // Each hideApp(false) that succeeds removes its package from the journal, which the final
        // check depends on.
        hidden().forEach { packageName ->
            if (runCatching { hideApp(packageName, false) }.isFailure) failures.add("$packageName: could not restore visibility")
        }
        // setUninstallBlocked(false) needs no approval, so this works even after consent was
        // withdrawn.
        uninstallProtected().forEach { packageName ->
            if (runCatching { setUninstallBlocked(packageName, false) }.isFailure) failures.add("$packageName: could not allow uninstall")
        }
        // The final check reads state again instead of trusting the failure list, and both
        // journals must be empty. If every step ran but something stayed set, the generic message
        // is used.
        val state = policy.readState()
        check(failures.isEmpty() && !ManagedScreenLock(context).recoveryPending() && !state.cameraBlocked && !state.callsBlocked && !state.resetBlocked && state.lockScreenMessage.isEmpty() &&
            hidden().isEmpty() &&
            uninstallProtected().isEmpty()) {
            failures.joinToString("; ").ifEmpty { "Android has not confirmed all controls were restored." }
        }
    }

    fun setUninstallBlocked(packageName: String, blocked: Boolean) {
        check(isOwner()) { "Android Device Owner enrollment is required." }
        check(packageName != context.packageName && !packageName.startsWith("com.android.")) {
            "Management and core Android apps are protected."
        }
        // Unblocking is always allowed, but blocking requires the consent flag from AgentSession.
        check(!blocked || uninstallControlAllowed()) { "Approve uninstall management on this phone first." }
        check(apps().let { array -> (0 until array.length()).any { array.getJSONObject(it).optString("package") == packageName && array.getJSONObject(it).optBoolean("manageable") } } ||
            (!blocked && packageName in uninstallProtected())) {
            "This app is protected or not available for management."
        }
        // The package is journaled before the policy call, so a block that takes effect despite a
        // later error can still be found and undone.
        if (blocked) rememberUninstallProtected(uninstallProtected() + packageName)
        // The return value is not used; the read-back below decides success.
        manager.setUninstallBlocked(admin, packageName, blocked)
        check(manager.isUninstallBlocked(admin, packageName) == blocked) {
            "Android has not confirmed this uninstall policy."
        }
        // The package leaves the journal only after Android confirms uninstall is allowed again.
        if (!blocked) rememberUninstallProtected(uninstallProtected() - packageName)
    }

    fun stopUninstallControl() {
        // Every protected package is tried before the check, and the list keeps only those that
        // threw.
        val failures = uninstallProtected().filter { packageName ->
            runCatching { setUninstallBlocked(packageName, false) }.isFailure
        }
        check(failures.isEmpty()) {
            "Some apps still need uninstall-policy recovery. Restore features before disabling approval."
        }
        // Consent is cleared only after every package is unblocked. Without a session, nothing is
        // saved.
        AgentSession(context).read()?.let {
            it.put("uninstall_control_consented", false)
            AgentSession(context).save(it)
        }
    }

    fun release() {
        // Credentials are withdrawn and location sharing is stopped before the owner check, so
        // both happen whether or not this app is still Device Owner.
        NativeCredentials(context).withdraw()
        LocationSharing(context).stop("Management released. Location sharing stopped.")
        // Without owner status, Android cannot be asked to undo anything, so release only confirms
        // that nothing is still journaled or awaiting recovery.
        if (!isOwner()) {
            ManagedScreenLock(context).unlock()
            check(hidden().isEmpty() && uninstallProtected().isEmpty() && !ManagedScreenLock(context).recoveryPending()) {
                "Some managed apps still need recovery. Contact support."
            }
            TrialExpiry(context).clear()
            return
        }
        // restore throws on any leftover control, so a failed restore keeps Device Owner status
        // and trial state for another attempt.
        restore()
        TrialExpiry(context).clear()
        manager.clearDeviceOwnerApp(context.packageName)
        // clearDeviceOwnerApp is confirmed by asking isOwner again.
        check(!isOwner()) { "Controls are restored, but Android retained its Device Owner. This phone needs administrator-assisted unenrollment." }
    }

    fun execute(command: JSONObject) {
        check(isOwner()) { "This phone has not granted Android management authority." }
        // Trial expiry is handled before the command is checked against the trial, so an expired
        // trial restores controls first.
        TrialExpiry(context).checkAndRestore()
        TrialExpiry(context).requireAllowed(command)

        // A missing payload becomes an empty object. Commands that need fields then throw
        // JSONException from getBoolean or getString before anything changes, while lock, restore
        // and release need no payload.
        val payload = command.optJSONObject("payload") ?: JSONObject()
        when (command.getString("type")) {
            "camera" -> {
                policy.setCameraBlocked(payload.getBoolean("blocked"))
                // The read-back turns a silently ignored policy call into an exception.
                check(policy.readState().cameraBlocked == payload.getBoolean("blocked")) { "Check failed." }
            }
            "calls" -> {
                policy.setCallsBlocked(payload.getBoolean("blocked"))
                check(policy.readState().callsBlocked == payload.getBoolean("blocked")) { "Check failed." }
            }
            "location_setting" -> LocationSettingControl(context).setEnabled(payload.getBoolean("enabled"))
            "reset" -> {
                policy.setResetBlocked(payload.getBoolean("blocked"))
                check(policy.readState().resetBlocked == payload.getBoolean("blocked")) { "Check failed." }
            }
            "app_visibility" -> hideApp(payload.getString("package"), payload.getBoolean("hidden"))
            "app_uninstall" -> setUninstallBlocked(payload.getString("package"), payload.getBoolean("blocked"))
            "lock" -> policy.lockNow()
            "managed_lock" -> if (payload.getBoolean("locked")) ManagedScreenLock(context).lock(payload.getString("message")) else ManagedScreenLock(context).unlock()
            "message" -> {
                val value = payload.getString("value")
                policy.setLockScreenMessage(value)
                // The stored message is expected trimmed, so a value of "  Hi  " passes only if
                // the state reads "Hi".
                check(policy.readState().lockScreenMessage == value.trim()) { "Check failed." }
            }
            "restore" -> restore()
            "release" -> release()
            else -> error("Unsupported command. No action was taken.")
        }
    }
}
