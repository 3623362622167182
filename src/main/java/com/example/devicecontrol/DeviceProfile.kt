/*
 * Holds a device's name, organization and reference as an immutable value.
 */
package com.example.devicecontrol

data class DeviceProfile(
    val name: String,
    val organization: String,
    val reference: String
)
