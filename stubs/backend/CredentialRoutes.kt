package com.example.devicecontrol.stubs

internal fun registerCredentialRoutes(backend: BackendStandIn) {
}
