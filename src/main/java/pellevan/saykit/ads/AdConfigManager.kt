/*
 * Holds the current ad settings and keeps them in step with two sources: a full remote config,
 * which rebuilds the settings, and later state events, which patch payloads, mediation loaders and
 * banner floors. applyRemoteConfig must run first, because the other methods read the lateinit
 * config. Loaders and floors are overwritten only when a non-empty list arrives, and an analytics
 * event with old and new values is logged only when one of them actually differs.
 */
package pellevan.saykit.ads

import pellevan.shared.util.isTablet
import pellevan.shared.util.trimOrNullIfBlank

internal class AdConfigManager(
    appContext: AppContext,
) : AdRepository, AdContextProvider by appContext {
    /**
     * Replaced as a whole by applyRemoteConfig; reading it before that first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: AdSettingsHolder

    /**
     * A null post id keeps the current payload; loaders and floors follow the same replace-and-log
     * rules as in a remote config.
     */
    fun applyUpdate(data: AdStateEvent) {
        data.interstitialPostId?.let { config.interstitial.payload = it }
        data.rewardedPostId?.let { config.rewarded.payload = it }
        reportLoaders(data.interstitialLoaders, data.rewardedLoaders)
        reportBannerFloors(data.mediationBannerFloor, data.mediationNativeFloor)
    }

    fun reportLoaders(
        interstitialLoaders: List<String>?,
        rewardedLoaders: List<String>?,
    ) {
        val oldInterstitialLoaders = config.interstitial.mediationLoaders
        val oldRewardedLoaders = config.rewarded.mediationLoaders
        // A null or empty list keeps the current loaders, so an empty list cannot clear them.
        if (interstitialLoaders != null && interstitialLoaders.isNotEmpty()) {
            config.interstitial.mediationLoaders = interstitialLoaders
        }
        if (rewardedLoaders != null && rewardedLoaders.isNotEmpty()) {
            config.rewarded.mediationLoaders = rewardedLoaders
        }
        // Equal lists count as unchanged: with old [a, b], a new [a, b] logs nothing and a new [c]
        // logs. The newState map holds the arguments as passed, so a side that was null or empty
        // is logged that way while config kept its old list.
        val isInterstitialLoadersChanged =
            interstitialLoaders != null && interstitialLoaders.isNotEmpty() && interstitialLoaders != oldInterstitialLoaders
        val isRewardedLoadersChanged =
            rewardedLoaders != null && rewardedLoaders.isNotEmpty() && rewardedLoaders != oldRewardedLoaders
        if (isInterstitialLoadersChanged || isRewardedLoadersChanged) {
            analytics.log(
                name = "sk_live_ad_unit",
                oldState = mapOf(
                    "interstitial_loaders" to oldInterstitialLoaders,
                    "rewarded_loaders" to oldRewardedLoaders,
                ),
                newState = mapOf(
                    "interstitial_loaders" to interstitialLoaders,
                    "rewarded_loaders" to rewardedLoaders,
                ),
            )
        }
    }

    fun reportBannerFloors(
        mediationBannerFloor: List<String>?,
        mediationNativeFloor: List<String>?,
    ) {
        val oldBannerFloor = config.banner.bannerFloor
        val oldNativeFloor = config.banner.nativeFloor
        // Only a non-empty list replaces a floor, and only a differing one triggers the
        // sk_banner_floor_state event.
        if (!mediationBannerFloor.isNullOrEmpty()) {
            config.banner.bannerFloor = mediationBannerFloor
        }
        if (!mediationNativeFloor.isNullOrEmpty()) {
            config.banner.nativeFloor = mediationNativeFloor
        }
        val isBannerFloorChanged =
            !mediationBannerFloor.isNullOrEmpty() && mediationBannerFloor != oldBannerFloor
        val isNativeFloorChanged =
            !mediationNativeFloor.isNullOrEmpty() && mediationNativeFloor != oldNativeFloor
        if (isBannerFloorChanged || isNativeFloorChanged) {
            analytics.log(
                name = "sk_banner_floor_state",
                oldState = mapOf(
                    "banner" to oldBannerFloor,
                    "native" to oldNativeFloor,
                ),
                newState = mapOf(
                    "banner" to mediationBannerFloor,
                    "native" to mediationNativeFloor,
                ),
            )
        }
    }

    /**
     * Builds a fresh holder from the remote values, then applies the remote payloads, loaders and
     * floors on top of it. reportLoaders and reportBannerFloors therefore compare against the
     * just-built holder, not the previous one.
     */
    fun applyRemoteConfig(loaded: SdkConfig, remote: RemoteBidConfig) {
        val isApsEnabled: Boolean = remote.amazon_aps_enabled.orFalse()
        val bannerSlotId =
            if (context.isTablet()) remote.amazon_aps_banner_leader_slot_id else remote.amazon_aps_banner_slot_id
        // Each id is trimmed and blank ids are dropped, and a list that ends up empty becomes
        // null: [" a ", " "] gives ["a"], and [" "] gives null.
        val interstitial = AdConfig2(
            mediationIds = remote.mediation_interstitial_ids?.mapNotNull { it.trimOrNullIfBlank() }?.takeIf { it.isNotEmpty() },
            postId = remote.mediation_interstitial_post_id?.trimOrNullIfBlank(),
            preId = remote.mediation_interstitial_pre_id?.trimOrNullIfBlank(),
            liteId = remote.interstitial_lite_id?.trimOrNullIfBlank(),
            apsId = when {
                // APS slot ids are kept only when APS is enabled; otherwise the slot is null even
                // if the remote sets one.
                isApsEnabled -> remote.amazon_aps_inter_slot_id?.trimOrNullIfBlank()
                else -> null
            },
            uiEnabled = remote.interstitial_ui_enabled.orFalse(),
        )
        val rewarded = AdConfig2(
            mediationIds = remote.mediation_rewarded_ids?.mapNotNull { it.trimOrNullIfBlank() }?.takeIf { it.isNotEmpty() },
            postId = remote.mediation_rewarded_post_id?.trimOrNullIfBlank(),
            preId = remote.mediation_rewarded_pre_id?.trimOrNullIfBlank(),
            liteId = null,
            apsId = when {
                isApsEnabled -> remote.amazon_aps_rewarded_slot_id?.trimOrNullIfBlank()
                else -> null
            },
        )
        val banner = AdBannerConfig2(
            bannerIds = remote.mediation_banner_ids?.mapNotNull { it.trimOrNullIfBlank() }?.takeIf { it.isNotEmpty() },
            nativeIds = remote.mediation_native_ids?.mapNotNull { it.trimOrNullIfBlank() }?.takeIf { it.isNotEmpty() },
            apsId = when {
                isApsEnabled && bannerSlotId != null -> bannerSlotId.trimOrNullIfBlank()
                else -> null
            },
        )
        config = AdSettingsHolder(
            interstitial = interstitial,
            rewarded = rewarded,
            banner = banner,
            inPlay = InPlayConfig(remote.inplay_id?.trimOrNullIfBlank()),
            debugMediation = loaded.debug_mediation.orFalse(),
            disableAdUnitCache = loaded.disable_ad_unit_cache,
            disabledNetworks = remote.disabled_networks?.trimOrNullIfBlank(),
            isApsEnabled = isApsEnabled,
            apsApplicationId = remote.amazon_aps_app_id?.trimOrNullIfBlank(),
        )

        // These writes go into config, so they must come after the new holder is assigned.
        remote.srv_interstitial_payload?.let { config.interstitial.payload = it }
        remote.srv_rewarded_payload?.let { config.rewarded.payload = it }
        reportLoaders(remote.interstitial_loaders, remote.rewarded_loaders)
        reportBannerFloors(remote.mediation_banner_floor, remote.mediation_native_floor)
    }

}
