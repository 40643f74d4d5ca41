/*
 * Bundles many unrelated single-method callbacks into one class: the integer kind decides which
 * role an instance plays, what the untyped payload is cast to, and, for interfaces used by several
 * roles, which branch runs. Roles cover reflective object construction, forwarding to library
 * helpers for ads, crash reporting, remote config and session logging, a decoder score and player
 * listener events, a gzipped JSON POST with redirect and error mapping, content commit from an
 * input method, activity and task results, and billing setup. An instance holds only payload, kind
 * and an optional target, and no method stores anything back into it.
 */
package unnamed

import android.app.Activity
import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputConnectionCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.util.ListenerSet
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker
import com.google.firebase.encoders.EncodingException
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.reflect.ReflectionHelper
import com.unity3d.ads.adplayer.AndroidWebViewContainer
import com.video.downloader.activity.MainActivity

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONArray

/**
 * Only the method matching the kind is meant to be called; calling another role's method casts
 * payload to the wrong type and throws ClassCastException. Several methods never read kind and
 * always assume their own payload type.
 */
class MultiTypeDispatcher(
    @JvmField val payload: Any?,
    @JvmField val kind: Int,
) : OnSuccessListener<Any?>, FormatScorer, ValueMapper, SuccessContinuation<Any?, Any?>, ObjectConstructor<Any?>,
    Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>, IterationFinishedListener, OnCompleteListener<Any?>,
    OnApplyWindowInsetsListener, ListenerSet.Event<Any>, SampleIndexMapper, ActivityResultCallback<Any?>, OnPaidEventListener, ContentCommitHandler, BillingClientStateListener {

    /** What the role acts on beside payload: the fetch task (billing, kind 11) or the ReviewService (review). */
    @JvmField
    var target: Any? = null

    /**
     * Kind comes first here, unlike the primary constructor; target is assigned after the primary
     * constructor has stored payload and kind.
     */
    constructor(kind: Int, payload: Any?, target: Any?) : this(payload, kind) {
        this.target = target
    }

    /**
     * Fixes kind 10 with the collector as payload; the player argument is not stored anywhere.
     */
    constructor(collector: PlaybackAnalyticsCollector, player: Player) : this(collector, 10) {
    }

    /**
     * Kind 6 invokes a no-argument constructor held in payload; any other kind treats payload as a
     * Class and creates it through InstanceAllocator. Every failure is rethrown as an unchecked
     * RuntimeException.
     */
    override fun construct(): Any? {
        when (kind) {
            6 -> {
                val constructor = payload as Constructor<*>
                var instance: Any? = null
                try {
                    instance = constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        ("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)) + "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    // The cause is the exception the constructor itself threw, unwrapped from
                    // InvocationTargetException, so callers see the real error rather than the
                    // reflection wrapper.
                    throw RuntimeException(
                        ("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.13.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
                return instance
            }

            else -> {
                // Any exception from the allocator, checked or not, becomes a RuntimeException
                // that names the class.
                val rawType = payload as Class<*>
                return try {
                    InstanceAllocator.allocator.allocate(rawType)
                } catch (exception: Exception) {
                    throw RuntimeException(
                        ("Unable to create instance of " + rawType + ". Registering an InstanceCreator or a TypeAdapter for " + "this type, or adding a no-args constructor may fix this problem."),
                        exception
                    )
                }
            }
        }
    }

    /**
     * Kind 2 casts payload and value to the native-ad pair and every other kind to the
     * session-logger pair; in both cases the helper's return value is passed back unchanged.
     */
    override fun apply(value: Any?): Any? {
        when (kind) {
            2 -> {
                val callback = payload as NativeAdCallback
                return AppLovinNativeAdImpl.v(callback, value as com.applovin.impl.v4)
            }

            else -> {
                val logger = payload as EventGDTLogger
                return EventGDTLogger.a(logger, value as SessionEvent)
            }
        }
    }

    /**
     * Returns 1 for a supported format and 0 for an unsupported one; a DecoderQueryException gives
     * -1, while any other exception propagates.
     */
    override fun getScore(decoder: Any?): Int {
        val format = payload as Format
        val codecInfo = decoder as CodecInfo
        try {
            return if (codecInfo.isFormatSupported(format)) 1 else 0
        } catch (e: MediaCodecUtil.DecoderQueryException) {
            return -1
        }
    }

    /**
     * Posts the request body gzipped as JSON and maps the outcome to a TransportResponse: a
     * connect or host-lookup failure gives 500, an encoding or other write failure gives 400, a
     * 301, 302 or 307 gives the code with the Location URL, any other non-200 gives the bare code,
     * and 200 gives the next-request time parsed from the body.
     */
    @Throws(IOException::class)
    fun send(request: TransportRequest): TransportResponse {
        val backend = payload as TransportBackend
        val url = request.url
        val requestTag = TransportLog.tagFor("CctTransportBackend")
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        // openConnection does not connect yet; the first use of outputStream inside the try opens
        // the connection, which is why connection errors surface there.
        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.setConnectTimeout(30000)
        // Connect timeout is fixed at 30000 ms while the read timeout comes from the backend.
        urlConnection.setReadTimeout(backend.readTimeout)
        urlConnection.setDoOutput(true)
        // Redirects are not followed, so a 301, 302 or 307 reaches the redirect check below and is
        // returned with its Location.
        urlConnection.setInstanceFollowRedirects(false)
        urlConnection.setRequestMethod("POST")
        urlConnection.setRequestProperty(
            "User-Agent",
            "datatransport/3.3.0 android/"
        )
        // Content-Encoding matches the gzip wrapping applied below; Accept-Encoding gzip is why
        // the response may arrive compressed.
        urlConnection.setRequestProperty("Content-Encoding", "gzip")
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The API key header is sent only when the request carries a key.
        if (apiKey != null) {
            urlConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        // ConnectException and UnknownHostException are IOExceptions, so their catches must stay
        // ahead of the IOException one, or those failures would be reported as 400 instead of 500.
        try {
            // The nested use blocks close the gzip stream before the connection's stream, which
            // writes the gzip trailer before the response is read.
            urlConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipOutputStream ->
                    backend.dataEncoder.encode(
                        request.requestBody,
                        BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    )
                }
            }
        } catch (e: ConnectException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return TransportResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return TransportResponse(500, null, 0L)
        } catch (e: EncodingException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return TransportResponse(400, null, 0L)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return TransportResponse(400, null, 0L)
        }

        // Reading the response code is outside the try, so an IOException here reaches the caller,
        // as the throws clause declares.
        val responseCode = urlConnection.responseCode
        val statusTag = TransportLog.tagFor("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug(
            "CctTransportBackend",
            "Content-Type: %s",
            urlConnection.getHeaderField("Content-Type")
        )
        TransportLog.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            urlConnection.getHeaderField("Content-Encoding")
        )
        // For example, 200 reads and parses the body, 404 returns (404, null, 0), and 302 skips
        // past this block to the Location branch.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return TransportResponse(responseCode, null, 0L)
            }
            return urlConnection.inputStream.use { inputStream ->
                val input: InputStream =
                    if ("gzip" == urlConnection.getHeaderField("Content-Encoding")) {
                        GZIPInputStream(inputStream)
                    } else {
                        inputStream
                    }
                input.use { bodyStream ->
                    val nextRequestMillis = LogResponseParser.parse(
                        BufferedReader(InputStreamReader(bodyStream))
                    ).nextRequestMillis
                    TransportResponse(responseCode, null, nextRequestMillis)
                }
            }
        }
        // A redirect without a Location header leaves nextUrl null, and the URL constructor then
        // throws MalformedURLException, an IOException passed to the caller.
        val nextUrl = urlConnection.getHeaderField("Location")
        return TransportResponse(responseCode, URL(nextUrl), 0L)
    }

    /**
     * Converts timeUs to a sample index clamped to [0, totalSamples - 1]. Multiplying before
     * dividing keeps sub-second precision. For example, 500000 µs at 44100 Hz
     * gives 22050.
     */
    override fun clampTimestamp(timeUs: Long): Long {
        // If totalSamples is 0 the upper bound becomes -1, below the lower bound, and
        // constrainValue then returns 0.
        val timeline = payload as SampleTimeline
        return Util.constrainValue(
            timeUs * timeline.sampleRate / C.MICROS_PER_SECOND,
            0L,
            timeline.totalSamples - 1L
        )
    }

    /**
     * Every flagged key must have a recorded event time, because a null from `eventTimes` fails
     * the non-null cast. The capacity equals the flag count, so the appends never grow the array.
     * The listener then gets the flagged events with their times.
     */
    override fun fillSparseArray(o: Any?, flags: EventFlags) {
        val collector = payload as PlaybackAnalyticsCollector
        val listener = o as PlaybackAnalyticsListener
        val eventTimes = collector.eventTimes
        val flagArray: SparseBooleanArray = flags.flags
        val array = SparseArray<PlaybackEventTime>(flagArray.size())
        for (i in 0 until flagArray.size()) {
            // Keys come from flags.keyAt while the count comes from flags.flags, so both must
            // index the same entries.
            val key = flags.keyAt(i)
            val eventTime = eventTimes.get(key) as PlaybackEventTime
            array.append(key, eventTime)
        }
        listener.onEvents(array)
    }

    /**
     * On API 25+ with bit 1 of flags set, read permission is requested first, and if that fails the
     * method returns false without delivering anything. Extras are copied into a new Bundle, so
     * the caller's bundle is never modified.
     */
    fun commitContent(inputContentInfoCompat: ContentInfoWrapper, flags: Int, bundle: Bundle?): Boolean {
        var extras = bundle
        val inputView = payload as View
        val sdkInt = Build.VERSION.SDK_INT
        // On older releases, or without the grant bit, no permission is requested and the extras
        // stay exactly as passed.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (inputContentInfoCompat.impl as InputContentImpl).requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    e
                )
                return false
            }
            // The raw input content info is attached to the copied extras under the compat extra
            // key.
            val contentInfo = (inputContentInfoCompat.impl as InputContentImpl).inputContentInfo() as Parcelable?
            if (extras == null) {
                extras = Bundle()
            } else {
                extras = Bundle(extras)
            }
            extras.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                contentInfo
            )
        }
        val inputContentInfo = inputContentInfoCompat.impl as InputContentImpl
        // The clip holds one item, the content URI, described by the content's description.
        val clip = ClipData(inputContentInfo.description, ClipData.Item(inputContentInfo.contentUri()))
        val builder: ContentInfoBuilder
        // Release S and later build through the wrapper, earlier releases through the legacy
        // builder; both mark the source as the input method.
        if (sdkInt >= Build.VERSION_CODES.S) {
            builder = ContentInfoWrapper(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        } else {
            val legacyBuilder = LegacyContentInfoBuilder()
            builder = legacyBuilder
            legacyBuilder.clip = clip
            legacyBuilder.source = ContentInfoCompat.SOURCE_INPUT_METHOD
        }
        builder.setLinkUri(inputContentInfo.linkUri())
        builder.setExtras(extras)
        // performReceiveContent returns whatever the view did not consume, so null means
        // everything was taken and true is returned, while any leftover gives false.
        return ViewCompat.performReceiveContent(inputView, builder.build()) == null
    }

    /**
     * RESULT_OK marks the fragment logged in and re-posts the link input's text as the pending
     * URL; whatever the result code, a login state that differs from wasLoggedIn logs a login or
     * logout success event.
     */
    override fun onActivityResult(activityResult: Any?) {
        val fragment = payload as HomeFragment
        val result = activityResult as ActivityResult
        if (result.resultCode == Activity.RESULT_OK) {
            fragment.updateLoginState(true)
            fragment.pendingUrl.setValue(fragment.binding.linkInput.text)
        }
        val loggedIn = FacebookHelper.isLoggedIn()
        // No event is logged when the state did not change, for example a cancelled login while
        // already logged out: isLoggedIn and wasLoggedIn are both false.
        if (loggedIn != fragment.wasLoggedIn) {
            if (loggedIn) {
                AnalyticsHelper.logEvent(null, "login_facebook_popup_succeed")
                return
            }
            AnalyticsHelper.logEvent(null, "logout_facebook_popup_succeed")
        }
    }

    /**
     * Kind 11 hands the task to the callback, 12 queues repository work on its executor, 25 sets
     * up ads for the main activity, and any other kind stores a review info; kinds 12 and 25 never
     * look at the task.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            11 -> {
                val callback = payload as TaskCallback
                callback.invoke(task)
                return
            }
            12 -> {
                val repository = payload as DownloadManager
                // The work runs on the repository's executor instead of the thread that completed
                // the task.
                repository.executor.execute(RepositoryTask(
                    repository, 0
                ))
                return
            }

            25 -> {
                val activity = payload as MainActivity
                AdsManager.instance.registerActivity(activity)
                AdsManager.prepare(activity)
                // The remote value may be a JSON array or a comma-separated list: a JSON parse
                // failure falls back to splitting on commas without trimming, and a failure there
                // is ignored. For example, "a,b" is not JSON and adds a and b, while an empty
                // value adds one empty id.
                val mainTestDeviceIds = RemoteConfig.getString("dev_device_ids")
                try {
                    val objects = JsonUtils.toList(JSONArray(mainTestDeviceIds))
                    AdTestDevices.ids.addAll(objects.map { it.toString() })
                } catch (e: Throwable) {
                    try {
                        val strings = mainTestDeviceIds.split(",")
                        AdTestDevices.ids.addAll(strings)
                    } catch (ignored: Throwable) {
                    }
                }
                // The quit ad is requested only after the activity is registered and ads are
                // prepared.
                AdsManager.loadAd(
                    AdsManager.instance,
                    activity.baseContext,
                    "quit_app",
                    AdUnitConfig.units["quit_app"]
                )
                return
            }

            else -> {
                val reviewRequester = payload as ReviewHelper
                // task.result is read only after a successful completion, and any throw, including
                // from the cast, is swallowed, so a failed review request leaves reviewInfo
                // unchanged.
                try {
                    val message = "requestReviewFlow " + task.isComplete + " , " + task.isSuccessful
                    Log.i(LogUtils.instance.tag, message)
                    if (task.isComplete && task.isSuccessful) {
                        reviewRequester.reviewInfo = task.result as ReviewInfo
                    }
                } catch (e: Throwable) {
                }
                return
            }
        }
    }

    /**
     * Kind 11, the billing connection: once connected, purchases are read at once and the products
     * after the fetch task (target) completes, or at once without one.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        val billing = payload as BillingManager
        // Any response code other than OK ends the call without refreshing anything.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        billing.refreshPurchases()
        // With a fetch task, a new kind-11 dispatcher carrying the billing manager as payload is
        // registered, and its onComplete passes the finished task to that payload.
        @Suppress("UNCHECKED_CAST")
        val fetchTask = target as Task<Any?>?
        if (fetchTask == null) billing.queryProducts() else fetchTask.addOnCompleteListener(MultiTypeDispatcher(billing, 11))
    }

    /**
     * Nothing is done on disconnect, so within this class purchases and products are refreshed
     * only through onBillingSetupFinished.
     */
    override fun onBillingServiceDisconnected() {}

    /**
     * Revenue is logged only while the loader has an ad listener; the type is collapsible banner
     * when the current view reports collapsible, otherwise banner, and a missing view also gives
     * banner with null response info.
     */
    override fun onPaidEvent(adValue: AdValue) {
        val bannerLoader = payload as BannerAdLoader
        val listener = bannerLoader.adListener
        val bannerAdView: BaseAdView? = bannerLoader.adView
        if (listener != null) {
            AnalyticsHelper.logPaidEvent(
                AdRevenueEvents.create(
                    if (bannerAdView != null && bannerAdView.isCollapsible) AdType.COLLAPSIBLE_BANNER else AdType.BANNER,
                    bannerLoader.placementName,
                    bannerLoader.adUnitId as String,
                    adValue,
                    bannerAdView?.responseInfo
                )
            )
        }
    }

    /**
     * The result must be an AppSetIdInfo, or the cast throws before the fetcher is reached.
     */
    override fun onSuccess(result: Any?) {
        AppSetIdFetcher.onAppSetId(payload as AppSetIdFetcher, result as AppSetIdInfo)
    }

    /**
     * Kind 9 forwards payload and task to the worker helper, any other kind to the remote-config
     * helper with payload cast to a Task; either helper's return value becomes the continuation's
     * result.
     */
    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            9 -> {
                return CrashlyticsWorker.e(payload as SuccessContinuation<Any?, Any?>, task)
            }
            else -> {
                return FirebaseRemoteConfig.e(payload as Task<Any?>, task)
            }
        }
    }

    /**
     * Insets handling is delegated entirely, and whatever the helper returns is what this listener
     * hands back for dispatch.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return AndroidWebViewContainer.b(payload as AndroidWebViewContainer, view, insets)
    }

    /**
     * Payload must be a fetch response and result a config container; the helper's task is
     * returned as the chained result.
     */
    override fun then(result: Any?): Task<Any?> {
        return ConfigFetchHandler.b(payload as ConfigFetchHandler.FetchResponse, result as ConfigContainer) as Task<Any?>
    }

    /**
     * Kind 8 passes the provider to the native-component proxy, any other kind to the
     * remote-config helper with payload cast to a crash-reporting config listener.
     */
    override fun handle(containerProvider: Provider<Any?>) {
        when (kind) {
            8 -> {
                CrashlyticsNativeComponentDeferredProxy.b(
                    payload as CrashlyticsNativeComponentDeferredProxy,
                    containerProvider
                )
                return
            }

            else -> {
                RemoteConfigDeferredProxy.a(payload as CrashlyticsRemoteConfigListener, containerProvider)
                return
            }
        }
    }

    /**
     * Every kind casts payload to one event value and calls the matching Player.Listener method,
     * so each listener must be a Player.Listener; kind 16 reads metadata from the player at call
     * time, giving listeners the player's current metadata rather than a captured value.
     */
    override fun invoke(listener: Any) {
        when (kind) {
            15 -> {
                val metadata = payload as MediaMetadata
                (listener as Player.Listener).onMediaMetadataChanged(metadata)
                return
            }
            16 -> {
                val playerState = payload as PlayerState
                (listener as Player.Listener).onMediaMetadataChanged(playerState.player.mediaMetadata)
                return
            }

            17 -> {
                val settings = payload as PlaybackParameters
                (listener as Player.Listener).onPlaybackParametersChanged(settings)
                return
            }

            18 -> {
                val failure = payload as PlaybackException
                (listener as Player.Listener).onPlayerError(failure)
                return
            }

            else -> {
                val tracks = payload as Tracks
                (listener as Player.Listener).onTracksChanged(tracks)
                return
            }
        }
    }

}
