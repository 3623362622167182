/*
 * Background job that runs ManagedAgent.sync on a single worker thread while holding
 * ManagedAgent.mutex. It runs only when the app is no longer device owner and an agent session is
 * still stored. schedule queues it under job id 421 to run after at least 30 seconds on any
 * network. The job is persisted across reboots and retried with exponential backoff.
 */
package com.example.devicecontrol

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ReleaseReceiptJob : JobService() {
    private val worker = Executors.newSingleThreadExecutor()
    private var work: Future<*>? = null

    override fun onStartJob(parameters: JobParameters): Boolean {
        // Returning false ends the job at once, because there is nothing to do while the app is
        // owner or no session exists.
        if (ManagedPolicies(this).isOwner() || AgentSession(this).read() == null) return false
        work = worker.submit {
            val result = runCatching {
                synchronized(ManagedAgent.mutex) {
                    // Owner status is checked again inside the lock because it can change between
                    // onStartJob and the moment the worker runs.
                    if (!ManagedPolicies(this).isOwner()) ManagedAgent(this).sync()
                }
            }
            // A retry is requested only when sync failed and a session still exists. A success or
            // a cleared session ends the job.
            jobFinished(parameters, result.isFailure && AgentSession(this).read() != null)
        }
        return true
    }

    override fun onStopJob(parameters: JobParameters): Boolean {
        work?.cancel(true)
        // After a stop, the job asks to be rescheduled only while a session remains.
        return AgentSession(this).read() != null
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    companion object {
        fun schedule(context: Context) {
            // Scheduling with the fixed id 421 replaces any pending instance of this job rather
            // than adding a second one.
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(
                    421,
                    ComponentName(context, ReleaseReceiptJob::class.java),
                )
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(30_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build(),
            )
        }
    }
}
