package com.example.devicecontrol.stubs

internal fun registerLocationRoutes(backend: BackendStandIn) {
}
