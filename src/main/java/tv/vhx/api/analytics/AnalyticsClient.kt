/*
 * Collects analytics events from app screens, purchase taps, searches and the video player, and
 * hands them to a list of tracking integrations while also setting up Sentry and Crashlytics for
 * error reporting. initLibraries must run first: it fills the integration list, starts the device
 * id lookup and identifies the user. Events are built on the io scheduler, wait through a
 * one-permit semaphore until deviceId is known, get missing video and collection titles filled in,
 * and are then passed to every integration in a second scheduled task. The singleton's mutable
 * fields hold shared state across calls: last screen, last video detail ids, session id and the
 * account-created flag.
 */
package tv.vhx.api.analytics

import android.annotation.SuppressLint
import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.valrebex.player.core.VimeoAnalyticsListener

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User

import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlin.text.Regex

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.debugLog
import tv.vhx.extension.isEmail
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SiteConfiguration

/**
 * Process-wide singleton, so every caller shares one integration list, one session id and one
 * semaphore.
 */
object AnalyticsClient {

    /**
     * Set once by initDeviceId, from the advertising id, the Firebase installation id or a stored
     * random id; reading it before then throws, so event builders wait on the semaphore first.
     */
    @SuppressLint("HardwareIds")
    @set:VisibleForTesting
    lateinit var deviceId: String

    /**
     * Ids remembered from the last VIDEO_DETAIL screen; the player listener copies them onto video
     * events whose videoId matches.
     */
    var lastVideoDetailsIdSet = VideoDetailIdSet(null, null, null)

    val platformId: Int = Branded.platformId

    /**
     * One permit: held by initDeviceId from startup until deviceId is assigned, so event tasks
     * that acquire it block until then.
     */
    private val semaphore = Semaphore(1)

    /**
     * Computed on first use and reused, so Sentry gets the same anonymous id in initSentry and
     * after each reset.
     */
    private val anonymousUserId: String by lazy {
        createAnonymousUserId()
    }

    /**
     * Session ids rotate every 30 minutes counted from the last rotation, because lastEventTime is
     * only updated inside this getter. Example: first read at minute 20 keeps the id; a read at
     * minute 31 makes a new id and restarts the clock at 31.
     */
    var sessionId: String = UUID.randomUUID().toString()
        get() {
            val timeoutMillis = TimeUnit.MINUTES.toMillis(30)
            if (System.currentTimeMillis() - lastEventTime > timeoutMillis) {
                lastEventTime = System.currentTimeMillis()
                field = UUID.randomUUID().toString()
            }
            return field
        }

    /**
     * Filled only by initLibraries; each dispatch loops over it on an io thread.
     */
    private val analyticsIntegrations: MutableList<AnalyticsIntegration<*>> by lazy {
        mutableListOf<AnalyticsIntegration<*>>()
    }

    private var lastEventTime = System.currentTimeMillis()

    /**
     * Starts at Screen.NONE with no ids so that the first real screen always differs and gets
     * sent.
     */
    var lastScreenEvent = ScreenEvent(Screen.NONE, null, null, null)

    /**
     * Second choice in finalProductId, used when a call passes no productId.
     */
    var defaultProductId: Long? = null

    /**
     * Set elsewhere after sign-up; identify sends the account events once and clears it.
     */
    var hasCreatedAccount: Boolean = false

