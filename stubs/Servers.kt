// Stand-ins for this SDK's own servers and the app store, which cannot be reached from here. They
// keep what they are given and answer from it: nothing is bought or paid until a test's own call.
package pellevan.saykit.ads

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

private fun Product.meta(provider: PaymentProvider) =
    ProductMeta(provider, price, "%.2f".format(java.util.Locale.US, price), currency, "%.2f %s".format(java.util.Locale.US, price, currency))

// The live-updates server: pushes the events it is given to connected clients and keeps every request.
internal class LiveUpdatesServer {
    private val pushed = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 16)
    val requests = CopyOnWriteArrayList<LiveRequest>()
    var online = true
    var bidState: BidState? = null
    var directDelay: Int? = null

    fun connect(): Flow<LiveEvent> = pushed
    fun push(event: LiveEvent) = pushed.tryEmit(event)

    fun post(request: LiveRequest) {
        requests += request
    }

    fun refresh(request: RefreshRequest): RefreshResponse {
        requests += request
        return if (online) RefreshResponse(true, bidState, directDelay) else RefreshResponse(false)
    }
}

// The app store's billing client: it answers unpaid unless pay() was called for the product.
internal class AppStoreStub {
    private val catalog = mutableMapOf<String, Product>()
    private val paid = mutableSetOf<String>()
    private val consumed = mutableSetOf<String>()
    var token: String? = null

    fun addProduct(product: Product) {
        catalog[product.id] = product
    }

    fun pay(productId: String) {
        paid += productId
    }

    fun fetchToken() = token
    fun getStoreKind() = "google_play"
    fun fetchProducts(items: List<PurchaseRequest>) = Outcome(items.mapNotNull { catalog[it.productId()] })
    fun fetchPurchases() = Outcome(Purchases(paid.mapNotNull(catalog::get), consumed.mapNotNull(catalog::get)))

    // Consuming uses the payment up: buying the product again needs a new pay().
    fun consume(product: ProductRef, purchase: Purchase) {
        if (paid.remove(purchase.productId)) consumed += purchase.productId
    }

    fun retryPurchase(item: PurchaseRequest, offer: PurchaseOffer, listener: PurchaseListener?): Outcome {
        listener?.onPurchaseStarted(item.productId())
        val product = catalog[item.productId()] ?: return Outcome(BillingError(ErrorType.ProductNotSupported, "unknown product"))
        if (product.id !in paid) return Outcome(BillingError(ErrorType.Interrupted, "not paid"))
        return Outcome(ProductData(product, product.meta(PaymentProvider.Platform)))
    }
}

// The payment server behind SayPay: it validates only what pay() marked paid, else answers with failure.
internal class PaymentServerStub {
    private val paid = mutableSetOf<String>()
    var failure = ErrorType.Interrupted
    val confirmed = CopyOnWriteArrayList<PurchaseResult>()

    fun pay(productId: String) {
        paid += productId
    }

    fun validate(product: Product, userToken: String, sayPay: Boolean, listener: PurchaseListener?): Outcome {
        listener?.onPurchaseStarted(product.id)
        if (product.id !in paid) return Outcome(BillingError(failure, "not paid"))
        return Outcome(ProductData(product, product.meta(if (sayPay) PaymentProvider.SayPay else PaymentProvider.PlatformWithSayPay)))
    }

    fun confirm(purchase: PurchaseResult, tag: String): Outcome =
        if (purchase.id in paid) Outcome(purchase.also { confirmed += it }) else Outcome(BillingError(ErrorType.NotVerified, "unknown purchase"))
}
