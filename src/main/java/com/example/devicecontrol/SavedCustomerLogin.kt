/*
 * Stores the customer's remember-me choice and email as one JSON string in a MobileSession store,
 * and reads it back as a JSONObject.
 */
package com.example.devicecontrol

import android.content.Context

import org.json.JSONObject

class SavedCustomerLogin(context: Context) {
    private val store = MobileSession(context, "saved_customer_login")

    /**
     * A missing or unparseable stored value yields an empty JSONObject, so callers must use opt
     * lookups.
     */
    fun read(): JSONObject = store.token()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /**
     * When remember is false the email is saved as an empty string.
     */
    fun save(email: String, remember: Boolean) {
        store.save(
            JSONObject()
                .put("remember", remember)
                .put("email", if (remember) email else "")
                .toString(),
        )
    }
}
