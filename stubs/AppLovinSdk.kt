// Stand-in for the AppLovin MAX SDK (com.applovin.sdk), which no registry here serves: the members
// this SDK calls, keeping what it is told so that a caller can read it back.
package com.applovin.sdk

import android.content.Context
import java.util.Locale
import java.util.WeakHashMap

class AppLovinSdk private constructor(val context: Context) {
    val settings = AppLovinSdkSettings()
    var initConfiguration: AppLovinSdkInitializationConfiguration? = null
        private set
    var mediationDebuggerShown = 0
        private set

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    // Initialization answers at once with the device's country.
    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        initConfiguration = configuration
        listener.onSdkInitialized(AppLovinSdkConfiguration(Locale.getDefault().country))
    }

    /**
     * This only counts calls, whereas the AppLovin SDK opens its mediation debugger screen.
     */
    fun showMediationDebugger() {
        mediationDebuggerShown++
    }

    companion object {
        const val VERSION = "13.0.0-standin"
        private val instances = WeakHashMap<Context, AppLovinSdk>()

        @Synchronized
        fun getInstance(context: Context): AppLovinSdk =
            instances.getOrPut(context.applicationContext) { AppLovinSdk(context.applicationContext) }
    }
}

class AppLovinSdkSettings {
    val extraParameters = mutableMapOf<String, String?>()
    var userIdentifier: String? = null
        private set
    var creativeDebuggerEnabled = false
        private set
    var verboseLogging = false
        private set

    fun setExtraParameter(key: String, value: String?) {
        extraParameters[key] = value
    }

    fun setUserIdentifier(id: String?) {
        userIdentifier = id
    }

    fun setCreativeDebuggerEnabled(enabled: Boolean) {
        creativeDebuggerEnabled = enabled
    }

    fun setVerboseLogging(enabled: Boolean) {
        verboseLogging = enabled
    }
}

class AppLovinSdkConfiguration(val countryCode: String)

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val mediationProvider: String?,
    val adUnitIds: List<String>?,
) {
    class Builder(private val sdkKey: String) {
        private var mediationProvider: String? = null
        private var adUnitIds: List<String>? = null

        fun setMediationProvider(provider: String) = apply { mediationProvider = provider }
        fun setAdUnitIds(ids: List<String>) = apply { adUnitIds = ids }
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, adUnitIds)
    }

    companion object {
        fun builder(sdkKey: String) = Builder(sdkKey)
    }
}

object AppLovinSdkUtils {
    data class Size(val width: Int, val height: Int)

    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}
