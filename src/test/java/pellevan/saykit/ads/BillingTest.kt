/*
 * Drives purchases end to end against an app that has the "gems" product and billing switched on,
 * answering the alert dialogs each purchase raises. `billing` sets the remote runtime config
 * before `app()` builds the context, then registers the product and enables the service.
 * `purchase` starts `makePurchaseWithRetry` in a coroutine and clicks one dialog button per
 * argument. It then returns the outcome together with the dialog titles in the order they
 * appeared. The tests compare those outcomes and titles, tracked events and `billingStore`
 * contents across platform, SayPay and fallback flows, a disabled service, and product fetch and
 * confirmation bookkeeping.
 */
package pellevan.saykit.ads

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import kotlinx.coroutines.async
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pellevan.saykit.R

class BillingTest : AppTest() {
    private val gem = Product("gems", "Gems", "100 gems", 0.99, "USD")
    private val item = PurchaseRequest("gems", "session-1")
    /**
     * Read by every `purchase` call; a test may reassign it to request a product the app never
     * registered, and the change holds for the rest of that test's calls.
     */
    private var request = item

    private suspend fun TestScope.billing(legacyGp: Boolean = true): AppContextImpl {
        // Must be assigned before `app()` runs; `legacyGp = false` is how the SayPay test gets
        // ServiceDisabled, and the fail popup flag is on for every app built here.
        RemoteConfigHolder.config = RemoteConfig(runtime = RemoteConfig.Runtime(use_legacy_gp = legacyGp, saypay_fail_popup = true))
        return app().also {
            it.purchaseApi.addProduct(gem)
            it.billing.setServiceState(enabled = true, saypay = true)
        }
    }

