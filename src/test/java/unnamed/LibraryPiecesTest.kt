/*
 * Exercises MultiTypeDispatcher, which pairs a target object with an integer kind, plus a few
 * standalone helpers, by building each target, calling one method and checking what comes back or
 * what it leaves behind. Results are observed through a captured listener payload, a local
 * HttpServer that records the posted body and headers, ShadowLog lines, or the state of a
 * controller or flow. The tests share nothing except the Robolectric application. The failure
 * helper turns an expected RuntimeException into a value so its message and cause can be compared.
 */
package unnamed

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.BaseAdView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    /**
     * Throws from its initializer, so any path that runs its constructor fails with "boom"; this
     * tells calling the constructor apart from allocating without one.
     */
    class Exploding {
        init {
            throw IllegalStateException("boom")
        }
    }

    /**
     * Read on each access, so it always yields the application Robolectric set up for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the RuntimeException the block throws; if the block finishes, the AssertionError
     * raised here is not a RuntimeException, escapes the catch and fails the test.
     */
    private fun failure(block: () -> Unit): Throwable = try {
        block()
        throw AssertionError("no failure")
    } catch (e: RuntimeException) {
        e
    }

    @Test
    fun constructUsesTheConstructorOnlyForKind6() {
        assertTrue(MultiTypeDispatcher(ArrayList::class.java.getDeclaredConstructor(), 6).construct() is ArrayList<*>)
        // Kind 6 calls the given no-arg Constructor, so Exploding's init runs; the error comes
        // back wrapped, with a message naming the constructor and the original "boom" as its
        // cause.
        val e = failure { MultiTypeDispatcher(Exploding::class.java.getDeclaredConstructor(), 6).construct() }
        assertEquals("Failed to invoke constructor 'unnamed.LibraryPiecesTest\$Exploding()' with no args", e.message)
        assertEquals("boom", e.cause!!.message)
        // Other kinds allocate without running a constructor, so Exploding's init never throws.
        assertTrue(MultiTypeDispatcher(Exploding::class.java, 3).construct() is Exploding)
        // An interface cannot be allocated at all, so kind 3 fails with a message that begins by
        // naming the interface.
        val e2 = failure { MultiTypeDispatcher(Runnable::class.java, 3).construct() }
        assertTrue(e2.message!!.startsWith("Unable to create instance of interface java.lang.Runnable."))
    }

    @Test
    fun flaggedEventsReachTheListenerWithTheirTimes() {
        val collector = PlaybackAnalyticsCollector()
        // Times are stored for keys 3, 7 and 9 with realtimeMs of ten times the key: 30, 70 and
        // 90.
        for (key in listOf(3, 7, 9)) collector.eventTimes.put(key, PlaybackEventTime(key * 10L))
        val flags = SparseBooleanArray().apply { put(3, true); put(9, true) }
        var heard = SparseArray<PlaybackEventTime>()
        val listener = object : PlaybackAnalyticsListener {
            override fun onEvents(events: SparseArray<PlaybackEventTime>) {
                heard = events
            }
        }
        // Only keys 3 and 9 are flagged, so the listener should get just those two in key order, 3
        // to 30 and 9 to 90, with key 7 left out.
        MultiTypeDispatcher(collector, 10).fillSparseArray(listener, EventFlags(flags))
        assertEquals(listOf(3 to 30L, 9 to 90L), (0 until heard.size()).map { heard.keyAt(it) to heard.valueAt(it).realtimeMs })
    }

    @Test
    fun sendPostsGzippedJsonAndMapsTheAnswer() {
        // Port 0 lets the system choose a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var received = ""
        var apiKey: String? = null
        server.createContext("/ok") { ex ->
            received = GZIPInputStream(ex.requestBody).readBytes().decodeToString()
            apiKey = ex.requestHeaders.getFirst("X-Goog-Api-Key")
            val body = """{"nextRequestWaitMillis": 1234}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // /moved answers 302 with a Location header and no body (length -1), so the test can check
        // that send reports the redirect rather than following it.
        server.createContext("/moved") { ex ->
            ex.responseHeaders.add("Location", "http://127.0.0.1/ok")
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.createContext("/fail") { ex ->
            ex.sendResponseHeaders(500, -1)
            ex.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val backend = MultiTypeDispatcher(TransportBackend(5000), 0)
            val batch = LogBatch(listOf(mapOf("event" to "open", "count" to 2)))
            // A 200 answer yields the status, no redirect URL and the nextRequestWaitMillis of
            // 1234 parsed from the JSON body.
            assertEquals(TransportResponse(200, null, 1234), backend.send(TransportRequest(URL("$base/ok"), "key-1", batch)))
            assertEquals("open", JSONObject(received).getJSONArray("logRequest").getJSONObject(0).getString("event"))
            assertEquals("key-1", apiKey)
            // Answers other than 200 carry a wait time of 0; the 302 carries its Location as a URL
            // and the 500 carries none.
            assertEquals(TransportResponse(302, URL("http://127.0.0.1/ok"), 0), backend.send(TransportRequest(URL("$base/moved"), null, batch)))
            assertEquals(TransportResponse(500, null, 0), backend.send(TransportRequest(URL("$base/fail"), null, batch)))
            // A value JSON can't hold fails the encoding: 400.
            val bad = LogBatch(listOf(mapOf("value" to Double.NaN)))
            assertEquals(TransportResponse(400, null, 0), backend.send(TransportRequest(URL("$base/ok"), null, bad)))
        } finally {
            server.stop(0)
        }
        // Binding a ServerSocket and closing it at once leaves a port with nothing listening, so
        // the connection itself fails; send is expected to report that as 500 instead of throwing.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val request = TransportRequest(URL("http://127.0.0.1:$closedPort/ok"), null, LogBatch(emptyList()))
        assertEquals(TransportResponse(500, null, 0), MultiTypeDispatcher(TransportBackend(1000), 0).send(request))
    }

    @Test
    fun clampTimestampAndGetScore() {
        val mapper = MultiTypeDispatcher(SampleTimeline(44100, 30000), 0)
        // At 44100 samples per second, 500_000 microseconds is half a second, giving sample 22050;
        // negative times clamp to 0 and times past the end clamp to 29999, one below the 30000
        // sample count.
        assertEquals(22050L, mapper.clampTimestamp(500_000))
        assertEquals(0L, mapper.clampTimestamp(-10))
        assertEquals(29999L, mapper.clampTimestamp(10_000_000))

        val scorer = MultiTypeDispatcher(Format.Builder().setSampleMimeType("audio/mp4a-latm").build(), 0)
        // The CodecInfo lambda answers whether a matching decoder exists: true scores 1 and false
        // scores 0.
        assertEquals(1, scorer.getScore(CodecInfo { true }))
        assertEquals(0, scorer.getScore(CodecInfo { false }))
        // The DecoderQueryException is made through InstanceAllocator without running a
        // constructor; when the lookup throws it, getScore returns -1 instead of passing it on.
        val queryFailed = InstanceAllocator.allocator.allocate(MediaCodecUtil.DecoderQueryException::class.java) as Throwable
        assertEquals(-1, scorer.getScore(CodecInfo { throw queryFailed }))
    }

    @Test
    fun commitContentHandsTheContentToTheView() {
        val view = View(app)
        var received: ContentInfoCompat? = null
        var consume = true
        // Records every payload, then returns null to consume it or the payload itself to leave it
        // unhandled, depending on consume.
        ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*")) { _, payload ->
            received = payload
            if (consume) null else payload
        }
        val info = InputContentInfoCompat(Uri.parse("content://media/1"), ClipDescription("pic", arrayOf("image/png")), Uri.parse("https://example.com/p"))
        val extras = Bundle().apply { putString("k", "v") }
        val dispatcher = MultiTypeDispatcher(view, 0)
        assertTrue(dispatcher.commitContent(ContentInfoWrapper(InputContentImpl(info)), 1, extras))
        val got = received!!
        assertEquals(Uri.parse("content://media/1"), got.clip.getItemAt(0).uri)
        assertEquals(Uri.parse("https://example.com/p"), got.linkUri)
        assertEquals("v", got.extras!!.getString("k"))
        // The view gets a copy of the extras with the INPUT_CONTENT_INFO entry added, while the
        // caller's Bundle stays without it.
        assertTrue(got.extras!!.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        assertFalse(extras.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        // With consume off the listener hands the payload back, and commitContent then reports
        // false.
        consume = false
        assertFalse(dispatcher.commitContent(ContentInfoWrapper(InputContentImpl(info)), 0, null))
    }

    @Test
    fun onPaidEventLogsRevenueOnlyWithAListener() {
        val loader = BannerAdLoader("home_banner", "unit-1")
        val dispatcher = MultiTypeDispatcher(loader, 0)
        fun revenueLogs() = ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("ad_revenue") }
        // With no adListener set, a paid event logs no revenue line.
        dispatcher.onPaidEvent(AdValue(1, "USD", 2_500_000))
        assertTrue(revenueLogs().isEmpty())
        // Any non-null adListener turns logging on; 2_500_000 micros is logged as value=2.5.
        loader.adListener = Any()
        dispatcher.onPaidEvent(AdValue(1, "USD", 2_500_000))
        // A collapsible adView changes the logged ad_type to COLLAPSIBLE_BANNER.
        loader.adView = object : BaseAdView(app) {
            override val isCollapsible = true
        }
        dispatcher.onPaidEvent(AdValue(1, "USD", 1_000))
        val logs = revenueLogs()
        // Only the two events sent after the listener was set are logged.
        assertEquals(2, logs.size)
        assertTrue(logs[0], logs[0].contains("ad_type=BANNER") && logs[0].contains("value=2.5") && logs[0].contains("placement=home_banner"))
        assertTrue(logs[1], logs[1].contains("ad_type=COLLAPSIBLE_BANNER"))
    }

    @Test
    fun splitComponentFactory() {
        // A factory built without arguments has no Context, so createComponent fails, yet
        // modulesToUninstallIfEmulated still returns an empty set.
        val e = failure { SplitComponentFactory().createComponent() }
        assertTrue(e is IllegalStateException && e.message == "android.content.Context must be set")
        assertTrue(SplitComponentFactory().modulesToUninstallIfEmulated.isEmpty())

        val factory = SplitComponentFactory(app, 1)
        val component = factory.createComponent()
        assertSame(app, component.contextProvider.get())
        assertEquals(app.packageName, component.packageFactory.get())
        // The storage provider returns the very SharedPreferences instance the app gets for this
        // name, and the registry provider pairs the package name with those prefs.
        val prefs = app.getSharedPreferences("playcore_split_install_internal", 0)
        assertSame(prefs, component.storageProvider.get())
        assertEquals(listOf(app.packageName, prefs), component.registryProvider.get())
        // Repeated get calls on each of these providers return the same object, so each keeps its
        // first value.
        for (p in listOf(component.baseProvider, component.serviceProvider, component.registryProvider, component.managerProvider)) {
            assertSame(p.get(), p.get())
        }
        // The preference is read on each access, so a set committed later shows up without
        // rebuilding the factory.
        assertTrue(factory.modulesToUninstallIfEmulated.isEmpty())
        prefs.edit().putStringSet("modules_to_uninstall_if_emulated", setOf("extra")).commit()
        assertEquals(setOf("extra"), factory.modulesToUninstallIfEmulated)

        // Mode 1 builds a ContextLoader with mode 2, while mode 2 builds one with mode 0 bound to
        // the app.
        assertEquals(2, (factory.build(LoaderRegistry()) as ContextLoader).mode)
        val loader = SplitComponentFactory(app, 2).build(LoaderRegistry()) as ContextLoader
        assertEquals(0, loader.mode)
        assertSame(app, loader.context)
    }

    @Test
    fun shapeDrawableStateSharesItselfAndCopiesPadding() {
        val state = ShapeDrawableState(ShapeAppearance(4f))
        state.padding = android.graphics.Rect(1, 2, 3, 4)
        // newDrawable returns a StyledShapeDrawable flagged needsRefresh that points back at this
        // same state.
        val drawable = state.newDrawable() as StyledShapeDrawable
        assertTrue(drawable.needsRefresh)
        assertSame(state, drawable.constantState)
        // The copy constructor shares the ShapeAppearance but gives the copy its own equal Rect,
        // so editing one padding leaves the other untouched.
        val copy = ShapeDrawableState(state)
        assertSame(state.shapeAppearance, copy.shapeAppearance)
        assertEquals(state.padding, copy.padding)
        assertNotSame(state.padding, copy.padding)
    }

    @Test
    fun volumeRunnableModes() {
        val path = "/sdcard/clip.mp4"
        // Registers a 1000 ms clip with no preparation delay under this path, so VideoController
        // can prepare it without a real file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
        val controller = VideoController(path)
        val player = VideoController.getPlayer(controller)!!
        // Kind 0 sets muted from the flag and applies volume 0 or 1 to the player; kind 1 uses the
        // flag as the looping setting instead.
        VolumeRunnable(controller, true, 0).run()
        assertTrue(controller.muted)
        assertEquals(0f, shadowOf(player.mediaPlayer).leftVolume)
        VolumeRunnable(controller, false, 0).run()
        assertEquals(1f, shadowOf(player.mediaPlayer).rightVolume)
        VolumeRunnable(controller, true, 1).run()
        assertTrue(player.looping)
        controller.release()
        // After release, kind 0 no longer changes muted.
        VolumeRunnable(controller, true, 0).run()
        assertFalse(controller.muted)
        // The single-argument form over an AspectRatioFrameLayout leaves enabled false once it has
        // run.
        val layoutForm = VolumeRunnable(AspectRatioFrameLayout(app))
        layoutForm.run()
        assertFalse(layoutForm.enabled)
    }

    @Test
    fun emitAdapterKinds() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        var updates = 0
        // Each update counts itself, then suspends on gate, so controller.job stays active until
        // gate completes.
        val controller = UpdateController(this) { updates++; gate.await() }
        val adapter = EmitAdapter(controller, 0)
        adapter.emit("a")
        val first = controller.job
        adapter.emit("b") // the first update is still running
        // An emit while the job is still active starts no new job, so "b" is dropped and only "a"
        // and "c" count, leaving updates at 2.
        assertSame(first, controller.job)
        gate.complete(Unit)
        first.join()
        adapter.emit("c")
        controller.job.join()
        assertEquals(2, updates)

        val flow = MutableStateFlow<Any>("x")
        // Kind 1 writes into the flow and turns null into NullMarker, because the flow's type is
        // the non-null Any.
        EmitAdapter(flow, 1).emit(null)
        assertSame(NullMarker, flow.value)
        EmitAdapter(flow, 1).emit("y")
        assertEquals("y", flow.value)
    }
}
