package com.example.devicecontrol

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

object ProvisioningStore {
    fun capture(context: Context, intent: Intent) {
        val bundle = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
        ) ?: return
        val invitation = bundle.getString("devicepilot_invitation") ?: return
        // Only exactly 64 lowercase hex characters are stored. Any other value is dropped without
        // an error.
        if (invitation.matches(Regex("[a-f0-9]{64}"))) {
            MobileSession(context, "provisioning_invitation").save(
                "devicepilot://pair?token=$invitation",
            )
        }
    }

    fun invitation(context: Context): String? =
        MobileSession(context, "provisioning_invitation").token()

    fun clear(context: Context) = MobileSession(context, "provisioning_invitation").clear()
}
