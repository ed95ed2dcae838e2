package app.ble.gatt

import android.content.pm.PackageManager
import android.os.Build
import com.assaabloy.mobilekeys.api.DeviceEligibilityException
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession
import java.net.MalformedURLException
import okhttp3.Cookie
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EndpointTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A transport made in the test: it records each request as (url, body, method) and gives the set answer. */
    private class Transport(var answer: () -> ApduResponse) : ApduTransport {
        val requests = mutableListOf<Triple<String, String?, ApduTransport.HttpMethod>>()
        override fun execute(url: String, contentType: String, body: String?, method: ApduTransport.HttpMethod): ApduResponse {
            requests += Triple(url, body, method)
            return answer()
        }
        override fun execute(url: String, method: ApduTransport.HttpMethod) = execute(url, "", null, method)
        override fun execute(url: String, body: String?, method: ApduTransport.HttpMethod) = execute(url, "", body, method)
        override fun deferExecute(url: String, method: ApduTransport.HttpMethod): () -> ApduResponse = { execute(url, method) }
    }

    private fun features(ble: Boolean, nfc: Boolean) = shadowOf(context.packageManager).run {
        setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
        setSystemFeature(PackageManager.FEATURE_NFC, nfc)
    }

    private val statistics = "{\"verified\":{\"PROXIMITY\":true,\"MOTION\":true,\"NFC\":true},\"rssiSensitivity\":\"NORMAL\"}"

    @Test
    fun deviceEligibilityAnswersFromFeaturesAndServedStatistics() {
        features(ble = true, nfc = true)
        val transport = Transport { ApduResponse(200, statistics) }
        val eligibility = DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1:8080/stats/")
        val path = "${Build.MANUFACTURER}/${Build.MODEL}/${Build.VERSION.RELEASE}//"
        assertEquals(listOf(Triple("http://127.0.0.1:8080/stats/$path", null, ApduTransport.HttpMethod.GET)), transport.requests)
        assertEquals(setOf(OpeningType.PROXIMITY, OpeningType.MOTION), eligibility.verifiedBleOpeningTypes())
        assertEquals(listOf(true, false, true, true, false), eligibility.run {
            listOf(nfcVerified(), bleVerified(), supportsTap(), supportsTwistAndGo(), supportsSeamless()) })
        assertEquals(RssiSensitivity.NORMAL, eligibility.recommendedRssiSensitivity())

        val default = DeviceEligibilityChecker.createDefault(context)
        assertEquals(emptySet<OpeningType>(), default.verifiedBleOpeningTypes())
        assertFalse(default.nfcVerified() || default.supportsTap())
        assertEquals(RssiSensitivity.NORMAL, default.recommendedRssiSensitivity())
    }

    @Test
    fun deviceEligibilityNeedsTheHardwareAndFailsOnTransportErrors() {
        features(ble = false, nfc = false)
        val transport = Transport { ApduResponse(200, statistics) }
        val eligibility = DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1/stats/")
        assertEquals(emptySet<OpeningType>(), eligibility.verifiedBleOpeningTypes())
        assertFalse(eligibility.nfcVerified() || eligibility.supportsTap() || eligibility.bleVerified())

        val badUrl = assertThrows(DeviceEligibilityException::class.java) { DeviceEligibilityChecker.create(context, transport, "") }
        assertTrue(badUrl.cause is MalformedURLException)
        val failure = EndpointCommunicationException("down")
        transport.answer = { throw failure }
        assertEquals(failure, assertThrows(DeviceEligibilityException::class.java) {
            DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1/stats/") }.cause)
        transport.answer = { ApduResponse(503, "busy") }
        assertTrue(assertThrows(DeviceEligibilityException::class.java) {
            DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1/stats/") }.message!!.endsWith("503busy"))
    }

    @Test
    fun setupCommandParserPicksTheCommandClassByType() {
        // The type field's name is hidden and decodes to "" (SetupCommandParser.java:46), so the payload keys it so.
        assertTrue(SetupCommandParser.parse("{\"\":\"CDM\"}") is RunCdmSession)
        assertTrue(SetupCommandParser.parse("{\"\":\"POLL\"}") is PollForMoreData)
        assertTrue(SetupCommandParser.parse("{\"\":\"AKE\"}") is AkeCommand)
        assertThrows(IllegalArgumentException::class.java) { SetupCommandParser.parse("{\"\":\"cdm\"}") }
    }

    @Test
    fun cookieJarKeepsTheLatestCookiesPerHost() {
        val jar = MemoryCookieJar()
        val a = HttpUrl.get("https://a.example/x")
        val b = HttpUrl.get("https://b.example/")
        jar.saveFromResponse(a, listOf(Cookie.parse(a, "k=1")!!, Cookie.parse(a, "j=2")!!))
        jar.saveFromResponse(b, listOf(Cookie.parse(b, "k=3")!!))
        assertEquals(listOf("k=1", "j=2"), jar.loadForRequest(HttpUrl.get("https://a.example/y")).map { "${it.name()}=${it.value()}" })
        jar.saveFromResponse(a, listOf(Cookie.parse(a, "k=4")!!))
        assertEquals(listOf("k=4"), jar.loadForRequest(a).map { "${it.name()}=${it.value()}" })
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(HttpUrl.get("https://c.example/")))
    }
}
