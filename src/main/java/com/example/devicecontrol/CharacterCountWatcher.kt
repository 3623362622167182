/*
 * Shows the live length of edited text in a counter view through the activity's
 * message_character_count string, counting null as zero; the other callbacks do nothing.
 */
package com.example.devicecontrol

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class CharacterCountWatcher(private val countView: TextView, private val activity: DeviceControlsActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, length: Int) { countView.text = activity.getString(R.string.message_character_count, s?.length ?: 0) }
    override fun afterTextChanged(s: Editable?) = Unit
}
