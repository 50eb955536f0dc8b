/*
 * Sets up the AppLovin MAX SDK for this app's ads and reports its auction waterfalls. initialize
 * builds an init configuration from remote and ads config, sets extra parameters and the user id
 * on the SDK, waits for the SDK's init callback, optionally registers Amazon ads, then launches
 * three flows whose waterfall events are logged. sdkState stays null until initialize reaches its
 * last step, so awaitSdkAndShowDebugger suspends until then. Waterfall networks are serialized to
 * JSON with Gson; a serialization failure is recorded and tracked as an exception event instead of
 * being thrown.
 */
package pellevan.saykit.ads

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import pellevan.shared.util.trimOrNullIfBlank

internal class MaxMediationManager(delegate: AdsDependencies) : MediationManager, MediationDependencies by delegate {

    /**
     * Kept as a field as well so companion and extension code can reach the dependencies through
     * manager.delegate.
     */
    val delegate: MediationDependencies = delegate

    /**
     * Holds the initialized SDK; null means initialize has not reached its final assignment yet.
     */
    val sdkState = MutableStateFlow<AppLovinSdk?>(null)

    override fun getBannerHeight(): Int {
        // Tablets get the leaderboard size and phones the banner size; getBannerWidth makes the
        // same choice, so both dimensions come from one format.
        val format = if (AppLovinSdkUtils.isTablet(context)) MaxAdFormat.LEADER else MaxAdFormat.BANNER
        // A negative size is clamped to 0.
        return format.size.height.coerceAtLeast(0)
    }

    override fun getBannerWidth(): Int {
        val format = if (AppLovinSdkUtils.isTablet(context)) MaxAdFormat.LEADER else MaxAdFormat.BANNER
        return format.size.width.coerceAtLeast(0)
    }

    companion object {
        @JvmStatic
        fun logWaterfallEvent(
            manager: MaxMediationManager,
            details: AdDetails,
            event: String,
        ) {
            // Details with no waterfall produce no event at all.
            val waterfall = details.waterfall() ?: return
            // Each network becomes one entry, in waterfall order, with its latency in whole
            // milliseconds.
            val auctionResults = waterfall.networks.mapTo(ArrayList()) { network ->
                WaterfallNetworkEntry(
                    network.networkName,
                    network.adapterClassName,
                    network.bidding,
                    network.latency.inWholeMilliseconds,
                    network.loadState,
                    network.errorMessage
                )
            }
            // The event carries the waterfall duration in milliseconds as ttl, the number of
            // networks as attempts, the JSON list as extra and the details summary as trace; a
            // failed serialization sends extra as null.
            manager.delegate.eventTracker().track(
                event,
                ttl = waterfall.duration.inWholeMilliseconds.toInt(),
                attempts = auctionResults.size,
                extra = manager.serializeWaterfallNetworks(auctionResults),
                trace = AdDetails.summaryOf(details).toString(),
            )
        }
    }

    fun serializeWaterfallNetworks(list: ArrayList<WaterfallNetworkEntry>): String? {
        // Any exception from getting the serializer or from toJson is caught here, so callers
        // receive null rather than a throw.
        return runCatching {
            val json = delegate.jsonSerializer()
            // The anonymous TypeToken keeps the generic element type, so Gson serializes the list
            // using the entry type.
            return@runCatching json.gsonProvider.gson().toJson(
                list,
                object : TypeToken<ArrayList<WaterfallNetworkEntry>>() {}.type
            )
        }.getOrElse {
            // A failure is both recorded in Crashlytics and tracked as sk_exception with the
            // list's string form and the exception message.
            delegate.crashReporter().crashlytics.recordException(it)
            val eventParams = "[AdMediation][serializeWaterfallNetworks] list=$list"
            delegate.eventTracker().track(
                "sk_exception",
                extra = eventParams,
                trace = it.message
            )
            null
        }
    }