    /**
     * Enriches events reported by the video player with site, user, device and version data before
     * they go to the integrations.
     */
    var vimeoAnalyticsListener: VimeoAnalyticsListener = object : VimeoAnalyticsListener {

        override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) {
            // Maps that do not parse into an event are dropped silently.
            val event = AnalyticsEvent.fromMap(analyticsMap) ?: return

            event.siteId = Branded.siteId.toLong()
            val userEmail = VHXApplication.preferences.userEmail
            // The stored email is only attached when it passes isEmail; otherwise the field is
            // cleared.
            event.userEmail = if (userEmail.isEmail()) userEmail else null
            event.deviceId = deviceId
            event.platformVersion = "v${VHXApplication.versionName}"

            // Only a video event for the same video as the last detail screen inherits that
            // screen's collection and product; a null stored product falls back to
            // Branded.productId.
            if (event is AnalyticsVideoEvent && event.videoId == lastVideoDetailsIdSet.videoId) {
                event.collectionId = lastVideoDetailsIdSet.collectionId
                event.productId = lastVideoDetailsIdSet.productId ?: Branded.productId
            }

            // Title filling may load data, so it and the dispatch run on the io scheduler instead
            // of the player's calling thread.
            scheduler.scheduleDirect {
                // Fill in missing video and collection titles
                updateVideoAndCollectionTitles(event)
                forEachIntegrationAsync {
                    it.trackEvent(event)
                }
            }
        }
    }

    /**
     * A getter, so each access returns Schedulers.io(), the shared io pool.
     */
    private val scheduler: Scheduler
        get() = Schedulers.io()

    private val platformType: String by lazy {
        createPlatformType()
    }

    private val deviceType: String by lazy {
        createDeviceType()
    }

    /**
     * Nullable; every use goes through ?. so calls are skipped when no instance is created.
     */
    private val crashlytics: FirebaseCrashlytics? by lazy {
        createCrashlytics()
    }

    // region Global Config

    fun initLibraries() {
        val context = VHXApplication.context

        // Integrations are added in this order, which is the order each event is delivered in.
        analyticsIntegrations.add(OTTAnalyticsIntegration())

        // A Firebase setup failure is printed and that integration is left out; startup goes on.
        try {
            analyticsIntegrations.add(FirebaseAnalyticsIntegration(context))
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        // Must run before any event task so it takes the semaphore permit first.
        initDeviceId()
        initSentry()

        crashlytics?.setCrashlyticsCollectionEnabled(true)

        // Facebook tracking needs an app id and a non-TV device; otherwise tracking is turned off
        // explicitly.
        if (Branded.facebookAppId != null && Device.type != Device.Type.TV) {
            analyticsIntegrations.add(FacebookAnalyticsIntegration(context, Branded.facebookAppId!!))
        } else {
            FacebookAnalyticsIntegration.disableTracking()
        }

        // Segment is added only when a write key is configured; the instance is kept so Branch can
        // share its anonymous id.
        val segmentAnalyticsIntegration = Branded.segmentWriteKey?.let {
            SegmentAnalyticsIntegration(
                context,
                it,
                Branded.segmentHeartbeatFrequency,
                Branded.segmentSendUserId
            )
        }?.also {
            analyticsIntegrations.add(it)
        }

        // When Segment is absent the anonymous id passed to Branch is null.
        if (Branded.branchKey != null && Device.type != Device.Type.TV) {
            analyticsIntegrations.add(BranchAnalyticsIntegration(context, segmentAnalyticsIntegration?.anonymousId))
        } else {
            BranchAnalyticsIntegration.disableTracking(context)
        }

        // Integration setup runs on an io thread after the whole list is built, so no integration
        // is missed.
        forEachIntegrationAsync {
            initIntegration(it)
        }

        // Identifies the stored customer right away, so a signed-in user is attached from startup.
        identify()
    }

    // The semaphore stays acquired until a device id has been set
    private fun initDeviceId(): Disposable {
        // Takes the one semaphore permit before any event can, and holds it until deviceId is
        // assigned on an io thread. On the Firebase path the permit is released from a success or
        // failure callback, not when this block returns, so sendEvent blocks until the
        // installation id arrives or the lookup fails.
        semaphore.acquireUninterruptibly()
        // Lookup runs on an io thread; getAdvertisingIdInfo blocks, so it cannot run on the
        // caller's thread.
        return scheduler.scheduleDirect {
            try {
                // Amazon installs use the advertising id, falling back to the stored random id
                // when the id is null.
                if (VHXApplication.wasInstalledFromAmazon) {
                    deviceId = AdvertisingIdClient.getAdvertisingIdInfo(VHXApplication.context).id
                        ?: VHXApplication.preferences.randomDeviceId
                    semaphore.release()
                } else {
                    // The Firebase task completes later; one of its two listeners sets deviceId
                    // and returns the permit.
                    FirebaseInstallations.getInstance().id
                        .addOnSuccessListener {
                            deviceId = it
                            semaphore.release()
                        }
                        .addOnFailureListener {
                            deviceId = VHXApplication.preferences.randomDeviceId
                            semaphore.release()
                        }
                }
            } catch (exception: Exception) {
                // Any exception thrown by the lookup setup still leaves a usable id and frees the
                // permit, so waiting events do not block forever.
                exception.printStackTrace()
                deviceId = VHXApplication.preferences.randomDeviceId
                semaphore.release()
            }
        }
    }

    /**
     * Picks a DSN by device kind, Fire TV checked before generic TV, and an environment name:
     * "debug" for QA server or test sites, "production" for the production base URL, otherwise
     * "qa" followed by the digit kept by the regex replacement on baseUrl. The user is the stored
     * user id or the anonymous id, set only when analytics tools are enabled; the site and version
     * tags are always set.
     */
    @VisibleForTesting
    fun initSentry(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context) {
            it.dsn = when {
                Device.isFireTv() -> VHXApplication.getString(R.string.ott_fire_tv_dsn)
                Device.type == Device.Type.TV -> VHXApplication.getString(R.string.ott_android_tv_dsn)
                else -> VHXApplication.getString(R.string.ott_android_dsn)
            }
            it.environment = if (VHXApplication.isUsingQaServer || Branded.isTestSite) {
                "debug"
            } else {
                // If the base URL is the production one, set the environment to "production"
                if (baseUrl == "https://api.streaming.example") {
                    "production"
                } else {
                    "qa".plus(baseUrl.replaceFirst(Regex(".*([0-9]+).*"), "$1"))
                }
            }
            it.release = Branded.ottVersion
            // ANR reporting is off while session tracking is on.
            it.isAnrEnabled = false
            it.setEnableAutoSessionTracking(true)
        }
        if (Branded.enableAnalyticsTools) {
            Sentry.setUser(
                User().apply {
                    id = VHXApplication.preferences.userId ?: anonymousUserId
                }
            )
        }
        Sentry.setTag("svod_id", Branded.productId.toString())
        Sentry.setTag("site_id", Branded.siteId.toString())
        Sentry.setTag("site_title", Branded.appName)
        Sentry.setTag("app_version", Branded.ottVersion)
    }

    /**
     * Pushes new site configuration to every integration on an io thread; the returned Disposable
     * can cancel the task if it has not yet run.
     */
    fun updateIntegrationsSettings(siteConfiguration: SiteConfiguration): Disposable {
        return forEachIntegrationAsync {
            updateIntegrationSettings(it, siteConfiguration)
        }
    }

    // endregion

    // region Integrations

    private fun forEachIntegrationAsync(block: (AnalyticsIntegration<*>) -> Unit): Disposable {
        // One scheduled task walks the whole list, so integrations receive the block in list order
        // on the same thread.
        return scheduler.scheduleDirect {
            analyticsIntegrations.forEach(block)
        }
    }

    // endregion

    // region Identification

    fun identify() {
        // With analytics tools disabled the customer is treated as absent, so no one is
        // identified.
        val customer = VHXApplication.preferences.customer
            ?.takeIf { Branded.enableAnalyticsTools }

        if (customer != null) {
            // A missing id or one of length 0 or 1 returns from identify at once, which also skips
            // the account-created events below.
            val userId = customer.id?.takeIf { it.length > 1 } ?: return
            crashlytics?.setUserId(userId)
            Sentry.setUser(
                User().apply {
                    id = userId
                }
            )

            // Falls back to the stored preference email when the customer has none.
            val email = customer.email ?: VHXApplication.preferences.userEmail
            val userName = customer.userName
            // The SSO id is passed only while SSO is enabled in preferences, otherwise null.
            val ssoId = customer.ssoId.takeIf { VHXApplication.preferences.ssoEnabled }

            forEachIntegrationAsync {
                identifyIntegration(it, userId, ssoId, email, userName)
            }
        }

        // The flag is cleared before sending so a later identify call does not send
        // ACCOUNT_CREATED again; free sites also get REGISTRATION_COMPLETED.
        if (hasCreatedAccount) {
            hasCreatedAccount = false
            sendEvent(PlatformEventType.ACCOUNT_CREATED)
            if (Branded.isFree()) {
                sendEvent(PlatformEventType.REGISTRATION_COMPLETED)
            }
        }
    }

    fun reset() {
        // Does nothing when analytics tools are disabled, matching identify, which identifies no
        // one in that case.
        if (!Branded.enableAnalyticsTools) return

        // The signed-in user is cleared, and Sentry goes on with the anonymous user.
        Sentry.setUser(null)
        Sentry.setUser(
            User().apply {
                id = anonymousUserId
            }
        )
        // Crashlytics gets an empty user id in place of the signed-in one.
        crashlytics?.setUserId("")
        forEachIntegrationAsync {
            resetIntegration(it)
        }
    }

    // endregion

    // region Screen

    fun finalProductId(productId: Long?): Long {
        // Precedence is the given id, then defaultProductId, then the brand's product. Example:
        // null with defaultProductId 7 gives 7; null with both unset gives Branded.productId.
        return productId ?: defaultProductId ?: Branded.productId
    }

    fun sendScreenEvent(
        screen: Screen,
        videoId: Long? = null,
        contextParent: ContextParent? = null
    ) {
        // A Collection parent supplies the collection id and a Product parent the product id; any
        // other parent, or null, leaves both null.
        sendScreenEvent(
            screen,
            (contextParent as? ContextParent.Collection)?.id,
            videoId,
            (contextParent as? ContextParent.Product)?.id
        )
    }

    fun sendScreenEvent(
        screen: Screen,
        collectionId: Long? = null,
        videoId: Long? = null,
        productId: Long? = null
    ) {
        // The product is resolved here for comparison, so a null productId and an explicit default
        // id count as the same screen.
        val newScreenEvent = ScreenEvent(screen, collectionId, videoId, finalProductId(productId))

        // if the previous screen event will be the same as this to-be-saved-to-lastScreenEvent, don't do anything
        // right now, we expect setting the previous screenEvent to match the intended save event to prevent any duplicates

        if (lastScreenEvent == newScreenEvent) {
            // A repeat of the same screen, ids included, sends nothing and adds no breadcrumb.
            return
        }

        // Saved before sending, so a second identical call while this one is queued is still
        // dropped.
        lastScreenEvent = newScreenEvent

        sendEvent(
            PlatformEventType.SCREEN,
            screen = screen,
            collectionId = collectionId,
            videoId = videoId,
            productId = productId
        )
        // The account creation screen also sends a communications confirmation view event.
        if (screen == Screen.ACCOUNT_CREATION)
            sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)

        // breadcrumbs for sentry
        when (screen) {
            Screen.COLLECTION_DETAIL -> {
                Sentry.addBreadcrumb("onCollection $collectionId")
            }
            Screen.VIDEO_DETAIL -> {
                // The raw productId is stored, so a null here makes the player listener use
                // Branded.productId rather than defaultProductId.
                lastVideoDetailsIdSet = VideoDetailIdSet(videoId, collectionId, productId)
                Sentry.addBreadcrumb("onVideo $videoId")
            }
            else -> {
                Sentry.addBreadcrumb("onView ${screen.value}")
            }
        }
    }

    @JvmOverloads
    fun sendEvent(
        platformEventType: PlatformEventType,
        screen: Screen? = null,
        collectionId: Long? = null,
        collectionTitle: String? = null,
        videoId: Long? = null,
        videoTitle: String? = null,
        extraId: Long? = null,
        productId: Long? = null
    ): Disposable {
        // The returned Disposable covers only building the event; delivery is a separate scheduled
        // task.
        return scheduler.scheduleDirect {
            // make sure device ID is set before tracking an event! it should only happen once, at the very (VERY) beginning
            if (!this::deviceId.isInitialized) {
                // Blocks this io thread, not the caller's, until initDeviceId gives back the
                // permit.
                semaphore.acquire()
                // technically, we don't care whether an event is getting sent before or after this point
                // all we're checking for is whether we can retrieve the `deviceId` we'll be including as a part of this event
                // therefore, we're going to acquire and immediately release the semaphore, which allows it to be acquirable next time
                semaphore.release()
            }

            // A screen fixed by the event type, which may depend on login state, wins over the
            // passed screen; with neither, NONE is used and sent as a null screen.
            val finalScreen = platformEventType.fixedScreen(VHXApplication.preferences.isLoggedIn)
                ?: screen
                ?: Screen.NONE

            // created_at is in whole seconds: 5,250 ms gives 5. extra_id prefers videoId over
            // extraId, and the titles are kept only when their matching id is present.
            val event = AnalyticsPlatformEvent(
                created_at = (System.currentTimeMillis() / 1000),
                action = platformEventType.value,
                hit_type = "platform",
                platform_id = platformId,
                user_id = VHXApplication.preferences.userId,
                user_email = VHXApplication.preferences.userEmail.takeIf { it.isEmail() },
                device_id = deviceId,
                session_id = sessionId,
                device_type = deviceType,
                platform_type = platformType,
                platform_version = "v${VHXApplication.versionName}",
                screen = (finalScreen.takeIf { it != Screen.NONE })?.value,
                product_id = finalProductId(productId),
                site_id = Branded.siteId.toLong(),
                extra_id = videoId ?: extraId,
                extra_title = videoTitle.takeIf { videoId != null },
                collection_id = collectionId,
                collection_title = collectionTitle.takeIf { collectionId != null }
            )

            // Fill in missing video and collection titles
            updateVideoAndCollectionTitles(event)

            // Delivery gets its own io task, so a slow integration does not hold up building the
            // next event.
            forEachIntegrationAsync {
                it.trackEvent(event)
            }
        }
    }

    /**
     * Only events with a videoId are touched; existing titles are never overwritten. Both callers
     * run this on an io thread because it may block on loading.
     */
    private fun updateVideoAndCollectionTitles(event: AnalyticsEvent) {
        if (event.videoId != null) {

            // Lazy so the video is loaded at most once per event and not at all when nothing is
            // missing.
            val lazyVideo = lazy {
                loadVideo(event)
            }

            if (event.videoTitle == null) {
                event.videoTitle = lazyVideo.value?.title
            }

            // With no collection the video's canonical collection is adopted along with its
            // analytics parent name; a video without one leaves both unset.
            if (event.collectionId == null) {
                lazyVideo.value?.canonicalCollectionId?.let {
                    event.collectionId = it
                    event.collectionTitle = lazyVideo.value?.metadata?.analyticsParentName
                }
            } else if (event.collectionTitle == null) {
                // When the event's collection is the video's canonical one the video metadata
                // supplies the title; otherwise the collection is fetched, and any failure leaves
                // the title null.
                event.collectionTitle = if (event.collectionId == lazyVideo.value?.canonicalCollectionId) {
                    lazyVideo.value?.metadata?.analyticsParentName
                } else {
                    runCatching {
                        event.collectionId?.let {
                            BrandInteractor.siteApiClient.collection(it)
                        }?.analyticsTitle
                    }.getOrNull()
                }
            }
        }
    }

    // endregion

    // region Exception Logging

    fun logException(throwable: Throwable?) {
        // A null throwable is replaced by an UnknownError so something is still logged.
        val exceptionToLog = throwable ?: UnknownError("No Throwable was provided")
        // The local debug log gets every exception; only the Sentry report is sampled.
        debugLog("[Caught Exception]", exceptionToLog.toString())
        // Make sure we don't get spammed by exceptions, cap the log rate to 5%.
        if (Math.random() < 0.05) {
            Sentry.captureException(exceptionToLog)
        }
    }

    fun logUndeliveredException(throwable: Throwable) {
        // Sent to Sentry as a warning-level message rather than as an exception.
        debugLog("[Undelivered]", throwable.toString())
        // Make sure we don't get spammed by exceptions, cap the log rate to 5%.
        if (Math.random() < 0.05) {
            Sentry.captureMessage("[Undelivered] $throwable", SentryLevel.WARNING)
        }
    }

    // endregion

    // region Api Logging

    fun logApiFailure(encodedPath: String, statusCode: Int) {
        // The path, the numeric code and its name all go in one line, the same text used for the
        // Sentry message.
        debugLog("[API Failure]", "$encodedPath $statusCode ${getHttpStatusName(statusCode)}")
        // Make sure we don't get spammed by exceptions, cap the log rate to 5%.
        if (Math.random() < 0.05) {
            Sentry.captureMessage("[API Failure] $encodedPath $statusCode ${getHttpStatusName(statusCode)}", SentryLevel.DEBUG)
        }
    }

    // endregion

    fun registerPushToken(token: String) {
        // Runs on the caller's thread, unlike the other dispatches here, and reaches only
        // integrations already added by initLibraries.
        for (integration in analyticsIntegrations) {
            integration.registerPushToken(token)
        }
    }

    fun lastTappedSubscription(subscription: BillingProduct?, screen: Screen) {
        // Integrations are updated even with a null subscription, which clears their last tapped
        // product.
        scheduler.scheduleDirect {
            for (integration in analyticsIntegrations) {
                // Every tap through this path marks the in-app type as SUBSCRIPTION.
                integration.lastTappedInApp = subscription
                integration.inAppType = AnalyticsIntegration.InAppType.SUBSCRIPTION
            }

            // only send the event if we have a non-null subscription
            if (subscription != null) {
                sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, screen)
            }
        }
    }

    fun lastTappedInApp(tvodId: Long, inAppProduct: BillingProduct?, isPurchase: Boolean) {
        // tvodId is only used as the event's product id; the integrations just get the product and
        // its type.
        scheduler.scheduleDirect {
            for (integration in analyticsIntegrations) {
                integration.lastTappedInApp = inAppProduct
                // Anything that is not a purchase is recorded as a rental.
                integration.inAppType = when {
                    isPurchase -> AnalyticsIntegration.InAppType.PURCHASE
                    else -> AnalyticsIntegration.InAppType.RENTAL
                }
            }

            if (inAppProduct != null) {
                sendEvent(
                    PlatformEventType.PURCHASE_SELECTED,
                    productId = tvodId
                )
            }
        }
    }

    fun searchPerformed(searchQuery: String) {
        // Search events only go to Segment
        scheduler.scheduleDirect {
            // Waits, as sendEvent does, until initDeviceId has set deviceId.
            if (!this::deviceId.isInitialized) {
                semaphore.acquire()
                semaphore.release()
            }
            // Built directly rather than through sendEvent, so no fixed screen or finalProductId
            // applies: the screen is always SEARCH and the product is always Branded.productId.
            val event = AnalyticsPlatformEvent(
                created_at = (System.currentTimeMillis() / 1000),
                action = PlatformEventType.SEARCH.value,
                hit_type = "platform",
                platform_id = platformId,
                user_id = VHXApplication.preferences.userId,
                user_email = VHXApplication.preferences.userEmail.takeIf { it.isEmail() },
                device_id = deviceId,
                session_id = sessionId,
                device_type = deviceType,
                platform_type = platformType,
                platform_version = "v${VHXApplication.versionName}",
                screen = Screen.SEARCH.value,
                product_id = Branded.productId,
                site_id = Branded.siteId.toLong(),
                search_query = searchQuery
            )

            // Delivered in this same io task, and only to Segment integrations; when Segment is
            // absent the event goes nowhere.
            analyticsIntegrations.filterIsInstance<SegmentAnalyticsIntegration>()
                .forEach {
                    it.trackEvent(event)
                }
        }
    }

    private fun getHttpStatusName(responseCode: Int): String {
        // Codes with a HttpURLConnection constant use it and the rest are matched as literals.
        // Example: 404 gives "HTTP_NOT_FOUND", while an unlisted code such as 499 comes back as
        // "499".
        return when (responseCode) {
            HttpURLConnection.HTTP_OK -> "HTTP_OK"
            HttpURLConnection.HTTP_CREATED -> "HTTP_CREATED"
            HttpURLConnection.HTTP_ACCEPTED -> "HTTP_ACCEPTED"
            HttpURLConnection.HTTP_NOT_AUTHORITATIVE -> "HTTP_NOT_AUTHORITATIVE"
            HttpURLConnection.HTTP_NO_CONTENT -> "HTTP_NO_CONTENT"
            HttpURLConnection.HTTP_RESET -> "HTTP_RESET"
            HttpURLConnection.HTTP_PARTIAL -> "HTTP_PARTIAL"
            HttpURLConnection.HTTP_MULT_CHOICE -> "HTTP_MULTIPLE_CHOICE"
            HttpURLConnection.HTTP_MOVED_PERM -> "HTTP_MOVED_PERM"
            HttpURLConnection.HTTP_MOVED_TEMP -> "HTTP_MOVED_TEMP"
            HttpURLConnection.HTTP_SEE_OTHER -> "HTTP_SEE_OTHER"
            HttpURLConnection.HTTP_NOT_MODIFIED -> "HTTP_NOT_MODIFIED"
            HttpURLConnection.HTTP_USE_PROXY -> "HTTP_USE_PROXY"
            HttpURLConnection.HTTP_BAD_REQUEST -> "HTTP_BAD_REQUEST"
            HttpURLConnection.HTTP_UNAUTHORIZED -> "HTTP_UNAUTHORIZED"
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> "HTTP_PAYMENT_REQUIRED"
            HttpURLConnection.HTTP_FORBIDDEN -> "HTTP_FORBIDDEN"
            HttpURLConnection.HTTP_NOT_FOUND -> "HTTP_NOT_FOUND"
            HttpURLConnection.HTTP_BAD_METHOD -> "HTTP_BAD_METHOD"
            HttpURLConnection.HTTP_NOT_ACCEPTABLE -> "HTTP_NOT_ACCEPTABLE"
            HttpURLConnection.HTTP_PROXY_AUTH -> "HTTP_PROXY_AUTH"
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> "HTTP_CLIENT_TIMEOUT"
            HttpURLConnection.HTTP_CONFLICT -> "HTTP_CONFLICT"
            HttpURLConnection.HTTP_GONE -> "HTTP_GONE"
            HttpURLConnection.HTTP_LENGTH_REQUIRED -> "HTTP_LENGTH_REQUIRED"
            HttpURLConnection.HTTP_PRECON_FAILED -> "HTTP_PRECONDITION_FAILED"
            HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "HTTP_ENTITY_TOO_LARGE"
            HttpURLConnection.HTTP_REQ_TOO_LONG -> "HTTP_REQ_TOO_LONG"
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE -> "HTTP_UNSUPPORTED_TYPE"
            // Codes from 416 upward have no HttpURLConnection constant, so their numbers are
            // written out.
            416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE"
            417 -> "HTTP_EXPECTATION_FAILED"
            418 -> "HTTP_I_AM_A_TEAPOT"
            421 -> "HTTP_MISDIRECTED_REQUEST"
            422 -> "HTTP_UNPROCESSABLE_ENTITY"
            423 -> "HTTP_LOCKED"
            424 -> "HTTP_FAILED_DEPENDENCY"
            425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL"
            426 -> "HTTP_UPGRADE_REQUIRED"
            428 -> "HTTP_PRECONDITION_REQUIRED"
            429 -> "HTTP_TOO_MANY_REQUESTS"
            431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE"
            451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS"
            HttpURLConnection.HTTP_INTERNAL_ERROR -> "HTTP_INTERNAL_ERROR"
            HttpURLConnection.HTTP_NOT_IMPLEMENTED -> "HTTP_NOT_IMPLEMENTED"
            HttpURLConnection.HTTP_BAD_GATEWAY -> "HTTP_BAD_GATEWAY"
            HttpURLConnection.HTTP_UNAVAILABLE -> "HTTP_UNAVAILABLE"
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "HTTP_GATEWAY_TIMEOUT"
            HttpURLConnection.HTTP_VERSION -> "HTTP_VERSION"
            506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
            507 -> "HTTP_INSUFFICIENT_STORAGE"
            508 -> "HTTP_LOOP_DETECTED"
            510 -> "HTTP_NOT_EXTENDED"
            511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED"
            else -> responseCode.toString()
        }
    }
}
