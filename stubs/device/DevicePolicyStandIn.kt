/*
 * Stand-in for the phone's DevicePolicyManager calls that Robolectric's own shadow lacks
 * (user restrictions as a bundle, the Device Owner lock-screen info, the location setting,
 * answering false to an app visibility change that changes nothing,
 * keeping and clearing the password-reset token as Android does, and giving up Device Owner
 * status). It stands for the device, not for DevicePilot code; tests and the start register it
 * through robolectric.properties.
 */
package com.example.devicecontrol.stubs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.location.LocationManager
import android.os.Bundle
import android.os.UserManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.util.ReflectionHelpers

@Implements(DevicePolicyManager::class)
class DevicePolicyStandIn : ShadowDevicePolicyManager() {
    @Implementation
    protected fun getUserRestrictions(admin: ComponentName): Bundle =
        RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java).userRestrictions

    @Implementation
    protected fun setDeviceOwnerLockScreenInfo(admin: ComponentName, info: CharSequence?) {
        lockScreenInfo = info?.toString()
    }

    @Implementation
    protected fun getDeviceOwnerLockScreenInfo(): CharSequence? = lockScreenInfo

    @Implementation
    protected fun setLocationEnabled(admin: ComponentName, enabled: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        Shadow.extract<ShadowLocationManager>(manager).setLocationEnabled(enabled)
    }

    /** Like Android, reports false when the package already has the asked visibility. */
    @Implementation
    override fun setApplicationHidden(admin: ComponentName?, packageName: String, hidden: Boolean): Boolean =
        isApplicationHidden(admin, packageName) != hidden && super.setApplicationHidden(admin, packageName, hidden)

    /** Android keeps its own copy of the token (it crosses Binder), so the caller may zero its array. */
    @Implementation
    override fun setResetPasswordToken(admin: ComponentName, token: ByteArray): Boolean =
        super.setResetPasswordToken(admin, token.copyOf())

    /** Drops the admin's reset token from the state Robolectric's shadow keeps for it. */
    @Implementation
    protected fun clearResetPasswordToken(admin: ComponentName): Boolean {
        ReflectionHelpers.getField<MutableMap<ComponentName, ByteArray>>(this, "passwordResetTokens").remove(admin)
        ReflectionHelpers.getStaticField<MutableSet<ComponentName>>(ShadowDevicePolicyManager::class.java, "componentsWithActivatedTokens")
            .remove(admin)
        return true
    }

    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String) {
        if (isDeviceOwnerApp(packageName)) setDeviceOwner(null)
    }

    companion object {
        private var lockScreenInfo: String? = null

        @org.robolectric.annotation.Resetter
        @JvmStatic
        fun resetLockScreenInfo() {
            lockScreenInfo = null
        }
    }
}
