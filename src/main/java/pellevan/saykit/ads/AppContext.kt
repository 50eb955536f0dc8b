/*
 * Wires the whole SDK together. Each component asks for its services through a narrow interface,
 * and AppContext combines them all so AppContextImpl can be passed as this to every component.
 * AppContextImpl builds each service once, in the order its properties are declared, using a
 * SupervisorJob scope on Dispatchers.Default and a random user id unless others are given. Several
 * interface members are getters returning an existing instance, so components share one config
 * manager, one clock, one billing store and one RemoteConfigHolder. Because initializers run top
 * to bottom, a component built here can only reach services declared above it while its own
 * constructor runs.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Each component reads its services through its own interface; AppContext joins them.
internal interface LoggerProvider {
    val logger: Logger
}

internal interface AdPresenterContext : LoggerProvider {
    val analytics: Analytics
    val scope: CoroutineScope
    val events: AdConfigManager
    fun primaryFullscreenAds(): FullscreenLoadController
    fun secondaryFullscreenAds(): FullscreenLoadController
}

internal interface AppUpdatePopupDependencies : LoggerProvider {
    val activityProvider: ActivityProvider
}

internal interface LoaderServices : LoggerProvider {
    val adSourceStore: LoaderFactoryProvider
    val stateStore: LiveUpdatesManager
    val currentDuration: Clock
    val timeDiffer: Clock
    val analytics: Analytics
    val requestFactory: AdRequestFactory
    fun runInContext(block: suspend CoroutineScope.() -> Unit): Job
}

internal interface AdContextProvider {
    val analytics: Analytics
    val context: Context
}

internal interface BillingDependencies {
    val config: LoggerProvider
    val scope: CoroutineScope
    val dispatchers: AppDispatchers
    val settings: RemoteConfigHolder
    val analytics: Analytics
    val purchaseApi: AppStoreStub
    val purchaseValidator: PaymentServerStub
    val purchaseStore: BillingStore
    val billingStore: BillingStore
    val purchaseUi: PurchaseUi
}

internal interface AppServices : LoggerProvider {
    val scope: CoroutineScope
    val analytics: Analytics
    val events: AdConfigManager
    val timer: LiveUpdatesTimer
    val liveServer: LiveUpdatesServer
}

internal interface ServicesProvider : LoggerProvider {
    val scope: CoroutineScope
    val gson: Gson
    val analytics: Analytics
    val bannerConfig: AdConfigManager
    val adSettings: MediationManager
    val amazon: AmazonServiceImpl
    val currentDuration: Clock
    val timeDiffer: Clock
}

internal interface AdLoadHost : LoggerProvider {
    val analytics: Analytics
    val scope: CoroutineScope
    val adConfigStore: AdConfigManager
    val adSourceStore: LoaderFactoryProvider
    val currentDuration: Clock
    val timeDiffer: Clock
    val remoteSettings: RemoteConfigHolder
    val liveUpdates: LiveUpdatesManager
    val requestFactory: AdRequestFactory
    val amazon: AmazonServiceImpl
    fun runInContext(block: suspend CoroutineScope.() -> Unit): Job
}

internal interface AdLoadEnvironment : AdLoadHost

internal interface MediationDependencies {
    val context: Context
    val countryCode: CountryCodeStore
    fun eventTracker(): Analytics
    fun jsonSerializer(): GsonJsonSerializer
    fun crashReporter(): CrashlyticsReporter
    fun adsConfig(): AdConfigManager
    fun identity(): IdentityStore
    fun amazonAds(): AmazonAdsInitializer
    fun adEventSource(): AdEventSourceImpl
    fun primaryFullscreenAds(): FullscreenLoadController
    fun secondaryFullscreenAds(): FullscreenLoadController
    fun scope(): CoroutineScope
}

internal interface AdsDependencies : MediationDependencies

internal interface AppContext : AdPresenterContext, AppUpdatePopupDependencies, LoaderServices, AdContextProvider,
    BillingDependencies, AppServices, ServicesProvider, AdLoadEnvironment

// The composition root: every service and component, each created once.
internal class AppContextImpl(
    activity: Activity,
    override val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    override val dispatchers: AppDispatchers = AppDispatchers(),
    userId: String = UUID.randomUUID().toString(),
) : AppContext, AdsDependencies, AnalyticsDbProvider {
    /**
     * Long-lived services get the application context; the activity itself is reachable only
     * through activityProvider.
     */
    override val context: Context = activity.applicationContext
    override val activityProvider = ActivityProvider(activity)
    override val logger = Logger()
    /**
     * Billing reads its logger through config, which is this same object.
     */
    override val config: LoggerProvider get() = this
    private val database = AnalyticsDatabase()
    val recorder = EventsRecorder(this)
    override val analytics = Analytics(recorder)
    override val gson: Gson = AppGlobals.gson
    private val serializer = GsonJsonSerializer()
    private val crashlytics = CrashlyticsReporter()
    private val identityStore = IdentityStore(userId)
    override val countryCode = CountryCodeStore()
    private val amazonInitializer = AmazonAdsInitializer(this)
    override val amazon = AmazonServiceImpl(amazonInitializer)
    private val eventSource = AdEventSourceImpl()
    override val currentDuration = Clock()
    /**
     * Both clock roles are served by the one Clock instance.
     */
    override val timeDiffer: Clock get() = currentDuration
    override val requestFactory = AdRequestFactory
    /**
     * The trailing lambda becomes the AdLoaderFactory; each create makes a new, uninitialized
     * AdLoader bound to this context.
     */
    override val adSourceStore = LoaderFactoryProvider { type, id -> AdLoader(type, id, this) }
    /**
     * Both names return the global RemoteConfigHolder, so whatever config is assigned before or
     * after construction is what they see.
     */
    override val remoteSettings: RemoteConfigHolder get() = RemoteConfigHolder
    override val settings: RemoteConfigHolder get() = RemoteConfigHolder
    override val purchaseApi = AppStoreStub()
    override val purchaseValidator = PaymentServerStub()
    override val billingStore = BillingStore(logger)
    /**
     * purchaseStore and billingStore are one instance.
     */
    override val purchaseStore: BillingStore get() = billingStore
    /**
     * The purchase UI is handed the Main slot of the dispatchers passed in.
     */
    override val purchaseUi = PurchaseUi(activityProvider, dispatchers.Main)
    override val liveServer = LiveUpdatesServer()

    /**
     * From here on, components receive this, so every service declared above is already built when
     * they start.
     */
    val adConfig = AdConfigManager(this)
    /**
     * Three interface names lead to the one AdConfigManager.
     */
    override val events: AdConfigManager get() = adConfig
    override val adConfigStore: AdConfigManager get() = adConfig
    override val bannerConfig: AdConfigManager get() = adConfig
    override val timer = LiveUpdatesTimer(this)
    override val liveUpdates = LiveUpdatesManager(this)
    override val stateStore: LiveUpdatesManager get() = liveUpdates
    val mediation = MaxMediationManager(this)
    override val adSettings: MediationManager get() = mediation
    /**
     * The controllers come before the presenters that take them. primaryFullscreenAds and
     * secondaryFullscreenAds below return the interstitial and rewarded controllers respectively.
     */
    val interstitialAds = fullscreenController(AdType.INTERSTITIAL)
    val rewardedAds = fullscreenController(AdType.VIDEO_REWARDED)
    val interstitialPresenter = AdFullscreenPresenter(AdType.INTERSTITIAL, interstitialAds, this)
    val rewardedPresenter = AdFullscreenPresenter(AdType.VIDEO_REWARDED, rewardedAds, this)
    /**
     * Each banner controller gets its own two BannerLoader instances, passed alongside its plain
     * and bidding banner types.
     */
    val banner = AdBannerLoadController(BannerType.Banner, BannerType.BannerBidding, BannerLoader(this), BannerLoader(this), this)
    val nativeBanner = AdBannerLoadController(BannerType.Native, BannerType.NativeBidding, BannerLoader(this), BannerLoader(this), this)
    val billing = BillingManager(this)
    val appUpdatePopup = AppUpdatePopup(this)

    /**
     * Each fullscreen controller gets a primary cache, a post-bid adapter and a lite adapter, all
     * built for the same ad type.
     */
    private fun fullscreenController(type: AdType) =
        FullscreenLoadController(type, PrimaryLoaderCache(type, this), PostBidLoaderAdapter(type, this), AdLiteLoaderAdapter(type, this), this)

    // Runs the block at once up to its first suspension, so what it attaches is in place on return.
    override fun runInContext(block: suspend CoroutineScope.() -> Unit) = scope.launch(start = CoroutineStart.UNDISPATCHED, block = block)
    override fun scope() = scope
    /**
     * Returns the private database created above.
     */
    override fun analyticsDatabase() = database
    override fun eventTracker() = analytics
    override fun jsonSerializer() = serializer
    override fun crashReporter() = crashlytics
    override fun adsConfig() = adConfig
    override fun identity() = identityStore
    override fun amazonAds() = amazonInitializer
    override fun adEventSource() = eventSource
    override fun primaryFullscreenAds() = interstitialAds
    override fun secondaryFullscreenAds() = rewardedAds
}
