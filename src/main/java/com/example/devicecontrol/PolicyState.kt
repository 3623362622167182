/*
 * Snapshot of owner status and the managed controls that PolicyController.readState returns.
 */
package com.example.devicecontrol

data class PolicyState(
    val isOwner: Boolean,
    val cameraBlocked: Boolean,
    val callsBlocked: Boolean,
    val resetBlocked: Boolean,
    val lockScreenMessage: String,
)
