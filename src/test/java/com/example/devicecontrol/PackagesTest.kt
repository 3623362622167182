/*
 * Drives purchases through the owner's screens against the test backend. It covers a package
 * bought and counted in the device allowance, a checkout address refused, a failed request retried
 * and extra slots bought. Payment never happens on the checkout page. Each test calls
 * backend.markPaid and then taps "Check payment status", so the screen learns of the payment on
 * that check.
 */
package com.example.devicecontrol

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.example.devicecontrol.stubs.markPaid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 7: packages, checkout review, the pay link, purchase history and payment status, extra slots. */
class PackagesTest : ControllerScreens() {
    @Test
    fun buyPackageAndPay() {
        val activity = workspace().get()
        click(activity, "Packages")
        assertTrue(screenText(activity).contains("Test checkout · no real money is charged."))
        click(activity, "Buy package")
        waitForText(activity, "Review your purchase")
        // Each label is also the assertion message, so a failure names the missing text.
        listOf("Starter", "USD 4.99", "Ready for checkout", "Sandbox only").forEach { assertTrue(it, screenText(activity).contains(it)) }
        click(activity, "Pay securely")
        waitForText(activity, "Resume secure checkout")
        // Paying hands the checkout to another app with ACTION_VIEW, and the test expects the
        // sandbox host.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("sandbox.api.getsafepay.com", opened.data!!.host)

        click(activity, "Back")
        waitForText(activity, "Awaiting payment confirmation")
        backend.markPaid(backend.orders.single().getString("id"))
        click(activity, "Check payment status")
        waitForText(activity, "Test purchase activated")
        click(activity, "View purchase")
        click(activity, "View my device allowance")
        // "0 of 1" means no phones are connected against the one slot the package allows.
        waitForText(activity, "0 of 1")
        assertTrue(screenText(activity).contains("Starter"))
    }

    @Test
    fun untrustedCheckoutAddressIsRefused() {
        // The backend now returns a checkout page on another host, so the address is refused and
        // no activity may be started.
        backend.checkoutPage = "https://pay.example.net/embedded"
        val activity = workspace().get()
        click(activity, "Packages")
        click(activity, "Buy package")
        waitForText(activity, "Pay securely")
        click(activity, "Pay securely")
        waitForText(activity, "Checkout address could not be verified.")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun retryOfPendingPurchaseReusesItsRequest() {
        val workspace = workspace()
        val activity = workspace.get()
        click(activity, "Packages")
        // With payments off, the buy fails and leaves an unconfirmed request, which the screen
        // keeps as pendingPurchase in its saved state.
        backend.paymentsAvailable = false
        click(activity, "Buy package")
        waitForText(activity, "Payments are not available right now.")
        backend.paymentsAvailable = true
        click(activity, "Account")
        click(activity, "Purchase history")
        // The button turning enabled signals that the history has loaded.
        waitFor("purchases loaded") { view(activity, "Check payment status").isEnabled }
        assertTrue(screenText(activity).contains("A purchase request has not been confirmed."))
        val held = Bundle().also { workspace.saveInstanceState(it) }.getString("pendingPurchase")!!
        click(activity, "Retry purchase request")
        waitForText(activity, "Review your purchase")
        // The retry sends the held request_id, and single() shows the failed attempt left no order
        // of its own.
        assertEquals(JSONObject(held).getString("request_id"), backend.orders.single().getString("request_id"))
    }

    @Test
    fun buyExtraSlots() {
        val token = registerCustomer()
        buyPackage(token, 1)
        val activity = workspace(token).get()
        click(activity, "Account")
        click(activity, "Buy additional device slots")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val count = views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        // Zero is outside 1 to 1000, so the field shows the range and the dialog stays open.
        count.setText("0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Enter between 1 and 1000", count.error)
        assertTrue(dialog.isShowing)
        count.setText("2")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForText(activity, "2 additional permanent slots")
        assertTrue(screenText(activity).contains("USD 5.98"))
        // last() is used because the package bought by buyPackage is an earlier order.
        backend.markPaid(backend.orders.last().getString("id"))
        click(activity, "Check payment status")
        waitForText(activity, "Test purchase activated")
        click(activity, "View my device allowance")
        // Three slots: the allowance from the earlier package plus the two just paid for.
        waitForText(activity, "0 of 3")
    }
}
