package com.example.devicecontrol

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

class ControllerActivity : Activity() {
    private val api = MobileApi()
    private lateinit var session: MobileSession
    private lateinit var content: LinearLayout
    private lateinit var ui: Design
    private var tab = "Home"
    private var busy = false

    // Shows the provisioning QR code that Android enrollment scans.
    private fun provisioningQr(invitation: JSONObject) {
        // The provisioning payload is fetched with the session token each time the dialog opens;
        // the response must carry qr_payload and apk_download_url, or getString throws inside the
        // callback.
        request({ api.request("/device-invitations/${invitation.optString("id")}/provisioning", token = session.token()) }) { enrollment ->
            val matrix = QRCodeWriter().encode(enrollment.getString("qr_payload"), BarcodeFormat.QR_CODE, 900, 900)
            // RGB_565 has no alpha channel; every pixel is opaque black or white, so the smaller
            // format loses nothing here.
            val bitmap = Bitmap.createBitmap(900, 900, Bitmap.Config.RGB_565).apply {
                // Pixels are row-major: index it maps to column it % 900 and row it / 900,
                // matching setPixels with a stride of 900. For example, index 901 is column 1, row
                // 1.
                val pixels = IntArray(900 * 900) { if (matrix[it % 900, it / 900]) Color.BLACK else Color.WHITE }
                setPixels(pixels, 0, 900, 0, 0, 900, 900)
            }
            val panel = ui.column(20).apply {
                addView(ui.label("Use a new or intentionally factory-reset phone you own. At Android's welcome screen, tap six times, connect to Wi-Fi and scan. Android downloads DevicePilot and guides enrollment. This app never resets a phone for you.", 14, Palette.text))
                addView(ImageView(this@ControllerActivity).apply {
                    setImageBitmap(bitmap)
                    contentDescription = "Android enrollment QR code"
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(280)))
                addView(ui.label("The invitation expires ${localDate(invitation.optString("expires_at"))}. After setup, review and confirm remote management on the target phone.", 12, Palette.muted))
            }
            AlertDialog.Builder(this).setTitle("Install and enroll DevicePilot")
                .setView(ScrollView(this).apply { addView(panel) })
                .setPositiveButton("Close", null)
                .setNeutralButton("Share APK link") { _, _ ->
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        // The invitation code and expiry use optString, so a missing field yields
                        // an empty code or the fallback date text instead of an exception.
                        putExtra(Intent.EXTRA_TEXT, "Install DevicePilot: ${enrollment.getString("apk_download_url")}\nThen open Connect this phone and enter: ${invitation.optString("code")}. Android enrollment is required for full device controls.")
                    }, "Share install instructions"))
                }
                .setOnDismissListener { bitmap.recycle() }
                .show()
        }
    }

    /**
     * Any parse failure, including an empty or malformed timestamp, falls back to "Not checked
     * yet" rather than throwing.
     */
    private fun localDate(value: String) = runCatching {
        // The offset timestamp is shown in the device's time zone, e.g. "3 Mar, 14:05".
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM, HH:mm"))
    }.getOrDefault("Not checked yet")

    // Builds the bottom tab navigation.
    private fun navigation() = ui.row().apply {
        setPadding(dp(12), dp(6), dp(12), dp(7))
        setBackgroundColor(Color.WHITE)
        // Each tab name is paired with the icon name that also selects its colour tone, so the
        // pair must stay aligned.
        listOf("Home" to "home", "Devices" to "device", "Packages" to "package", "Account" to "account").forEach { (name, iconName) ->
            addView(ui.column().apply {
                gravity = Gravity.CENTER; setPadding(dp(4), dp(9), dp(4), dp(8)); minimumHeight = dp(60)
                addView(FrameLayout(this@ControllerActivity).apply {
                    // The selected tab gets its tone's surface colour, and the others stay plain
                    // white.
                    background = rounded(if (tab == name) Palette.tone(iconName).surface else Color.WHITE, 14, this@ControllerActivity)
                    addView(ui.icon(iconName, if (tab == name) Palette.tone(iconName).ink else Palette.muted, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(56), dp(30)))
                space(this, 5)
                addView(ui.label(name, 11, if (tab == name) Palette.tone(iconName).ink else Palette.muted, tab == name).apply { gravity = Gravity.CENTER })
                // Tabs are disabled while busy, so navigation cannot start during a pending
                // request.
                contentDescription = name; isFocusable = true; isEnabled = !busy; isSelected = tab == name
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                UiMotion.press(this)
                setOnClickListener { navigate(name) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun brand() = add(ui.row().apply {
        addView(ui.iconTile("shield")); addView(ui.label("DevicePilot", 22, bold = true).apply { setPadding(dp(12), 0, 0, 0) })
    })

    private fun pageTitle(kicker: String, title: String, body: String) {
        add(ui.eyebrow(kicker)); gap(8); add(ui.label(title, 29, bold = true)); gap(9)
        add(ui.label(body, 14, Palette.muted)); gap(23)
    }

    private fun backButton() = add(ui.row().apply {
        addView(ui.iconButton("back", "Back", !busy) { goBack() })
        addView(ui.label("DevicePilot", 15, bold = true).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    })

    private fun add(view: View) {
        // Layout params already set on a view are kept only if they are LinearLayout params;
        // otherwise the view fills the width and wraps its height.
        content.addView(view, view.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun gap(height: Int) = space(content, height)

    private fun space(parent: LinearLayout, height: Int) {
        // A 1-pixel-wide empty view acts as a vertical spacer of the given dp height.
        parent.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))
    }

    private fun button(label: String, primary: Boolean = true, enabled: Boolean = true, action: () -> Unit) =
        add(ui.button(label, primary, enabled, action))

    private fun card(background: Int = Color.WHITE, block: LinearLayout.() -> Unit): LinearLayout {
        val card = ui.column(20)
        // The navy background alone gets the hero drawable; white cards get a line-coloured
        // outline and other colours have none.
        card.background = if (background == Palette.navy) {
            HeroBackground(this, dp(24))
        } else {
            rounded(background, 22, this, if (background == Color.WHITE) Palette.line else null)
        }
        card.block()
        add(card)
        return card
    }

    private fun message(value: String, error: Boolean = false) = add(ui.row().apply {
        gravity = Gravity.TOP; setPadding(dp(15), dp(14), dp(15), dp(14))
        background = rounded(if (error) Palette.errorBackground else Palette.pale, 12, this@ControllerActivity)
        addView(ui.icon("info", if (error) Palette.error else Palette.green, 18))
        addView(ui.label(value, 13, if (error) Palette.error else Palette.green).apply {
            setPadding(dp(10), 0, 0, 0)
            // Only error messages are announced by accessibility services when they appear.
            if (error) accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    })

    private fun divider(parent: LinearLayout) {
        parent.addView(View(this).apply {
            setBackgroundColor(Palette.line)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
    }

    private fun sectionHeading(title: String, action: String, onClick: () -> Unit) {
        add(ui.row().apply {
            addView(ui.label(title, 21, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.textAction(action, onClick))
        })
    }

    private fun actionRow(icon: String, title: String, body: String, action: () -> Unit) {
        add(ui.row().apply {
            setPadding(dp(14), dp(14), dp(14), dp(14)); minimumHeight = dp(72)
            // The ripple colour is a translucent tint drawn over the rounded white, outlined
            // background.
            background = RippleDrawable(ColorStateList.valueOf(0x1619654D), rounded(Color.WHITE, 20, this@ControllerActivity, Palette.line), null)
            contentDescription = title; isFocusable = true; isClickable = true
            // The row stays clickable while busy, but the action is ignored until the request
            // finishes.
            setOnClickListener { if (!busy) action() }
            UiMotion.press(this)
            addView(ui.iconTile(icon))
            addView(ui.column().apply {
                setPadding(dp(12), 0, dp(8), 0)
                addView(ui.label(title, 15, bold = true)); space(this, 5); addView(ui.label(body, 12, Palette.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.icon("chevron", Palette.muted, 18))
        })
    }
}