    // Runs the purchase, answering each dialog it shows with the given button; returns the titles seen.
    private fun TestScope.purchase(app: AppContextImpl, method: PaymentMethod, vararg buttons: Int): Pair<Outcome, List<String>> {
        // Started with `async` so the purchase can suspend on a dialog while the loop clicks it;
        // the number of buttons passed must match the dialogs shown, or a stale dialog is clicked
        // or the result is not completed.
        val result = async { app.billing.makePurchaseWithRetry(request, PurchaseOffer(method), null) }
        val titles = mutableListOf<String>()
        for (button in buttons) {
            settle()
            // If no dialog has been shown yet the cast fails, so calling this with a button for a
            // flow that shows none throws.
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            titles += shadowOf(dialog).title.toString()
            dialog.getButton(button).performClick()
            // Idles the main looper so the click's posted handlers run before the next `settle`.
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
        // With no buttons, as in the Redirect and ServiceDisabled cases, the flow has to finish
        // without any dialog.
        assertTrue(result.isCompleted)
        return result.getCompleted() to titles
    }

    private fun text(id: Int) = activity.getString(id)

    @Test
    fun unpaidPlatformPurchaseIsInterruptedAndAPaidOneSucceeds() = runTest {
        val app = billing()
        val (unpaid, titles) = purchase(app, PaymentMethod.Platform, DialogInterface.BUTTON_POSITIVE)
        // Nothing was paid yet, so the first platform attempt ends Interrupted after a single
        // dialog.
        assertEquals(ErrorType.Interrupted, unpaid.error()!!.type)
        assertEquals(listOf(text(R.string.sk_payments_purchase_interrupted_title)), titles)

        app.purchaseApi.pay("gems")
        val (paid, successTitles) = purchase(app, PaymentMethod.Platform, DialogInterface.BUTTON_POSITIVE)
        val result = paid.value as PurchaseResult
        assertEquals(PaymentMethod.Platform to "session-1", result.method to result.session)
        assertEquals(listOf(text(R.string.sk_payments_purchase_success_title)), successTitles)
        // One `sk_purchase` event per attempt, with the failed one's error name and then "success"
        // in `extra`.
        assertEquals(listOf("Interrupted", "success"), app.tracked("sk_purchase").map { it.params["extra"] })
    }

    @Test
    fun sayPayValidatesOnTheServerAndOffersThePlatformOnFailure() = runTest {
        val app = billing()
        app.purchaseValidator.pay("gems")
        assertEquals(PaymentMethod.SayPay, (purchase(app, PaymentMethod.SayPay, DialogInterface.BUTTON_POSITIVE).first.value as PurchaseResult).method)

        // A second app, so this declined case starts without the validator payment made on `app`.
        val other = billing()
        val (declined, titles) = purchase(other, PaymentMethod.SayPay, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(ErrorType.Interrupted, declined.error()!!.type)
        assertEquals(listOf(text(R.string.sk_payments_purchase_failed_with_offer_title)), titles)
        // The negative click is stored as the only choice, paired with the product id.
        assertEquals(DialogChoice.Negative to "gems", other.billingStore.choices.single())

        other.purchaseValidator.failure = ErrorType.VerificationFailed
        // Accepting the offer leads into a second dialog, so two positive clicks are needed;
        // titles arrive offer first, then verification failed.
        val (_, retried) = purchase(other, PaymentMethod.SayPay, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(R.string.sk_payments_purchase_failed_with_offer_title, R.string.sk_payments_purchase_verification_failed_title).map(::text), retried)

        other.purchaseValidator.failure = ErrorType.Redirect
        // Redirect completes with no dialog, so no buttons are passed and the title list is empty.
        assertEquals(ErrorType.Redirect to emptyList<String>(), purchase(other, PaymentMethod.SayPay).let { it.first.error()!!.type to it.second })
    }

    @Test
    fun platformWithSayPayFallsBackToThePlatformWhenSayPayIsUnavailable() = runTest {
        val app = billing()
        app.purchaseValidator.failure = ErrorType.SayPayUnavailable
        // With SayPay unavailable the unpaid attempt behaves like a platform one and ends
        // Interrupted; after paying, the result reports Platform as the method.
        assertEquals(ErrorType.Interrupted, purchase(app, PaymentMethod.PlatformWithSayPay, DialogInterface.BUTTON_POSITIVE).first.error()!!.type)
        app.purchaseApi.pay("gems")
        assertEquals(PaymentMethod.Platform, (purchase(app, PaymentMethod.PlatformWithSayPay, DialogInterface.BUTTON_POSITIVE).first.value as PurchaseResult).method)
    }

    @Test
    fun sayPayNeedsThePlatformAndAKnownProduct() = runTest {
        val app = billing(legacyGp = false)
        assertEquals(ErrorType.ServiceDisabled, purchase(app, PaymentMethod.SayPay).first.error()!!.type)

        // "coins" was never added with `addProduct`, so the lookup fails; the fresh app below
        // keeps the default `legacyGp = true`.
        request = PurchaseRequest("coins")
        val (missing, titles) = purchase(billing(), PaymentMethod.SayPay, DialogInterface.BUTTON_POSITIVE)
        assertEquals("Failed to find product", missing.error()!!.message)
        assertEquals(listOf(text(R.string.sk_payments_purchase_failed_title)), titles)
    }

    @Test
    fun productsAndPurchasesAreFetchedStoredAndConfirmed() = runTest {
        val app = billing()
        // Only registered products come back, so "coins" is dropped, and the result is stored
        // under the key "fetchProducts".
        assertEquals(listOf(gem), app.billing.fetchProducts(listOf(item, PurchaseRequest("coins"))).value)
        assertEquals(listOf(gem), app.billingStore.products["fetchProducts"]!!.products)
        app.purchaseApi.pay("gems")
        // A paid purchase shows as non-confirmed until `consumePurchase` moves it to the confirmed
        // list.
        assertEquals(listOf(gem), app.billing.getNonConfirmedProducts().products)
        app.billing.consumePurchase(Purchase("token", "gems"), ProductRef("gems"))
        assertEquals(listOf(gem), app.billing.getConfirmedProducts().products)
        assertEquals(emptyList<Product>(), app.billing.getNonConfirmedProducts().products)

        val bought = PurchaseResult("gems", null, "Gems", "", PaymentMethod.SayPay, 0.99, "0.99", "USD", "0.99 USD")
        // A SayPay result is refused as NotVerified until the validator has recorded a payment for
        // it.
        assertEquals(ErrorType.NotVerified, app.billing.confirmPurchase(bought).error()!!.type)
        app.purchaseValidator.pay("gems")
        assertEquals(bought, app.billing.confirmPurchase(bought).value)
        app.billing.checkNonConfirmedPurchases()
        settle()
        assertTrue(logs().contains("[BillingManager][onNonConfirmedPurchasesFound] "))
    }

    @Test
    fun aDisabledServiceAnswersServiceDisabled() = runTest {
        val app = billing()
        app.billing.setServiceState(enabled = false, saypay = true)
        app.purchaseApi.pay("gems")
        // Each call is checked for ServiceDisabled; the two product getters expose `error` as a
        // property while the others use `error()`.
        val outcomes = listOf(
            app.billing.fetchProducts(listOf(item)).error(),
            app.billing.makePurchaseWithRetry(item, PurchaseOffer(PaymentMethod.Platform), null).error(),
            app.billing.confirmPurchase(PurchaseResult("gems", null, "", "", PaymentMethod.Platform, 0.0, "", "", "")).error(),
            app.billing.getNonConfirmedProducts().error,
            app.billing.getConfirmedProducts().error,
        )
        assertTrue(outcomes.all { it!!.type == ErrorType.ServiceDisabled })
        // A fetch made while disabled stores nothing.
        assertTrue(app.billingStore.products.isEmpty())
        // This consume happens while the service is off; after re-enabling without SayPay,
        // confirmed products are expected to be non-empty.
        app.billing.consumePurchase(Purchase("token", "gems"), ProductRef("gems"))
        app.billing.setServiceState(enabled = true, saypay = false)
        assertFalse(app.billing.getConfirmedProducts().products.isNullOrEmpty())
    }
}
