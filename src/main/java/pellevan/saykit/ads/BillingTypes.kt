/*
 * Holds the billing value types and two small services built on them. Outcome carries either a
 * result or a BillingError in one untyped value, and map2 turns a Purchases outcome into a
 * ProductsResult with exactly one side set. BillingStore keeps fetched products, reported errors
 * and offer choices in memory and logs through Logger. PurchaseUi suspends a coroutine on an
 * AlertDialog until the user presses a button or cancels it.
 */
package pellevan.saykit.ads

import android.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal enum class PaymentMethod { SayPay, PlatformWithSayPay, Platform }

internal enum class PaymentProvider { SayPay, PlatformWithSayPay, Platform }

internal enum class ErrorType {
    ServiceDisabled, Redirect, ProductNotSupported, SayPayUnavailable, Interrupted, AlreadyBought,
    Pending, Deferred, VerificationFailed, NotVerified, Unknown
}

internal enum class DialogChoice { Positive, Negative }

internal data class BillingError(val type: ErrorType?, val message: String?) {
    /**
     * A message-only error is always typed Unknown.
     */
    constructor(message: String) : this(ErrorType.Unknown, message)
}

// The value is the result on success and a BillingError on failure.
internal class Outcome(val value: Any?) {
    /**
     * Gives the value only when it is a BillingError, so a null or any other success value reads
     * as no error. map2 checks this first: an error becomes ProductsResult(null, error); otherwise
     * the value must be a Purchases or the cast throws, and R must be ProductsResult for the
     * caller's cast to hold. For example, a Purchases(a, b) outcome with select { it.confirmed }
     * gives ProductsResult(a, null).
     */
    fun error() = value as? BillingError

    // Reads one product list out of a Purchases value; a failed outcome keeps its error.
    @Suppress("UNCHECKED_CAST")
    fun <R> map2(select: (Purchases) -> List<Product>): R =
        (error()?.let { ProductsResult(null, it) } ?: ProductsResult(select(value as Purchases), null)) as R

    override fun toString() = "Outcome($value)"
}

internal class PurchaseAttempt(val outcome: Outcome, val method: PaymentMethod) {
    /**
     * Wraps the error in an Outcome, so outcome.error() returns it.
     */
    constructor(error: BillingError, method: PaymentMethod) : this(Outcome(error), method)
}

internal data class ProductsResult(val products: List<Product>?, val error: BillingError?)

internal data class Purchases(val confirmed: List<Product>, val proceeded: List<Product>)

internal data class Product(val id: String, val title: String, val description: String, val price: Double, val currency: String) {
    /**
     * Returns this same instance, not a copy.
     */
    fun details() = this
}

internal data class ProductMeta(
    val provider: PaymentProvider,
    val price: Double,
    val priceText: String,
    val currency: String,
    val localizedPrice: String,
)

internal data class ProductData(val product: Product, val meta: ProductMeta)

/**
 * sessionId defaults to null; productId and session only return the two fields.
 */
internal data class PurchaseRequest(val id: String, val sessionId: String? = null) {
    fun productId() = id
    fun session() = sessionId
}

internal data class PurchaseOffer(val method: PaymentMethod) {
    fun type() = method
}

internal fun interface PurchaseListener {
    fun onPurchaseStarted(productId: String)
}

internal data class PurchaseResult(
    val id: String,
    val session: String?,
    val title: String,
    val description: String,
    val method: PaymentMethod,
    val price: Double,
    val priceText: String,
    val currency: String,
    val localizedPrice: String,
)

internal data class ProductRef(val id: String)
internal data class Purchase(val token: String, val productId: String)
internal data class PendingPurchase(val productId: String)

// The SDK's own record of fetched products, errors and offer choices.
internal class BillingStore(private val logger: Logger) {
    /**
     * Keyed by tag: a second storeProducts with the same tag replaces the first result.
     */
    val products = mutableMapOf<String, ProductsResult>()
    val choices = mutableListOf<Pair<DialogChoice, String>>()
    val errors = mutableListOf<BillingError>()

    fun storeProducts(tag: String, result: ProductsResult) {
        products[tag] = result
    }

    /**
     * Only logs the pending purchase; no stored state changes.
     */
    fun inAction(manager: BillingManager, purchase: PendingPurchase) {
        logger.log("[BillingStore][inAction] purchase=$purchase")
    }

    fun reportError(error: BillingError, message: String, tag: String) {
        logger.warn("[BillingStore][$tag] $message: $error")
        // Each reported error is kept, repeats included, in report order.
        errors += error
    }

    fun notifySayPayFailure(productId: String) = logger.log("[BillingStore][sayPayFailure] productId=$productId")

    fun handleOfferChoice(choice: DialogChoice, productId: String) {
        choices += choice to productId
    }
}

// Shows a dialog with resource strings and resumes with the button pressed; cancelling is Negative.
internal class PurchaseUi(private val activityProvider: ActivityProvider, private val main: CoroutineDispatcher) {
    /**
     * Builds and shows the dialog on the main dispatcher, since Android dialogs belong to the UI
     * thread, and suspends until a button or a cancel resumes it. With negative left null the
     * dialog has one button, so Negative then only comes from cancelling it.
     */
    suspend fun showDialog(title: Int, message: Int, positive: Int, negative: Int? = null): DialogChoice = withContext(main) {
        suspendCancellableCoroutine { continuation ->
            val builder = AlertDialog.Builder(activityProvider.activity).setTitle(title).setMessage(message)
                .setPositiveButton(positive) { _, _ -> continuation.resume(DialogChoice.Positive) }
                .setOnCancelListener { continuation.resume(DialogChoice.Negative) }
            negative?.let { builder.setNegativeButton(it) { _, _ -> continuation.resume(DialogChoice.Negative) } }
            val dialog = builder.show()
            // Cancelling the waiting coroutine dismisses the dialog so it does not stay on screen
            // with nothing left to resume.
            continuation.invokeOnCancellation { dialog.dismiss() }
        }
    }

    /**
     * A one-button dialog: the result is Positive unless the user cancels it.
     */
    suspend fun showSuccess(title: Int, message: Int, action: Int) = showDialog(title, message, action)
}

internal object LogUtils {
    /**
     * A null message logs as empty text, e.g. tag Store, method load and a null message give
     * "[Store][load] ".
     */
    fun log(config: LoggerProvider, tag: String, method: String, message: String?) = config.logger.log("[$tag][$method] ${message.orEmpty()}")
}
