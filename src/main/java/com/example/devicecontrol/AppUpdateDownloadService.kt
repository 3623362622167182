/*
 * Runs the update download as a foreground service with a low-importance notification. onCreate
 * creates the channel and enters the foreground before onStartCommand calls AppUpdates.init and
 * download. A one-second poll rewrites notification 427 from the AppUpdates message and percent,
 * and stops the service once working turns false. Stopping early, by timeout or destruction,
 * cancels the download through AppUpdates.cancel.
 */
package com.example.devicecontrol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper

/** Keeps an update download visible and alive outside the Activity lifecycle. */
internal class AppUpdateDownloadService:Service() {
    private val main = Handler(Looper.getMainLooper())
    private val poll = object : Runnable { override fun run() {
        // When no task is working, the notification is removed and the service stops itself, which
        // ends the loop.
        if (!AppUpdates.working) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return }
        getSystemService(NotificationManager::class.java).notify(427, notification())
        main.postDelayed(this, 1000)
    } }
    override fun onBind(intent:Intent?):Nothing? = null
    override fun onCreate() {
        super.onCreate(); getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("app_updates","App update downloads",NotificationManager.IMPORTANCE_LOW))
        // Declare the data-sync service type where the platform accepts one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(427,notification(),ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else startForeground(427,notification())
    }
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int {
        AppUpdates.init(this); AppUpdates.download(this)
        // Removing before posting keeps a single poll loop when the service is started again.
        main.removeCallbacks(poll); main.post(poll)
        // The system does not recreate the service after killing its process.
        return START_NOT_STICKY
    }
    override fun onTimeout(startId:Int, fgsType:Int) { AppUpdates.cancel(); stopSelf() }
    override fun onDestroy() {
        main.removeCallbacks(poll)
        // Only work in the downloading or verifying stage is cancelled; later stages carry on.
        if (AppUpdates.working && AppUpdates.stage in listOf("downloading", "verifying")) AppUpdates.cancel()
        super.onDestroy()
    }
    /**
     * A percent below 0 or the verifying stage gives an indeterminate bar; for example, -1 clamps
     * to 0 and shows as indeterminate.
     */
    private fun notification():Notification = Notification.Builder(this,"app_updates").setSmallIcon(R.drawable.ic_management_notify).setContentTitle("DevicePilot update").setContentText(AppUpdates.message).setContentIntent(PendingIntent.getActivity(this,0,Intent(this,AppUpdateActivity::class.java),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).setOngoing(true).setProgress(100,AppUpdates.percent.coerceIn(0,100),AppUpdates.percent < 0 || AppUpdates.stage == "verifying").build()
    companion object { fun start(context:Context) { context.startForegroundService(Intent(context,AppUpdateDownloadService::class.java)) } }
}
