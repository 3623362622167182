package com.example.devicecontrol.stubs

internal fun registerReleaseRoutes(backend: BackendStandIn) {
}
