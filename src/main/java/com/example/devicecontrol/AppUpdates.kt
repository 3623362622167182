/*
 * Drives the app's self-update on one background thread. The check step asks the backend for the
 * newest release. The download step fetches the APK into no-backup storage and verifies its length
 * and SHA-256. The install step streams the verified file into a PackageInstaller session and
 * commits it with a broadcast back to AppUpdateReceiver. All progress lives in the volatile fields
 * of this one object, and set mirrors them to SharedPreferences so that init can restore them in a
 * new process. The checking and working flags stop a second download or install from starting
 * while one runs, and check skips while either is set.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.LinearLayout
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Shared state of the in-app update: check → download → verify → ready → stage into a
 * PackageInstaller session → installing → (approval) → complete or error. Screens poll these
 * fields; the stage, message, percent, release, installer session and approval intent are kept in
 * SharedPreferences "app_updates" so they survive the process.
 */
internal object AppUpdates {
    /**
     * The stage names this object writes are idle, downloading, verifying, ready, staging,
     * installing and error. Stage changes only through set, which also persists it, and volatile
     * lets screens on other threads see the latest value.
     */
    @Volatile var stage = "idle"
        private set
    @Volatile var message = ""
        private set
    /** 0..100, or -1 when progress cannot be measured. */
    @Volatile var percent = -1
        private set
    /**
     * True only while a check task runs on the worker; the task's finally block clears it, even on
     * failure.
     */
    @Volatile var checking = false
        private set
    /**
     * Set on the calling thread before the task is queued, so a second tap that arrives before the
     * worker starts still returns early.
     */
    @Volatile var working = false
        private set
    /**
     * Raised only by cancel while working; download resets it to false before each new run.
     */
    @Volatile var cancelled = false
        private set
    /** The latest release this phone's Android version can install, whether newer or not. */
    @Volatile var release: AppRelease? = null
        private set
    /** Android's approval intent for the open installer session. */
    @Volatile var confirmation: Intent? = null
        private set

    /**
     * A single thread, so check, download and install tasks run one after another in the order
     * they were queued, never at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Compared by identity with the application context, so init reloads the preferences only once
     * per process.
     */
    private var loadedFor: Context? = null
    /**
     * 6 × 3,600,000 ms = 21,600,000 ms between unforced checks.
     */
    private const val CHECK_INTERVAL_MS = 6 * 3_600_000L

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    /**
     * The same path is used by download, install and finishSession, so they all agree on which
     * file is the pending update.
     */
    private fun apk(context: Context) = File(context.noBackupFilesDir, "updates/DevicePilot-update.apk")

    /** Loads the saved state once per process (application). */
    @Synchronized fun init(context: Context) {
        val app = context.applicationContext
        if (loadedFor === app) return
        loadedFor = app
        val prefs = prefs(app)
        // A saved release or approval intent that no longer parses becomes null instead of making
        // init throw.
        release = prefs.getString("release", null)?.let { runCatching { AppRelease.parse(JSONObject(it)) }.getOrNull() }
        confirmation = prefs.getString("confirmation", null)?.let { runCatching { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }.getOrNull() }
        stage = prefs.getString("stage", null) ?: "idle"
        message = prefs.getString("message", null).orEmpty()
        percent = prefs.getInt("percent", -1)
        // These flags are not persisted and always start cleared, because no worker task outlives
        // the process.
        checking = false; working = false; cancelled = false
        // Downloads and staging end with the process, so such a stage can only be retried.
        if (stage in listOf("downloading", "verifying", "staging")) set(app, "error", "The update was interrupted. Retry the update.")
    }

