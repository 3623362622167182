/*
 * Stores one JSON object in the "device_management_recovery" MobileSession. read returns an empty
 * object when nothing is stored or the stored text does not parse.
 */
package com.example.devicecontrol

import android.content.Context
import org.json.JSONObject

class PolicyJournal(context: Context) {
    private val storage = MobileSession(context, "device_management_recovery", false)

    fun read(): JSONObject {
        val raw = storage.token() ?: return JSONObject()
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    fun save(value: JSONObject) = storage.save(value.toString())
}
