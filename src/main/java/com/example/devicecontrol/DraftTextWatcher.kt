/*
 * Passes the full text to changed on every edit; a null sequence arrives as the string "null"
 * through Kotlin's nullable toString.
 */
package com.example.devicecontrol

import android.text.Editable
import android.text.TextWatcher

class DraftTextWatcher(private val changed: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = changed(s.toString())
    override fun afterTextChanged(s: Editable?) = Unit
}