    /** Asks the backend for the latest release; without force at most once every 6 hours. */
    fun check(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        init(app)
        // A check never runs alongside another check, a download or an install.
        if (checking || working) return
        val prefs = prefs(app)
        // A missing checked_at reads as 0, so the first check always proceeds. Example: last check
        // at T and now T+5h gives 18,000,000 < 21,600,000, so it returns unless forced.
        if (!force && System.currentTimeMillis() - prefs.getLong("checked_at", 0L) < CHECK_INTERVAL_MS) return
        checking = true
        worker.execute {
            try {
                val found = MobileApi().request("/app/releases/latest").optJSONObject("release")?.let { AppRelease.parse(it) }
                // A release that needs a newer Android is stored as null, but found is kept so the
                // message below can still name it.
                release = found?.takeIf { Build.VERSION.SDK_INT >= it.minSdk }
                // checked_at is written only after a successful request, so a failed check is
                // retried on the next unforced call.
                prefs.edit().putString("release", release?.json()?.toString()).putLong("checked_at", System.currentTimeMillis()).apply()
                // Only an idle stage gets a message, so a check never overwrites a download, an
                // install or an error. available() is true only when release, and therefore found,
                // is non-null, which the !! relies on.
                if (stage == "idle") set(app, "idle", when {
                    available() -> "DevicePilot ${found!!.name} is available."
                    found != null && found.code > BuildConfig.VERSION_CODE -> "DevicePilot ${found.name} needs Android API ${found.minSdk} or newer."
                    else -> "DevicePilot is up to date."
                })
            } catch (failure: Exception) {
                // Only ApiFailure and IllegalArgumentException messages reach the user; any other
                // exception gets the generic connection text.
                val text = if (failure is ApiFailure || failure is IllegalArgumentException) failure.message else null
                // Unforced background checks fail silently; only a forced check on an idle stage
                // shows an error.
                if (force && stage == "idle") set(app, "error", text ?: "Could not check for updates. Check your connection and retry.")
            } finally {
                checking = false
            }
        }
    }

    /**
     * Example: installed version code 41, release code 42, minSdk 26 on API 30 gives true. Release
     * code 41, or no release at all, gives false.
     */
    fun available(): Boolean = release?.let { it.code > BuildConfig.VERSION_CODE && Build.VERSION.SDK_INT >= it.minSdk } == true

    /**
     * Memory is updated first, and the preferences are written asynchronously with apply. The
     * percent default of -1 means callers that omit it clear the progress.
     */
    fun set(context: Context, stage: String, message: String, percent: Int = -1) {
        this.stage = stage; this.message = message; this.percent = percent
        prefs(context).edit().putString("stage", stage).putString("message", message).putInt("percent", percent).apply()
    }

    /** The open installer session id, or -1. */
    fun session(context: Context): Int = prefs(context).getInt("session", -1)

    /**
     * Returns false for a null intent and changes nothing. commit reports whether the URI form,
     * which init parses back, reached disk.
     */
    fun saveConfirmation(context: Context, intent: Intent?): Boolean {
        if (intent == null) return false
        confirmation = intent
        return prefs(context).edit().putString("confirmation", intent.toUri(Intent.URI_INTENT_SCHEME)).commit()
    }

    /** Forgets the installer session and its approval, and deletes the downloaded file. */
    fun finishSession(context: Context) {
        confirmation = null
        // commit writes synchronously, so the keys are gone from disk before the file is deleted.
        prefs(context).edit().remove("session").remove("confirmation").commit()
        apk(context).delete()
    }

    /** Stops a running download; the download loop sees the flag. */
    fun cancel() { if (working) cancelled = true }

    /** Abandons whatever is open and checks again. */
    fun retry(context: Context) {
        // Refused while a download or install runs; cancel a download first.
        if (working) return
        val id = session(context)
        // abandonSession can throw when the session is already gone; runCatching ignores that.
        if (id >= 0) runCatching { context.packageManager.packageInstaller.abandonSession(id) }
        finishSession(context)
        set(context, "idle", "")
        // The stage was just reset to idle, so this forced check can both post its result message
        // and report a failure.
        check(context, true)
    }

