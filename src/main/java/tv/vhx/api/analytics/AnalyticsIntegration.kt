package tv.vhx.api.analytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingProduct
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.util.Device
import tv.vhx.util.SiteConfiguration

/**
 * One analytics service, reached through its client [T].
 */
abstract class AnalyticsIntegration<T>(protected val client: T) {
    enum class InAppType { SUBSCRIPTION, PURCHASE, RENTAL }

    var lastTappedInApp: BillingProduct? = null
    var inAppType: InAppType = InAppType.SUBSCRIPTION

    abstract fun trackEvent(event: AnalyticsEvent)

    open fun init() = Unit
    open fun updateSettings(siteConfiguration: SiteConfiguration) = Unit
    open fun identify(userId: String, ssoId: String?, email: String?, userName: String?) = Unit
    open fun reset() = Unit
    open fun registerPushToken(token: String) = Unit
}

internal fun initIntegration(integration: AnalyticsIntegration<*>) = integration.init()

internal fun updateIntegrationSettings(integration: AnalyticsIntegration<*>, siteConfiguration: SiteConfiguration) =
    integration.updateSettings(siteConfiguration)

internal fun identifyIntegration(integration: AnalyticsIntegration<*>, userId: String, ssoId: String?, email: String?, userName: String?) =
    integration.identify(userId, ssoId, email, userName)

internal fun resetIntegration(integration: AnalyticsIntegration<*>) = integration.reset()

/**
 * Blocking: called on the io scheduler only.
 */
internal fun loadVideo(event: AnalyticsEvent): Video? =
    event.videoId?.let { BrandInteractor.siteApiClient.video(it).get().blockingFirst() }

internal val VimeoOTTApiClient.Endpoint<Collection>.analyticsTitle: String?
    get() = get().blockingFirst().title

internal fun createAnonymousUserId(): String = "anonymous-${VHXApplication.preferences.randomDeviceId}"

internal fun createPlatformType(): String = when {
    Device.isFireTv() -> "fire_tv"
    Device.type == Device.Type.TV -> "android_tv"
    else -> "android"
}

internal fun createDeviceType(): String = Device.type.name.lowercase()

/**
 * Null where Firebase is not configured.
 */
internal fun createCrashlytics(): FirebaseCrashlytics? = runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()
