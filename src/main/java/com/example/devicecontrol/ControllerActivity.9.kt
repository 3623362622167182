package com.example.devicecontrol

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONArray
import java.text.NumberFormat
import java.util.Locale

// This file shows part of the ControllerActivity class: the helpers that build its
// shortcut tiles, feature rows, input fields, money text and keyboard handling.
// Members used here but declared in other parts of the class:
//   private fun add(view: View)
//   private fun gap(height: Int)
//   private fun space(parent: LinearLayout, height: Int)
class ControllerActivity : Activity() {

    private var busy = false

    private lateinit var ui: Design

    private fun shortcut(icon: String, title: String, subtitle: String, act: () -> Unit) =
        ui.panel(16, icon).apply {
            addView(ui.icon(icon, Palette.tone(icon).ink, 24))
            space(this, 12)
            addView(ui.label(title, 15, Palette.tone(icon).ink, true))
            space(this, 5)
            addView(ui.label(subtitle, 12, color = Palette.muted))
            // This fixed minimum height keeps tiles even when the subtitles have different
            // lengths.
            minimumHeight = dp(108)
            isFocusable = true
            isClickable = true
            isEnabled = !busy
            contentDescription = title
            // The panel's existing background becomes the ripple content, and with no mask the
            // ripple follows that shape.
            background = RippleDrawable(
                ColorStateList.valueOf(0x1619654D),
                background,
                null
            )
            UiMotion.press(this)
            // The busy flag is checked again at click time because isEnabled only captures its
            // value when the tile is built.
            setOnClickListener { if (!busy) act() }
        }

    private fun draftWatcher(changed: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            // A null Editable is passed on as an empty string, so callers never receive null.
            changed(s?.toString().orEmpty())
        }
    }

    private fun feature(icon: String, title: String, description: String) {
        add(ui.row().apply {
            setPadding(0, dp(9), 0, dp(9))
            addView(ui.iconTile(icon))
            addView(ui.column().apply {
                setPadding(dp(13), 0, 0, 0)
                addView(ui.label(title, 15, bold = true))
                space(this, 3)
                addView(ui.label(description, 13, color = Palette.muted))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
    }

    private fun field(label: String, value: String, type: Int, limit: Int): EditText {
        val labelView = ui.label(label, 13, bold = true)
        add(labelView)
        gap(9)
        // Password variations without the 0x20 bit get a show/hide toggle
        val hasVisibilityToggle =
            type and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0 &&
                    type and InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS == 0
        val row = ui.row().apply {
            background = ui.inputBackground()
            // This lets the row's input background show the focused and pressed states of the
            // EditText inside it.
            setAddStatesFromChildren(true)
        }
        val edit = EditText(this).apply {
            id = View.generateViewId()
            // This ties the label to the field for accessibility services, which is why the id is
            // generated first.
            labelView.labelFor = id
            inputType = type
            // The value is set before the length filter is installed, so a starting value longer
            // than the limit is not cut; only later typing and pasting are capped.
            setText(value)
            contentDescription = label
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            hint = when (label) {
                "Device name" -> "e.g. Work phone"
                "Full name" -> "Your name"
                "Email address" -> "you@example.com"
                else -> "Enter ${label.lowercase()}"
            }
            isSingleLine = true
            filters = arrayOf(InputFilter.LengthFilter(limit))
            textSize = 15f
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
            background = null
            setPadding(dp(15), dp(15), dp(8), dp(15))
            minimumHeight = dp(56)
            isEnabled = !busy
            // Autofill is turned off so the service does not fill or save these drafts.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        row.addView(edit, LinearLayout.LayoutParams(0, -2, 1f))
        if (hasVisibilityToggle) row.addView(ui.textAction("Show") { }.apply {
            contentDescription = "Show $label"
            isEnabled = !busy
            setOnClickListener {
                val position = edit.selectionEnd
                // A null transformation method means the text is shown, so each click flips
                // between masked and plain text and the button label names the next action.
                val isVisible = edit.transformationMethod == null
                edit.transformationMethod = if (isVisible) PasswordTransformationMethod.getInstance() else null
                // Swapping the transformation method can move the cursor, so the old end position
                // is restored, clamped to the current text length.
                edit.setSelection(position.coerceIn(0, edit.length()))
                text = if (isVisible) "Show" else "Hide"
                contentDescription = "${if (isVisible) "Show" else "Hide"} $label"
            }
        })
        add(row)
        return edit
    }

    private fun features(parent: LinearLayout, values: JSONArray) {
        val names = mapOf(
            "app_visibility" to "Managed app visibility",
            "outgoing_calls" to "Outgoing call controls",
            "lock_screen_message" to "Lock-screen message",
            "camera_control" to "Camera controls",
            "screen_lock" to "Remote screen lock",
            "app_uninstall_control" to "App uninstall protection",
            "factory_reset_restriction" to "Settings reset protection",
            "device_location" to "Location sharing"
        )
        (0 until values.length()).forEach { index ->
            parent.addView(ui.row().apply {
                setPadding(0, dp(5), 0, dp(5))
                addView(ui.icon("check", Palette.green, 17))
                addView(ui.label(
                    names[values.optString(index)] ?: values.optString(index),
                    13,
                    color = Palette.muted
                ).apply { setPadding(dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
            })
        }
    }

    /**
     * The value is in minor units with two decimals. For example, 123456 with "USD" gives "USD
     * 1,234.56". Locale.US keeps the comma grouping and the dot separator the same on every
     * device.
     */
    private fun money(minor: Long, currency: String): String =
        "$currency " +
                NumberFormat.getNumberInstance(Locale.US).apply {
                    minimumFractionDigits = 2
                    maximumFractionDigits = 2
                }.format(minor / 100.0)

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

}