    /** Downloads the available release into app storage, then checks its size and SHA-256. */
    fun download(context: Context) {
        val app = context.applicationContext
        // Captured before the task is queued, so the whole download uses one URL, size and hash.
        val update = release
        if (working) return
        if (update == null || !available()) { set(app, "error", "No update is available to download."); return }
        // Cleared so that a cancel left over from an earlier run does not stop this one.
        working = true; cancelled = false
        set(app, "downloading", "Downloading DevicePilot ${update.name}…", 0)
        worker.execute {
            val file = apk(app)
            try {
                file.parentFile?.mkdirs()
                val connection = URL(update.url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 15_000; connection.readTimeout = 30_000
                    // Any status other than 200 throws into the catch below, which deletes the
                    // partial file.
                    if (connection.responseCode != 200) throw IOException("Download failed (${connection.responseCode})")
                    // The release's declared size wins. Content-Length is -1 when the server sends
                    // none, which makes the percent below -1.
                    val total = update.bytes.takeIf { it > 0 } ?: connection.contentLengthLong
                    connection.inputStream.use { input -> file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        // cancelled is checked before each read, so a cancel stops the copy after
                        // at most one more 64 KiB chunk.
                        while (!cancelled) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read); done += read
                            // Example: total 10,000,000 and done 2,500,000 give 25. The cap keeps
                            // it at 100 if the server sends more than declared.
                            val now = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else -1
                            // Writes only when the percent changes, so a measured download
                            // persists about 101 times rather than once per chunk; message keeps
                            // the current text.
                            if (now != percent) set(app, "downloading", message, now)
                        }
                    } }
                } finally { connection.disconnect() }
                // A cancelled download is deleted and returns to idle, not error. working is
                // cleared here because the return skips the last line of the task.
                if (cancelled) {
                    file.delete(); set(app, "idle", "Download cancelled."); working = false
                    return@execute
                }
                set(app, "verifying", "Checking the downloaded update…")
                val digest = MessageDigest.getInstance("SHA-256")
                // Hashes the file as stored, 64 KiB at a time, so the APK is never held in memory
                // whole.
                file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
                // Two lower-case hex digits per byte, so 32 bytes give 64 characters. The
                // comparison below is case-sensitive.
                val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                // The size is compared only when the release declares one (> 0); the hash must
                // always match.
                if ((update.bytes > 0 && file.length() != update.bytes) || sha256 != update.sha256) {
                    file.delete(); set(app, "error", "The downloaded update failed verification and was deleted. Retry the update.")
                } else set(app, "ready", "DevicePilot ${update.name} is downloaded and verified.", 100)
            } catch (failure: Exception) {
                // Timeouts, write errors and bad responses all end here with the partial file
                // deleted.
                file.delete(); set(app, "error", "The update could not be downloaded. Check your connection and retry.")
            }
            // Reached after success, after a failed verification and after a caught error.
            working = false
        }
    }

    /**
     * Writes the verified file into a PackageInstaller session and commits it; Android reports
     * approval and the result to AppUpdateReceiver with the session id in "update_session".
     */
    fun install(context: Context) {
        val app = context.applicationContext
        // Only the file's presence is checked below, not the stage.
        if (working) return
        working = true
        set(app, "staging", "Preparing the update for Android…", 0)
        worker.execute {
            val installer = app.packageManager.packageInstaller
            // Stays -1 until createSession succeeds, so the catch abandons only a session that
            // exists.
            var id = -1
            try {
                val file = apk(app)
                if (!file.isFile) throw IOException("The downloaded update is missing.")
                id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(app.packageName); setSize(file.length())
                })
                // Persisted before any bytes are written, so retry, or a later process, can
                // abandon a half-written session.
                prefs(app).edit().putInt("session", id).commit()
                installer.openSession(id).use { session ->
                    session.openWrite("DevicePilot.apk", 0, file.length()).use { output ->
                        file.inputStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read); done += read
                                // Example: 1 MiB written of a 4 MiB file gives 25. An empty file
                                // never reaches this division, because its first read returns -1.
                                val now = (done * 100 / file.length()).toInt()
                                if (now != percent) set(app, "staging", message, now)
                            }
                        }
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                    set(app, "installing", "Android is installing the update…")
                    // Mutable so that Android can add the status to the broadcast.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                    // The session id in the extra lets the receiver match the result to the
                    // session saved in preferences.
                    val result = Intent(app, AppUpdateReceiver::class.java).putExtra("update_session", id)
                    // Using the session id as the request code gives each session its own
                    // PendingIntent.
                    session.commit(PendingIntent.getBroadcast(app, id, result, flags).intentSender)
                }
            } catch (failure: Exception) {
                // Any failure abandons the session if one was created, then clears the saved
                // session, approval and file.
                if (id >= 0) runCatching { installer.abandonSession(id) }
                finishSession(app)
                set(app, "error", "The update could not be prepared for installation. Retry the update.")
            }
            // Cleared once the commit is handed to Android; the outcome then arrives by broadcast.
            working = false
        }
    }

    /** The update control of the welcome and main screens; it opens AppUpdateActivity. */
    fun addControl(activity: Activity, parent: LinearLayout) {
        // Loads the saved state before the notice reads it.
        init(activity)
        parent.addView(AppUpdateNotice(activity))
    }
}
