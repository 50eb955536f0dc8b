/*
 * Holds the ad settings read from remote JSON. SdkConfig and RemoteBidConfig mirror the incoming
 * keys, and AdConfig2 and AdBannerConfig2 hold the per-format values. RemoteConfigHolder keeps one
 * process-wide RemoteConfig that readers consult on each access. The small Boolean helpers turn
 * nullable flags into plain booleans, with null counting as false.
 */
package pellevan.saykit.ads

import com.google.gson.Gson

// Gson-shaped remote settings; every field has a default, so Gson keeps the defaults of absent keys.
internal data class SdkConfig(
    val debug_mediation: Boolean? = null,
    val disable_ad_unit_cache: List<String>? = null,
)

/**
 * Property names match the JSON keys exactly, so renaming a property changes what Gson reads.
 */
internal data class RemoteBidConfig(
    val amazon_aps_enabled: Boolean? = null,
    val amazon_aps_app_id: String? = null,
    val amazon_aps_banner_slot_id: String? = null,
    val amazon_aps_banner_leader_slot_id: String? = null,
    val amazon_aps_inter_slot_id: String? = null,
    val amazon_aps_rewarded_slot_id: String? = null,
    val mediation_interstitial_ids: List<String>? = null,
    val mediation_interstitial_post_id: String? = null,
    val mediation_interstitial_pre_id: String? = null,
    val interstitial_lite_id: String? = null,
    val interstitial_ui_enabled: Boolean? = null,
    val mediation_rewarded_ids: List<String>? = null,
    val mediation_rewarded_post_id: String? = null,
    val mediation_rewarded_pre_id: String? = null,
    val mediation_banner_ids: List<String>? = null,
    val mediation_native_ids: List<String>? = null,
    val inplay_id: String? = null,
    val disabled_networks: String? = null,
    val srv_interstitial_payload: String? = null,
    val srv_rewarded_payload: String? = null,
    val interstitial_loaders: List<String>? = null,
    val rewarded_loaders: List<String>? = null,
    val mediation_banner_floor: List<String>? = null,
    val mediation_native_floor: List<String>? = null,
    val post_bidding_times: Int? = null,
    val post_bidding_frequency: Int? = null,
    val post_bidding_coef: Float? = null,
    val interstitial_lite_type: String? = null,
    val interstitial_lite_times: Int? = null,
    val interstitial_lite_networks: List<String>? = null,
    val interstitial_confidence_networks: List<String>? = null,
)

internal class AdConfig2(
    val mediationIds: List<String>?,
    val postId: String?,
    val preId: String?,
    val liteId: String?,
    val apsId: String?,
    val uiEnabled: Boolean = false,
) {
    // Both are mutable and set after construction; the loaders getter rereads mediationLoaders on
    // every access.
    var payload: String? = null
    var mediationLoaders: List<String>? = null

    // Built fresh on each read: mediationLoaders wins when non-null, else mediationIds, and each
    // entry is wrapped in a LoaderConfig. The result is null only when both are null. For example,
    // ids [' int_main ', 'int_backup'] with no loaders give two configs whose id() values are
    // 'int_main' and 'int_backup'.
    val loaders: List<LoaderConfig>?
        get() = (mediationLoaders ?: mediationIds)?.map(::LoaderConfig)

    override fun toString() = "AdConfig(ids=$mediationIds, loaders=$mediationLoaders, post=$postId, pre=$preId, lite=$liteId, aps=$apsId)"
}

internal class AdBannerConfig2(val bannerIds: List<String>?, val nativeIds: List<String>?, val apsId: String?) {
    var bannerFloor: List<String>? = null
    var nativeFloor: List<String>? = null
}

internal data class InPlayConfig(val adUnitId: String?)

internal class AdSettingsHolder(
    val interstitial: AdConfig2,
    val rewarded: AdConfig2,
    val banner: AdBannerConfig2,
    val inPlay: InPlayConfig,
    val debugMediation: Boolean,
    val disableAdUnitCache: List<String>?,
    val disabledNetworks: String?,
    val isApsEnabled: Boolean,
    val apsApplicationId: String?,
)

/**
 * Runtime and AdsSettings also default every field. So a JSON object that sets only some keys,
 * such as runtime with just waterfall_check and use_legacy_gp, keeps the defaults for the rest.
 */
internal data class RemoteConfig(val runtime: Runtime = Runtime(), val ads_settings: AdsSettings = AdsSettings()) {
    data class Runtime(
        val disable_cv_manager: Boolean? = null,
        val waterfall_check: Int? = null,
        val disable_selective_init: Boolean? = null,
        val max_disable_adapter_key: String = "disable_adapters",
        val saypay_fail_popup: Boolean? = null,
        val use_legacy_gp: Boolean? = null,
        val disable_ad_unit_error_check: Boolean? = null,
        val disable_no_fill_events: Boolean? = null,
    )

    data class AdsSettings(
        val maxsdk_key: String = "",
        val fullscreen_fetch_type: Int? = null,
        val pre_bidding_await: Boolean? = null,
        val pre_bidding_iir_disabled: Boolean? = null,
    )
}

internal object RemoteConfigHolder {
    @Volatile
    var config = RemoteConfig()

    /**
     * Read through the current config each time, so it follows a replaced config; null counts as
     * false.
     */
    val useLegacyGp: Boolean
        get() = config.runtime.use_legacy_gp.isTrue()
}

internal object AppGlobals {
    val gson = Gson()
}

internal fun interface GsonProvider {
    fun gson(): Gson
}

/**
 * The default provider hands back the one shared AppGlobals.gson instance on every call.
 */
internal class GsonJsonSerializer(val gsonProvider: GsonProvider = GsonProvider { AppGlobals.gson })

internal fun Boolean?.isTrue() = this == true

/**
 * Gives the same result as isTrue for every input: null and false both give false.
 */
internal fun Boolean?.orFalse() = this ?: false

internal object BoolUtils {
    fun isTrue(value: Boolean?) = value == true

    // Any non-zero flag counts as set.
    fun parse(value: Int?) = value != null && value != 0
}

internal class SerializedState(val values: Map<String, String>? = null)
