/*
 * Runs trial recovery on a worker thread and asks JobScheduler to retry until no trial is stored
 * or recovery has completed. onStartJob returns true to keep the job alive, and the worker calls
 * jobFinished when it is done.
 */
package com.example.devicecontrol

import android.app.job.JobParameters
import android.app.job.JobService

import java.util.concurrent.Executors
import java.util.concurrent.Future

class TrialExpiryJob : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    private var work: Future<*>? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = worker.submit {
            // Marks this thread so checkAndRestore() does not cancel the running job.
            TrialExpiry.insideJob.set(true)
            val restoreResult = runCatching {  synchronized(ManagedAgent.mutex) { TrialExpiry(this).checkAndRestore(cancelJob = false) } }
            try {
                // Ask for a retry until recovery succeeded and no unrecovered
                // trial lease remains.
                if (restoreResult.isSuccess) runCatching { ManagedAgent(this).sync() }
                val snapshot = TrialExpiry(this).snapshot()
                // If no trial is stored or recovery completed, the job finishes; otherwise
                // jobFinished asks for a reschedule using the backoff set in schedule().
                val proven = snapshot.isNull("trial_lease_id") || snapshot.optBoolean("trial_recovery_completed")
                jobFinished(params, restoreResult.isFailure || !proven)
            } finally {
                TrialExpiry.insideJob.remove()
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel(true)
        return true // Ask Android to run the interrupted job again.
    }

    override fun onDestroy() {
        // shutdownNow interrupts a worker that is still running.
        worker.shutdownNow()
        super.onDestroy()
    }
}