    override suspend fun initialize() {
        // These keys are set before any SDK call, so crash reports from initialization already
        // carry the mediation name and SDK version.
        delegate.crashReporter().crashlytics.setCustomKey("mediation", "maxsdk")
        delegate.crashReporter().crashlytics.setCustomKey("mediation_version", AppLovinSdk.VERSION)

        // A null result means no ad unit ids are passed to the builder.
        val adUnitIds: List<String>? = RemoteConfigHolder.config.runtime.disable_selective_init.let { disableSelectiveInitCheck ->
            if (BoolUtils.isTrue(disableSelectiveInitCheck)) {
                return@let null
            }

            // Interstitial ad units
            val interstitial = delegate.adsConfig().config.interstitial
            // Each optional id is appended after the mediation ids; when mediationIds is null, the
            // first present id starts a new list.
            var list = interstitial.mediationIds
            interstitial.postId?.let { list = list?.plus(it) ?: listOf(it) }
            interstitial.preId?.let { list = list?.plus(it) ?: listOf(it) }
            interstitial.liteId?.let { list = list?.plus(it) ?: listOf(it) }

            // Rewarded ad units
            val rewarded = delegate.adsConfig().config.rewarded
            var rewardedList = rewarded.mediationIds
            rewarded.postId?.let { rewardedList = rewardedList?.plus(it) ?: listOf(it) }
            rewarded.preId?.let { rewardedList = rewardedList?.plus(it) ?: listOf(it) }
            rewarded.liteId?.let { rewardedList = rewardedList?.plus(it) ?: listOf(it) }
            // A null rewarded group leaves the list unchanged. Final order: interstitial ids and
            // extras, rewarded group, banner and native ids, in-play id. Example: interstitial [a],
            // postId b, rewarded null, bannerIds [c], in-play d gives [a, b, c, d].
            list = rewardedList?.let { list?.plus(it) ?: it } ?: list

            // Banner and native ad units
            val banner = delegate.adsConfig().config.banner
            var bannerList = banner.bannerIds
            // Native ids are appended after banner ids, or used alone when bannerIds is null.
            banner.nativeIds?.let {
                bannerList = bannerList?.plus(it) ?: it
            }

            list = bannerList?.let { list?.plus(it) ?: it } ?: list

            // In-play ad unit
            val inPlay = delegate.adsConfig().config.inPlay
            // If every source is null the result stays null, which has the same effect on the
            // builder as disabling selective init.
            inPlay.adUnitId?.let { list = list?.plus(it) ?: listOf(it) }

            list
        }

        // 'disable_max_cache' is set even when selective init is disabled by remote.
        val disableCacheString: String? = delegate.adsConfig().config.disableAdUnitCache?.joinToString(separator = ",")
        // When disableAdUnitCache is null the event is still tracked, with a null extra.
        delegate.eventTracker().track("sk_disable_max_cache", extra = disableCacheString)

        // Maps the disabled network names to MAX adapter class names, joined with ",".
        val adaptersClasses: String? = delegate.adsConfig().config.disabledNetworks?.let {
            // Names are compared exactly, with no trimming or case folding, and unknown names are
            // dropped. Example: "admob,foo, unity" yields only the Google adapter class, since "
            // unity" keeps its leading space; if nothing matches, the joined string is blank and
            // the result is passed through trimOrNullIfBlank.
            it.split(",").mapNotNull { name ->
                when (name) {
                    "admob"        -> "com.applovin.mediation.adapters.GoogleMediationAdapter"
                    "admob_manager"-> "com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter"
                    "saypromo"     -> "com.applovin.mediation.adapters.PelleVanMediationAdapter"
                    "ironsource"   -> "com.applovin.mediation.adapters.IronSourceMediationAdapter"
                    "line"         -> "com.applovin.mediation.adapters.LineMediationAdapter"
                    "bigoAds"      -> "com.applovin.mediation.adapters.BigoAdsMediationAdapter"
                    "chartboost"   -> "com.applovin.mediation.adapters.ChartboostMediationAdapter"
                    "hyprmx"       -> "com.applovin.mediation.adapters.HyprMXMediationAdapter"
                    "mintegral"    -> "com.applovin.mediation.adapters.MintegralMediationAdapter"
                    "yso"          -> "com.applovin.mediation.adapters.YsoNetworkMediationAdapter"
                    "bidmachine"   -> "com.applovin.mediation.adapters.BidMachineMediationAdapter"
                    "amazon"       -> "com.applovin.mediation.adapters.AmazonAdMarketplaceMediationAdapter"
                    "unity"        -> "com.applovin.mediation.adapters.UnityAdsMediationAdapter"
                    "ogury"        -> "com.applovin.mediation.adapters.OguryPresageMediationAdapter"
                    "bytedance"    -> "com.applovin.mediation.adapters.ByteDanceMediationAdapter"
                    "smaato"       -> "com.applovin.mediation.adapters.SmaatoMediationAdapter"
                    "vungle"       -> "com.applovin.mediation.adapters.VungleMediationAdapter"
                    "moloco"       -> "com.applovin.mediation.adapters.MolocoMediationAdapter"
                    "inneractive"  -> "com.applovin.mediation.adapters.InneractiveMediationAdapter"
                    "facebook"     -> "com.applovin.mediation.adapters.FacebookMediationAdapter"
                    "inmobi"       -> "com.applovin.mediation.adapters.InMobiMediationAdapter"
                    else -> null
                }
            }.joinToString(",").trimOrNullIfBlank()
        }

        // The SDK key comes from remote config, not from the ads config used for the ad unit ids.
        val builder = AppLovinSdkInitializationConfiguration
            .builder(RemoteConfigHolder.config.ads_settings.maxsdk_key)
            .setMediationProvider("max")

        // Ad unit ids are set only when the selective init list is non-null.
        adUnitIds?.let {
            builder.setAdUnitIds(it)
        }

        val sdkInitConfig = builder.build()

        val sdkInstance = AppLovinSdk.getInstance(delegate.context).apply {
            // Both extra parameters are set before initializeSdk runs, and may be passed as null
            // when nothing is configured.
            settings.setExtraParameter("disable_b2b_ad_unit_ids", disableCacheString)
            settings.setExtraParameter(
                RemoteConfigHolder.config.runtime.max_disable_adapter_key,
                adaptersClasses
            )
            // The user identifier is set on the same instance before initialization, alongside the
            // extra parameters.
            settings.setUserIdentifier(delegate.identity().userId)
        }

        // Suspends until the SDK's init callback fires; everything below, including sdkState, runs
        // only after that.
        sdkInstance.initializeSdk(sdkInitConfig)

        // Debug tools are turned on only after initialization has completed.
        if (delegate.adsConfig().config.debugMediation) {
            sdkInstance.showMediationDebugger()
            sdkInstance.settings.setCreativeDebuggerEnabled(true)
            sdkInstance.settings.setVerboseLogging(true)
        }

        // Amazon setup needs both the APS flag and an application id; a null id skips it.
        if (delegate.adsConfig().config.isApsEnabled) {
            delegate.adsConfig().config.apsApplicationId?.let {
                val amazonAds = delegate.amazonAds()
                // Amazon registration runs only once.
                if (!amazonAds.initialized) {
                    // The network info is set on amazonAds before registration, and initialized is
                    // set last.
                    amazonAds.networkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
                    AdRegistration.getInstance(it, amazonAds.environment.context)
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                    AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                    amazonAds.initialized = true
                }
            }
        }

        // Collects the ad event stream and both fullscreen result streams in the dependencies' scope.
        val adEvents = delegate.adEventSource().events
        // Each chain wraps its source in a check flow tied to this manager and passes emitted
        // items to a logger. launchIn returns at once, so the three collections run concurrently
        // in the dependencies' scope.
        AdEventWaterfallCheckFlow(AdEventWaterfallFlow(adEvents), this)
            .onEach(AdEventWaterfallLogger(this))
            .launchIn(delegate.scope())
        val primaryResults = delegate.primaryFullscreenAds().results
        PrimaryWaterfallCheckFlow(PrimaryAdResultFlow(PrimaryAdResultSource(primaryResults)), this)
            .onEach(PrimaryWaterfallLogger(this))
            .launchIn(delegate.scope())
        val secondaryResults = delegate.secondaryFullscreenAds().results
        SecondaryWaterfallCheckFlow(SecondaryAdResultFlow(SecondaryAdResultSource(secondaryResults)), this)
            .onEach(SecondaryWaterfallLogger(this))
            .launchIn(delegate.scope())

        // Assigned last, so a waiting awaitSdkAndShowDebugger resumes only after setup, including
        // the flow launches, is done.
        sdkState.value = sdkInstance
    }

    override suspend fun awaitSdkAndShowDebugger() {
        // The debugger is shown on the instance yielded by awaitValue for the state flow.
        awaitValue(sdkState).showMediationDebugger()
    }

    // Initializes the SDK and stores the country code it reports.
    suspend fun AppLovinSdk.initializeSdk(
        sdkInitConfig: AppLovinSdkInitializationConfiguration
    ) {
        // The continuation is resumed only from the init callback, and no cancellation handler is
        // registered on it.
        val result = suspendCancellableCoroutine<AppLovinSdkConfiguration> { continuation ->
            initialize(sdkInitConfig) { continuation.resume(it) }
        }
        // Overwrites the stored country code each time this runs.
        delegate.countryCode.countryCode = result.countryCode.trimOrNullIfBlank()
    }
}
