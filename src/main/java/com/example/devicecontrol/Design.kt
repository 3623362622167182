/*
 * Builds styled Android views in code for the app's screens. Each method creates a new view,
 * applies Palette colours, dp-converted sizes and a rounded or ripple background, then returns it
 * for the caller to place in a layout. Larger helpers are built from smaller ones: section puts an
 * iconTile beside a column of labels, chip delegates to badge, and badge, eyebrow and textAction
 * all start from label. The class keeps only the Context and caches no views, so every call
 * returns a fresh instance.
 */
package com.example.devicecontrol

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class Design(private val context: Context) {
    /**
     * The padding value is in dp and is applied to all four sides; the default of 0 leaves none.
     */
    fun column(padding: Int = 0) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(context.dp(padding), context.dp(padding), context.dp(padding), context.dp(padding)) }
    fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * The size becomes the text size in sp, and sizes of 24 or more get slightly tighter letter
     * spacing. The bold flag chooses the medium font family rather than a bold style.
     */
    fun label(value: String, size: Int = 14, color: Int = Palette.text, bold: Boolean = false) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(color); typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL); includeFontPadding = false; setLineSpacing(context.dp(3).toFloat(), 1f); if (size >= 24) letterSpacing = -.025f }
    fun eyebrow(value: String, color: Int = Palette.green) = label(value, 11, color, true).apply { letterSpacing = .10f }

    /**
     * Elevation and the state list animator are cleared so the button stays flat. Both minHeight
     * and minimumHeight are set because TextView and View each enforce their own minimum.
     */
    fun button(value: String, primary: Boolean = true, enabled: Boolean = true, onClick: () -> Unit) = Button(context).apply {
        stateListAnimator = null; elevation = 0f; translationZ = 0f; text = value; textSize = 15f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); isAllCaps = false; isEnabled = enabled; minHeight = context.dp(54); minimumHeight = context.dp(54); setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(8))
        // The disabled state wins over primary. For example, primary = true with enabled = false
        // gives muted text on a Palette.line fill with no border, while an enabled secondary
        // button gets green text on white with a line border.
        setTextColor(when { !enabled -> Palette.muted; primary -> Color.WHITE; else -> Palette.green })
        background = RippleDrawable(ColorStateList.valueOf(if (primary) 0x30FFFFFF else 0x1619654D), rounded(when { !enabled -> Palette.line; primary -> Palette.green; else -> Color.WHITE }, 16, context, if (primary || !enabled) null else Palette.line), null)
        UiMotion.press(this); setOnClickListener { onClick() }
    }

    /**
     * A 24dp radius on a 48dp box makes a circle. The 21dp icon is muted when disabled, and
     * because icon() hides it from accessibility, the frame's description is what gets announced.
     */
    fun iconButton(kind: String, description: String, enabled: Boolean = true, onClick: () -> Unit) = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(context.dp(48), context.dp(48))
        background = RippleDrawable(ColorStateList.valueOf(0x18000000), rounded(Color.WHITE, 24, context, Palette.line), null)
        addView(icon(kind, if (enabled) Palette.text else Palette.muted), FrameLayout.LayoutParams(context.dp(21), context.dp(21), Gravity.CENTER))
        contentDescription = description; isFocusable = true; isClickable = true; isEnabled = enabled; UiMotion.press(this); setOnClickListener { onClick() }
    }

    fun textAction(value: String, onClick: () -> Unit) = label(value, 14, Palette.green, true).apply {
        // The 48dp minimum height gives the text a usable touch target.
        gravity = Gravity.CENTER; minimumHeight = context.dp(48); setPadding(context.dp(12), context.dp(8), context.dp(12), context.dp(8))
        background = RippleDrawable(ColorStateList.valueOf(0x14000000), rounded(Color.TRANSPARENT, 8, context), null); isFocusable = true; isClickable = true; setOnClickListener { onClick() }
    }

    /**
     * StateListDrawable uses the first state that matches, so the focused entry must come before
     * the empty catch-all. Otherwise the green focus border would never show.
     */
    fun inputBackground() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), rounded(Color.WHITE, 12, context, Palette.green))
        addState(intArrayOf(), rounded(Color.WHITE, 12, context, Palette.line))
    }

    /**
     * Active chips use the "online" tone and inactive ones use "info".
     */
    fun chip(value: String, active: Boolean = true) = badge(value, if (active) "online" else "info")

    fun badge(value: String, kind: String) = label(value, 12, Palette.tone(kind).ink, true).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(context.dp(11), context.dp(6), context.dp(11), context.dp(6))
        background = rounded(Palette.tone(kind).surface, 20, context)
    }

    fun icon(kind: String, tint: Int = Palette.green, size: Int = 24) = LineIcon(context, kind, tint).apply {
        layoutParams = LinearLayout.LayoutParams(context.dp(size), context.dp(size)); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun iconTile(kind: String, dark: Boolean = false) = FrameLayout(context).apply {
        // The dark tile uses a fixed fill and a mint icon, so kind then picks only the glyph.
        background = rounded(if (dark) 0xFF31594B.toInt() else Palette.tone(kind).surface, 16, context)
        addView(icon(kind, if (dark) Palette.mint else Palette.tone(kind).ink), FrameLayout.LayoutParams(context.dp(24), context.dp(24), Gravity.CENTER))
        layoutParams = LinearLayout.LayoutParams(context.dp(48), context.dp(48))
    }

    fun panel(padding: Int = 20, accent: String? = null) = column(padding).apply {
        // An accent swaps the white fill for that tone's surface colour and removes the border.
        background = rounded(if (accent == null) Color.WHITE else Palette.tone(accent).surface, 22, context, if (accent == null) Palette.line else null)
    }

    fun section(kind: String, title: String, subtitle: String? = null) = row().apply {
        // The text column has width 0 and weight 1, so it fills whatever the row has left after
        // the 48dp tile. The subtitle label is added only when it is not null.
        addView(iconTile(kind)); addView(column().apply { setPadding(context.dp(12), 0, 0, 0); addView(label(title, 17, Palette.text, true)); if (subtitle != null) addView(label(subtitle, 12, Palette.muted).apply { setPadding(0, context.dp(4), 0, 0) }) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}
