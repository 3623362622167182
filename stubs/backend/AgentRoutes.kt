package com.example.devicecontrol.stubs

internal fun registerAgentRoutes(backend: BackendStandIn) {
}
