/*
 * Runs billing for the app. It reads and stores purchased products, fetches product data,
 * launches, consumes and confirms purchases, and shows the result dialogs. setServiceState must
 * run first, because the fetch, purchase and confirm calls return a ServiceDisabled error while
 * serviceEnabled is false. A purchase goes from makePurchaseWithRetry to makePurchase, which
 * chooses SayPay validation or the platform retry. It then goes to handlePurchaseResult, which may
 * offer a retry through a dialog, maps the attempt to an Outcome and shows a dialog. Purchase
 * reads, consume, confirm and lockedUpdate share purchaseMutex, so they run one at a time, while
 * fetchProducts and the purchase flow do not take it.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.R
import pellevan.shared.util.emptyString

/**
 * BillingDependencies is implemented by delegation to app, so its members are forwarded to that
 * object.
 */
internal class BillingManager(
    app: AppContext,
) : BillingApi,
    BillingDependencies by app {

    /**
     * kotlinx Mutex is not reentrant, so work done inside one locked section must not call another
     * locked method of this manager, or it suspends forever.
     */
    private val purchaseMutex = Mutex()
    /**
     * Holds the same value as serviceEnabled and is written only in setServiceState.
     */
    private val connectionState = MutableStateFlow(false)

    /**
     * Stays false until setServiceState runs, so the gated calls fail with ServiceDisabled until
     * then.
     */
    private var serviceEnabled = false
    private var sayPayEnabled = false
    private var debugMode = false
    /**
     * True only when the service is enabled and settings.useLegacyGp is set; makePurchase uses it
     * to decide whether a non-Platform offer can go through validation.
     */
    private var platformEnabled = false

    private var onNoOp: () -> Unit = ::doNothing

    /**
     * Returns right after logging; the onNoOp callback runs later in scope on the Default
     * dispatcher.
     */
    fun checkNonConfirmedPurchases() {
        LogUtils.log(config, TAG, "onNonConfirmedPurchasesFound", null)
        scope.launch(dispatchers.Default) {
            onNoOp()
        }
    }

    /**
     * platformEnabled is derived from the serviceEnabled just assigned, so the order of these
     * writes matters: enabled=true with useLegacyGp=false gives platformEnabled=false, which makes
     * SayPay offers fail in makePurchase.
     */
    suspend fun setServiceState(enabled: Boolean, saypay: Boolean) {
        withContext(dispatchers.Worker) {
            serviceEnabled = enabled
            sayPayEnabled = saypay
            platformEnabled = serviceEnabled && settings.useLegacyGp
            connectionState.value = serviceEnabled
        }
    }

    /**
     * Returns only non-confirmed products.
     */
    suspend fun getNonConfirmedProducts(): ProductsResult {
        // Checked before taking the lock, so a disabled service returns at once without waiting on
        // other locked calls.
        if (!serviceEnabled) {
            return ProductsResult(null, BillingError(ErrorType.ServiceDisabled, null))
        }
        return purchaseMutex.withLock {
            // Fetching and storing both happen inside the lock, so a concurrent consume or confirm
            // cannot run between them.
            val result = withContext(dispatchers.Worker) { purchaseApi.fetchPurchases().map2<ProductsResult> { it.confirmed } }
            withContext(dispatchers.Worker) { purchaseStore.storeProducts("getNonConfirmedProducts", result) }
            result
        }
    }

    suspend fun getConfirmedProducts(): ProductsResult {
        if (!serviceEnabled) {
            return ProductsResult(null, BillingError(ErrorType.ServiceDisabled, null))
        }
        return purchaseMutex.withLock {
            // Same pattern as getNonConfirmedProducts, but it selects the proceeded purchases.
            val result = withContext(dispatchers.Worker) { purchaseApi.fetchPurchases().map2<ProductsResult> { it.proceeded } }
            withContext(dispatchers.Worker) { purchaseStore.storeProducts("getConfirmedProducts", result) }
            result
        }
    }

    /** Fetch products data only (no purchasing UI). */
    suspend fun fetchProducts(items: List<PurchaseRequest>): Outcome {
        if (!serviceEnabled) return errorOutcome(ErrorType.ServiceDisabled)
        // Takes no lock; fetchFinish stores only the Product entries of the result, together with
        // its error.
        val result = withContext(dispatchers.Worker) { purchaseApi.fetchProducts(items) }
        withContext(dispatchers.Worker) { fetchFinish(result, "fetchProducts") }
        return result
    }

    /** Launch purchase flow. */
    suspend fun makePurchaseWithRetry(item: PurchaseRequest, purchaseOffer: PurchaseOffer, purchaseListener: PurchaseListener?): Outcome {
        if (!serviceEnabled) return errorOutcome(ErrorType.ServiceDisabled)
        // The raw attempt from makePurchase goes through handlePurchaseResult, which may show
        // dialogs and retry, and only its final outcome is tracked.
        val result = withContext(dispatchers.Worker) { handlePurchaseResult(item, makePurchase(item, purchaseOffer, purchaseListener), purchaseOffer, purchaseListener) }
        withContext(dispatchers.Worker) { purchaseTrack("purchase", result) }
        return result
    }

    suspend fun consumePurchase(purchase: Purchase, product: ProductRef) {
        purchaseMutex.withLock {
            // Has no serviceEnabled check; it runs under the lock to keep consume from overlapping
            // reads or confirmations.
            withContext(dispatchers.Worker) { purchaseApi.consume(product, purchase) }
        }
    }

    suspend fun confirmPurchase(purchase: PurchaseResult): Outcome {
        if (!serviceEnabled) return errorOutcome(ErrorType.ServiceDisabled)
        return purchaseMutex.withLock {
            withContext(dispatchers.Worker) { purchaseValidator.confirm(purchase, "confirmPurchase") }
        }
    }

    // --- Purchase orchestration ---

    private suspend fun makePurchase(
        item: PurchaseRequest,
        purchaseOffer: PurchaseOffer,
        purchaseListener: PurchaseListener?
    ): PurchaseAttempt {
        // The error attempt is tagged Platform, so the SayPay failure popup in
        // handlePurchaseResult does not fire for it.
        if (!platformEnabled && purchaseOffer.type() == PaymentMethod.SayPay) {
            val error = BillingError(ErrorType.ServiceDisabled, null)
            LogUtils.log(config, TAG, "makePurchase", "SayPay is disabled")
            billingStore.reportError(error, "SayPay is disabled", "purchase")
            return PurchaseAttempt(error, PaymentMethod.Platform)
        }
        var cashback: PaymentMethod = PaymentMethod.Platform
        var result: Outcome? = null
        // Any offer that is not Platform takes the validation path. The user token falls back to
        // the shared empty string when fetchToken yields none, and products are fetched for this
        // single item.
        if (platformEnabled && purchaseOffer.type() != PaymentMethod.Platform) {
            val userToken = purchaseApi.fetchToken() ?: emptyString
            val products = purchaseApi.fetchProducts(listOf(item)).value
            if (products is BillingError) {
                return PurchaseAttempt(products, PaymentMethod.Platform)
            } else {
                // Once the value is not a BillingError, it is treated as an iterable of Product
                // and matched on the requested product id.
                val product = (products as Iterable<Product>).find { it.id == item.productId() }
                if (product == null) {
                    val error = BillingError("Failed to find product")
                    LogUtils.log(config, TAG, "makePurchase", "Failed to find product ${item.productId()}")
                    billingStore.reportError(error, "fetchProducts", "purchase")
                    return PurchaseAttempt(error, PaymentMethod.Platform)
                } else {
                    // The third validate argument is true only when the offer itself is SayPay.
                    cashback = PaymentMethod.SayPay
                    result = purchaseValidator.validate(
                        product,
                        userToken,
                        cashback == purchaseOffer.type(),
                        purchaseListener
                    )
                }
            }
        }
        // For a SayPay offer, the branches above have either returned or set result, and result!!
        // depends on that.
        if (purchaseOffer.type() == PaymentMethod.SayPay) {
            return PurchaseAttempt(result!!, cashback)
        } else {
            // Fall back to the platform purchase only when there is no result or on these errors
            if (result != null) {
                // A result with no error, or with an error type not listed here, is returned as it
                // is. The listed types fall through to the platform retry: Redirect, for example,
                // leads to retryPurchase and an attempt tagged Platform.
                when (result.error()?.type) {
                    ErrorType.Redirect,
                    ErrorType.ProductNotSupported,
                    ErrorType.ServiceDisabled,
                    ErrorType.SayPayUnavailable -> { }

                    else -> return PurchaseAttempt(result, cashback)
                }
            }
            // Reached when validation did not run (platformEnabled false or a Platform offer) or
            // ended with one of the fallback errors.
            result = purchaseApi.retryPurchase(item, purchaseOffer, purchaseListener)
            return PurchaseAttempt(result!!, PaymentMethod.Platform)
        }
    }

    private suspend fun handlePurchaseResult(
        item: PurchaseRequest,
        result: PurchaseAttempt,
        purchaseOffer: PurchaseOffer,
        purchaseListener: PurchaseListener?
    ): Outcome {
        // Shadowed as a var so an accepted retry can replace the attempt.
        var result = result
        // Set when the user declines the retry offer; it suppresses every result dialog below.
        var interrupted = false
        // The popup needs all three: an error, an attempt tagged SayPay, and the saypay_fail_popup
        // runtime flag.
        if (result.outcome.value is BillingError
            && result.method == PaymentMethod.SayPay
            && settings.config.runtime.saypay_fail_popup.isTrue()) {
            // SayPay failed popup: offer a platform retry unless the error is one of these
            when (result.outcome.error()?.type) {
                null,
                ErrorType.Redirect,
                ErrorType.ProductNotSupported,
                ErrorType.SayPayUnavailable -> {
                    // Do nothing
                }
                else -> {
                    val productId = item.productId()
                    billingStore.notifySayPayFailure(productId)
                    purchaseApi.getStoreKind()
                    val choice = purchaseUi.showDialog(
                        R.string.sk_payments_purchase_failed_with_offer_title,
                        R.string.sk_payments_purchase_failed_with_offer_message_gp,
                        R.string.sk_payments_purchase_failed_with_offer_positive,
                        R.string.sk_payments_purchase_failed_with_offer_negative
                    )
                    // The choice is reported to billingStore before acting on it, and any choice
                    // other than Positive counts as interrupted.
                    billingStore.handleOfferChoice(choice, productId)
                    if (choice != DialogChoice.Positive) {
                        interrupted = true
                    } else {
                        // Repeats makePurchase with a copy of the offer; this attempt replaces the
                        // first one, and no second popup is offered.
                        result = makePurchase(item, purchaseOffer.copy(), purchaseListener)
                    }
                }
            }
        }
        // A value that is not an error is cast to ProductData and turned into a PurchaseResult
        // through buildPurchaseResult.
        val outcome = when (val value = result.outcome.value) {
            is BillingError -> Outcome(value)
            else -> Outcome(buildPurchaseResult(item, value as ProductData))
        }
        // Shows exactly one dialog for the outcome, either an error dialog chosen by type or a
        // success dialog, unless the user declined the retry.
        if (!interrupted) {
            if (outcome.value is BillingError) {
                when (outcome.error()?.type) {
                    ErrorType.Redirect -> {
                        // do nothing on redirect
                    }
                    ErrorType.ServiceDisabled -> {
                        // do nothing
                    }
                    ErrorType.Interrupted -> {
                        purchaseUi.showDialog(
                            R.string.sk_payments_purchase_interrupted_title,
                            R.string.sk_payments_purchase_interrupted_message,
                            R.string.sk_payments_purchase_failed_action
                        )
                    }
                    ErrorType.AlreadyBought -> {
                        purchaseUi.showDialog(
                            R.string.sk_payments_purchase_already_bought_title,
                            R.string.sk_payments_purchase_already_bought_message,
                            R.string.sk_payments_purchase_failed_action
                        )
                    }
                    ErrorType.Pending,
                    ErrorType.Deferred -> {
                        purchaseUi.showDialog(
                            R.string.sk_payments_purchase_pending_title,
                            R.string.sk_payments_purchase_pending_message,
                            R.string.sk_payments_purchase_pending_action
                        )
                    }
                    ErrorType.VerificationFailed,
                    ErrorType.NotVerified -> {
                        purchaseUi.showDialog(
                            R.string.sk_payments_purchase_verification_failed_title,
                            R.string.sk_payments_purchase_verification_failed_message,
                            R.string.sk_payments_purchase_pending_action
                        )
                    }
                    else -> {
                        purchaseUi.showDialog(
                            R.string.sk_payments_purchase_failed_title,
                            R.string.sk_payments_purchase_failed_message,
                            R.string.sk_payments_purchase_failed_action
                        )
                    }
                }
            } else {
                purchaseUi.showSuccess(
                    R.string.sk_payments_purchase_success_title,
                    R.string.sk_payments_purchase_success_message,
                    R.string.sk_payments_purchase_success_action
                )
            }
        }
        return outcome
    }

    /**
     * Builds an error Outcome with no message, used by the early ServiceDisabled returns.
     */
    private fun errorOutcome(type: ErrorType) = Outcome(BillingError(type, null))

    /**
     * A value that is not a List stores null products. For example, a BillingError outcome stores
     * (null, that error), and a list holding other types keeps only its Product items.
     */
    private fun fetchFinish(result: Outcome, tag: String) =
        purchaseStore.storeProducts(tag, ProductsResult((result.value as? List<*>)?.filterIsInstance<Product>(), result.error()))

    /**
     * The extra field is the error type name, or "success" when the outcome has no error.
     */
    private fun purchaseTrack(tag: String, result: Outcome) =
        analytics.track("sk_purchase", value = tag, extra = result.error()?.type?.name ?: "success")

    companion object {
        private const val TAG = "BillingManager"

        private fun doNothing() = Unit

        // Copies the product id, title and description, the request session and the price
        // metadata. The PlatformWithSayPay provider is reported as the Platform method.
        private fun buildPurchaseResult(item: PurchaseRequest, data: ProductData): PurchaseResult {
            val product = data.product
            val meta = data.meta
            return PurchaseResult(
                product.id,
                item.session(),
                product.details().title,
                product.details().description,
                when (meta.provider) {
                    PaymentProvider.SayPay -> PaymentMethod.SayPay
                    PaymentProvider.PlatformWithSayPay -> PaymentMethod.Platform
                    PaymentProvider.Platform -> PaymentMethod.Platform
                },
                meta.price,
                meta.priceText,
                meta.currency,
                meta.localizedPrice
            )
        }

        // Runs purchaseStore.inAction under the same mutex as the other locked calls and passes
        // the manager itself as the first argument.
        suspend fun lockedUpdate(self: BillingManager, purchase: PendingPurchase) {
            self.purchaseMutex.withLock {
                withContext(self.dispatchers.Worker) { self.purchaseStore.inAction(self, purchase) }
            }
        }
    }

}
