package com.example.devicecontrol

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.example.devicecontrol.stubs.markPaid
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Launch and sign-in helpers for the tests of ControllerActivity's screens. */
abstract class ControllerScreens : StandInTest() {
    /** A start without ACTION_MAIN, so no launch splash. */
    protected fun launch(data: Uri? = null, state: Bundle? = null): ActivityController<ControllerActivity> =
        Robolectric.buildActivity(ControllerActivity::class.java, Intent(app, ControllerActivity::class.java).setData(data))
            .let { if (state == null) it.setup() else it.setup(state) }

    /** The workspace of a remembered sign-in, once Home has loaded. */
    protected fun workspace(token: String = registerCustomer()): ActivityController<ControllerActivity> {
        MobileSession(app).saveLogin(token, true)
        return launch().also { waitForText(it.get(), "Hi, Owner.") }
    }

    /** Orders a package through the API and lets the payment provider confirm it; returns the order id. */
    protected fun buyPackage(token: String, planId: Int): String {
        val order = MobileApi().request(
            "/billing/orders", "POST",
            JSONObject().put("kind", "package").put("plan_id", planId).put("request_id", UUID.randomUUID().toString()), token,
        ).getJSONObject("order").getString("id")
        backend.markPaid(order)
        return order
    }
}
