/*
 * Stand-in for the backend's app release endpoints: the latest published DevicePilot release and
 * its APK download. Size and SHA-256 are computed from the stored bytes at each request.
 */
package com.example.devicecontrol.stubs

import com.example.devicecontrol.MobileApi
import java.security.MessageDigest
import org.json.JSONObject

internal fun registerReleaseRoutes(backend: BackendStandIn) {
    backend.route("GET", "/app/releases/latest") { call ->
        JSONObject().put("release", call.state.latestRelease() ?: JSONObject.NULL)
    }
    backend.route("GET", "/app/releases/{code}/download") { call ->
        RawBody(call.state.releaseFiles[call.param("code").toIntOrNull()] ?: throw HttpError(404, "Release not found."),
            "application/vnd.android.package-archive")
    }
}

/** The newest release as the backend serves it, with its APK's size, SHA-256 and download address. */
internal fun BackendState.latestRelease(): JSONObject? {
    val latest = releases.lastOrNull() ?: return null
    val code = latest.getInt("version_code")
    val bytes = releaseFiles.getValue(code)
    val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    // The download address is built from the base URL the app was pointed at (https://127.0.0.1:port).
    val url = System.getProperty(MobileApi.BASE_URL_PROPERTY).trimEnd('/') + "/app/releases/$code/download"
    return JSONObject(latest.toString()).put("size_bytes", bytes.size).put("sha256", sha256).put("url", url)
}

/** Publishes a release as the backend's release tooling would; the newest is the last. */
fun BackendState.publishRelease(versionCode: Int, bytes: ByteArray, minSdk: Int = 26, notes: String = "") {
    releases += JSONObject().put("version_code", versionCode).put("version_name", "0.$versionCode.0")
        .put("min_sdk", minSdk).put("notes", notes).put("published_at", iso())
    releaseFiles[versionCode] = bytes
}
