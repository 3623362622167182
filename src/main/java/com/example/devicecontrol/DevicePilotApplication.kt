/*
 * Sets up the process on start: it registers for activity lifecycle callbacks, resumes trial
 * expiry, starts management when the stored session enables it, and runs one background credential
 * cleanup. Every created or resumed activity is checked, and when a managed lock applies, the lock
 * screen launches and the activity finishes.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.Executors

class DevicePilotApplication : Application(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        TrialExpiry.resume(this)
        if (AgentSession(this).read()?.optBoolean("management_enabled") == true) ManagementService.start(this)
        val executor = Executors.newSingleThreadExecutor()
        // Keeps cleanup off the main thread. Failures are swallowed, and the executor shuts down
        // after its single task.
        executor.execute {
            runCatching { NativeCredentials(this).cleanupAfterProcessRestart() }
            executor.shutdown()
        }
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) = lockIfManaged(activity)

    override fun onActivityResumed(activity: Activity) = lockIfManaged(activity)

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun lockIfManaged(activity: Activity) {
        // Skipping the lock activity itself prevents an endless launch-and-finish loop.
        if (activity !is ManagedLockActivity && ManagedScreenLock(this).requested() && ManagedPolicies(this).isOwner() && ManagedScreenLock(this).supported()) {
            ManagedScreenLock(this).launch(); activity.finish()
        }
    }
}
