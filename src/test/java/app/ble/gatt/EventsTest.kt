/*
 * Exercises the event and analytics pieces: AnalyticsTracker with its ResultFilter chain,
 * EventFilterStore's server allow-list, network events on the EventManager bus, the access event
 * logger, JsonTruncator's size limit, PrefixedByteStream's size count and JsonWriter arrays. The
 * analytics client writes queued events on its own thread, so queued() polls its SQLite database
 * until enough events appear or a deadline passes. Device facts come from a proxy with fixed
 * answers, and the SDK instance behind MobileKeysApi is set by reflection before the logger test
 * reads it.
 */
package app.ble.gatt

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.assaabloy.mobilekeys.api.EventParameters
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionCallback
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.mobilekeys.api.network.NetworkConnectionListener
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * queued() uses this client's distinctId to keep only the events tracked under it.
     */
    private val mixpanel = MixpanelAPI.getInstance(context, "")

    // DeviceSettings cannot be built (its constructor looks a class up by a hidden name), so the
    // device facts come from a proxy.
    private val device = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceFacts::class.java)) { _, m, _ ->
        when (m.returnType) {
            // Every long getter gets this one fixed value, every boolean getter false, and any
            // other getter its method name.
            java.lang.Long.TYPE -> 7_200_000L
            java.lang.Boolean.TYPE -> false
            else -> m.name
        }
    } as DeviceFacts

    /**
     * Filters run in the order given; customEventValue is null so no custom value is added.
     */
    private fun tracker(vararg filters: ResultFilter) = AnalyticsTracker(context, device, AppSettings(context), "token",
        object : EventParameters { override fun customEventValue(): Int? = null }, filters.toList())

    // The client queues each tracked event, with its super properties, in its database (table events) on its
    // own worker thread; its automatic events and those under another distinct id are its own.
    private fun queued(count: Int): List<JSONObject> {
        // queued() returns whatever it has once ten seconds pass, so a short list fails the
        // assertion with the events seen instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // The database may not exist before the first write; a SQLiteException then counts as
            // no events and polling goes on.
            val events = try {
                SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT data FROM events WHERE automatic_data = 0 ORDER BY _id", null).use { c ->
                        List(c.count) { c.moveToNext(); JSONObject(c.getString(0)) }
                    }
                }
            } catch (e: SQLiteException) { emptyList() }.filter { it.getJSONObject("properties").optString("distinct_id") == mixpanel.distinctId }
            // Stops as soon as at least count events are present, even if more arrive later.
            if (events.size >= count || System.currentTimeMillis() > deadline) return events
            Thread.sleep(20)
        }
    }

    /**
     * Event names in insertion order, following the ORDER BY on _id.
     */
    private fun trackedNames(count: Int) = queued(count).map { it.getString("event") }

    private fun settings() = SessionReport(SessionType.BLE, 1, 2L, "m", 3L, 4L, 5L, "d")

    @Test
    fun trackerSendsFilteredEventsUnderTheirTemplateName() {
        // With a pass-through filter nothing is dropped, so three errors give three events.
        val tracker = tracker(PassThroughProcessor())
        tracker.onError(HttpErrorInfo(404))
        tracker.onError(AkeErrorInfo(500, 2))
        tracker.onError(AkeErrorInfo(500, 3))
        // Each event is named from its error's template: the HTTP error as "HTTP", and the two AKE
        // errors by their second argument as "2" and "".
        assertEquals(listOf("HTTP", "2", ""), trackedNames(3))
    }

    @Test
    fun filtersRunInOrderAndServerTimeSyncPairsTheHeldReport() {
        val sync = ServerTimeSync()
        val held = settings()
        // A held sync time and report, which the filter pairs with the next component codes.
        sync.lastSync = 0L to held
        val tracker = tracker(sync, PassThroughProcessor())
        tracker.onError(ComponentCodes(7, 9))
        tracker.onError(ComponentCodes(7, 9))
        tracker.onError(DefaultErrorInfo())
        // Three errors give two events, and lastSync is null afterwards: the held report is used
        // for one SESSION event and the repeated codes yield nothing more.
        assertEquals(listOf("SESSION", "DEFAULT"), trackedNames(2))
        assertEquals(null, sync.lastSync)
        sync.lastSync = 0L to held
        // Called directly, the filter returns the held report copied with the component codes 7
        // and 9 set on it.
        assertEquals(listOf(held.copy(extraCode = 7, extraFlag = 9)), sync.filter(listOf(ComponentCodes(7, 9))))
    }

    @Test
    fun sessionFailureIsTrackedOncePerNewSlot() {
        val tracker = tracker()
        // Slot 3 repeated with another name is not tracked again, while slot 4 is; the next
        // assertion counts two SESSION_FAILED events.
        tracker.onFailure("first", 3)
        tracker.onFailure("again", 3)
        tracker.onFailure("other", 4)
        tracker.onDetail(ErrorKeys.Template.API)
        tracker.onError(ApiErrorInfo(null))
        val events = queued(3)
        // The super properties' names are hidden and collide on "": the failure's map was registered last.
        assertEquals("", mixpanel.superProperties.getString(""))
        assertEquals(listOf("SESSION_FAILED", "SESSION_FAILED", "API"), events.map { it.getString("event") })
        // The API event tracked after the detail call carries a $duration property.
        assertTrue(events[2].getJSONObject("properties").has("\$duration"))
    }

    @Test
    fun eventFilterStoreKeepsOnlyTheEventsTheServerAllows() {
        // The public constructor stops on hidden strings (StringFormats.java:12, BaseHttpClient.kt:41), so the
        // store gets its URL and a transport that answers like the server.
        val transport = object : HttpTransport {
            // Every overload answers with an allow-list that names only HTTP.
            override fun execute(url: String, contentType: String, body: String?, method: HttpTransport.HttpMethod) = execute(url, method)
            override fun execute(url: String, body: String?, method: HttpTransport.HttpMethod) = execute(url, method)
            override fun execute(url: String, method: HttpTransport.HttpMethod) = HttpResponse(200, "{\"events\":[\"HTTP\"]}")
            override fun deferExecute(url: String, method: HttpTransport.HttpMethod): () -> HttpResponse = { execute(url, method) }
        }
        val prefs = DeviceSettings.getDefaultPrefs(context)
        // The trailing executor runs each task inline on the calling thread, so the fetch
        // completes inside the constructor or filter call.
        val store = EventFilterStore(context, "app", prefs, transport, "http://localhost/filter/") { it.run() }
        val events = listOf(HttpErrorInfo(404), DefaultErrorInfo())
        // Before the main looper runs, filter returns every event unchanged.
        assertEquals(events, store.filter(events))
        // Runs what the store posted to the main looper; only after this is the allow-list
        // applied.
        shadowOf(context.mainLooper).idle()
        // Only the HTTP error is kept, since its name is the one the server allowed.
        assertEquals(listOf(events[0]), store.filter(events))
        // The allowed names are saved in the given preferences as a string set.
        assertEquals(setOf("HTTP"), prefs.getStringSet("", null))
    }

    @Test
    fun networkCallbackGetsPostedEventsUntilUnregistered() {
        val seen = mutableListOf<String>()
        val callback = NetworkConnectionCallback(context)
        callback.registerReceiver(object : NetworkConnectionListener {
            override fun onNetworkSessionOpened(identifier: String) { seen += "open $identifier" }
            override fun onNetworkSessionClosed(identifier: String) { seen += "close $identifier" }
            override fun onNetworkSessionInfo(identifier: String, info: ReaderConnectionInfoType) { seen += "info $identifier $info" }
        })
        // post delivers synchronously: seen is checked without running any looper.
        val bus = EventManager.getInstance(context)
        bus.post(NetworkConnectionEvent.connectionOpened("r1"))
        // An object that is not a network event is ignored rather than failing.
        bus.post("not a network event")
        bus.post(NetworkConnectionEvent.connectionInfo("r1", ReaderConnectionInfoType.INFO_NO_INFO))
        // After unregistering, the closed event is not delivered.
        callback.unregisterReceiver()
        bus.post(NetworkConnectionEvent.connectionClosed("r1"))
        assertEquals(listOf("open r1", "info r1 INFO_NO_INFO"), seen)
    }

    @Test
    fun serviceLifecycleIsRecordedOnTheConnectionEventsSink() {
        // Only onError records; the sink's other methods do nothing.
        val records = mutableListOf<ErrorKeys>()
        val sink = object : ConnectionEvents {
            override fun onStart() {}
            override fun onDetail(detail: ErrorKeys.Detail) {}
            override fun onFailure(name: String, errorCode: Int) {}
            override fun onError(error: ErrorKeys) { records += error }
            override fun onMessage(message: String) {}
        }
        // MobileKeysApi.initialize stops at the DeviceSettings constructor (a class looked up by a hidden name), so the
        // SDK instance it would hold is put in place directly.
        MobileKeysApi::class.java.getDeclaredField("mobileKeys").apply { isAccessible = true }
            .set(MobileKeysApi.getInstance(), MobileKeysImpl(sink))
        // The holder's receiver is the access logger that reports through the SDK instance set
        // above.
        val receiver = IntentEventLoggerHolder.receiver
        assertTrue(receiver is AccessEventLogger)
        receiver.logIntent("started", Intent())
        receiver.logMessageWithIntent("command", null)
        receiver.logMessage("stopped")
        // Each record's string is cut at its first digit, so only the message part before the
        // number is compared.
        assertEquals(listOf("started", "command", "stopped"), records.map { it.toString().takeWhile { c -> !c.isDigit() } })
        // All three calls, with an intent, with null and with a bare message, are recorded under
        // the ACCESS template.
        assertTrue(records.all { it.template == ErrorKeys.ErrorKey.ACCESS })
    }

    @Test
    fun truncatorShortensOrDropsTheLongestValueUntilItFits() {
        // One value far over the limit beside a short one.
        val big = JSONObject().put("a", "x".repeat(9000)).put("b", "short")
        val cut = JSONObject(JsonTruncator(JsonFilterContext(), big).json)
        // The limit is checked on the encoded size PrefixedByteStream would write, not on the
        // character count.
        assertTrue(PrefixedByteStream.encodedSize(cut.toString()) <= JsonTruncator.MAX_LENGTH)
        assertEquals("short", cut.getString("b"))
        // The input is left untouched; the truncator works on a copy.
        assertEquals(9000, big.getString("a").length)

        val many = JSONObject()
        // A hundred equal 100-character values: no single value stands out, so keys are dropped
        // until the rest fit.
        for (i in 0 until 100) many.put("k$i", "y".repeat(100))
        val dropped = JSONObject(JsonTruncator(JsonFilterContext(), many).json)
        assertTrue(dropped.length() < 100)
        assertFalse(dropped.toString().contains("\"k0\""))
        assertTrue(PrefixedByteStream.encodedSize(dropped.toString()) <= JsonTruncator.MAX_LENGTH)

        // Multi-byte characters: the value is cut by encoded bytes, so it keeps between 1 and 3999
        // characters.
        val korean = JSONObject(JsonTruncator(JsonFilterContext(), JSONObject().put("msg", "가".repeat(4000))).json)
        assertTrue(korean.getString("msg").length in 1 until 4000)
        assertTrue(PrefixedByteStream.encodedSize(korean.toString()) <= JsonTruncator.MAX_LENGTH)
    }

    @Test
    fun encodedSizeCountsTheBytesWriteStringWrites() {
        val out = PrefixedByteStream()
        // "ö" is not ASCII, so the size count is tested on a multi-byte character.
        out.writeString("dörr")
        assertEquals(out.size(), PrefixedByteStream.encodedSize("dörr"))
    }

    @Test
    fun jsonWriterPutsAnArrayWhereANullOneLeftAnEmptyObject() {
        val json = JSONObject()
        val key = object : JsonFieldKey { override fun toString() = "k" }
        // A null array leaves an empty object under the key.
        JsonWriter(json).writeArray(key, null)
        assertEquals("{}", json.get("k").toString())
        // Arrays replace that empty object and later calls append, giving [1,"a",2] across the two
        // writes.
        JsonWriter(json).run { writeArray(key, arrayOf(1, "a")); writeArray(key, arrayOf(2)) }
        assertEquals("[1,\"a\",2]", json.get("k").toString())
    }
}
