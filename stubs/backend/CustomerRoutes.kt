package com.example.devicecontrol.stubs

internal fun registerCustomerRoutes(backend: BackendStandIn) {
}
