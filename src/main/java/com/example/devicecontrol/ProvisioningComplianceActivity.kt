/*
 * Screen shown during managed provisioning. It stores any invitation from the provisioning intent
 * and tells the user that account setup and explicit enabling of management still follow. Tapping
 * the button returns RESULT_OK so provisioning can continue.
 */
package com.example.devicecontrol

import android.app.Activity
import android.os.Bundle

class ProvisioningComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The invitation is saved as soon as the screen is created, before the user taps anything.
        ProvisioningStore.capture(this, intent)
        val design = Design(this)
        val root = design.column(28).apply { setBackgroundColor(Palette.background) }
        root.addView(design.label("DevicePilot management", 28, bold = true))
        root.addView(design.label(
            "Android has installed DevicePilot for this managed phone. " +
                "Connect it to your account, review the controls and explicitly " +
                "enable remote management next. A visible notification will show " +
                "when management is active.",
            16,
            Palette.muted,
        ).apply { setPadding(0, dp(24), 0, dp(24)) })
        root.addView(design.button("Continue to account setup") {
            setResult(Activity.RESULT_OK)
            finish()
        })
        setContentView(root)
    }
}
