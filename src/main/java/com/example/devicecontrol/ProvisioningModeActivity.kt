/*
 * Answers the system's request for a provisioning mode without showing UI. On API 29 and up, with
 * ACTION_GET_PROVISIONING_MODE, it chooses fully managed device when that mode is allowed and
 * saves any invitation. Otherwise it returns RESULT_CANCELED.
 */
package com.example.devicecontrol

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Build
import android.os.Bundle

class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The allowed-modes extra is read only on API 31 and up. On earlier versions it stays
        // null, which counts as no limit.
        val allowed = if (Build.VERSION.SDK_INT >= 31) {
            intent.getIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES)
        } else null
        val supported = Build.VERSION.SDK_INT >= 29 &&
            intent.action == DevicePolicyManager.ACTION_GET_PROVISIONING_MODE &&
            (allowed == null || allowed.isEmpty() || allowed.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE))
        if (supported) {
            ProvisioningStore.capture(this, intent)
            setResult(RESULT_OK, Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            ))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
