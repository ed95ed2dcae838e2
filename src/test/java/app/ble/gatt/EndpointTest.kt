/*
 * Exercises the endpoint side under Robolectric: server environment checks, building endpoint
 * update properties, the environment request, device eligibility, setup command parsing and an
 * in-memory cookie jar. A recording Transport stands in for HTTP, so each test can assert the
 * exact requests made and swap the answer to a failure between calls. A reflective proxy gives
 * SessionStorage fixed answers, so asserted property values trace back to getter names. BLE and
 * NFC features are set on the shadow package manager before the eligibility checker reads them.
 */
package app.ble.gatt

import android.content.pm.PackageManager
import android.os.Build
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.DeviceEligibilityException
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.domain.EndpointParameters
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession
import java.lang.reflect.Proxy
import java.net.MalformedURLException
import java.nio.charset.IllegalCharsetNameException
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
    private class Transport(var answer: () -> HttpResponse) : HttpTransport {
        // Requests in call order; tests compare the whole list, so an extra or missing call fails
        // the assertion.
        val requests = mutableListOf<Triple<String, String?, HttpTransport.HttpMethod>>()
        // The one overload that records: the other three delegate here with an empty content type,
        // so each call is recorded exactly once.
        override fun execute(url: String, contentType: String, body: String?, method: HttpTransport.HttpMethod): HttpResponse {
            requests += Triple(url, body, method)
            // The answer is read at call time, so reassigning it after construction changes later
            // calls; a throwing answer escapes after the request has been recorded.
            return answer()
        }
        // Body-less calls record a null body, which is what the GET assertions expect.
        override fun execute(url: String, method: HttpTransport.HttpMethod) = execute(url, "", null, method)
        override fun execute(url: String, body: String?, method: HttpTransport.HttpMethod) = execute(url, "", body, method)
        // Nothing is recorded until the returned function is invoked.
        override fun deferExecute(url: String, method: HttpTransport.HttpMethod): () -> HttpResponse = { execute(url, method) }
    }

    /**
     * Both features are set explicitly on each call, true or false, so a test states its whole
     * hardware setup.
     */
    private fun features(ble: Boolean, nfc: Boolean) = shadowOf(context.packageManager).run {
        setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
        setSystemFeature(PackageManager.FEATURE_NFC, nfc)
    }

    /** The endpoint state: strings answer their getter's name, flags true, numbers 0. */
    private val storage = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SessionStorage::class.java)) { _, m, _ ->
        when (m.returnType) {
            // Matches only a primitive boolean return; a boxed Boolean return type falls through
            // to null.
            java.lang.Boolean.TYPE -> true
            java.lang.Long.TYPE -> 0L
            // A String getter answers its own name, so getAccessToken yields "getAccessToken",
            // which is the ACCESS_TOKEN value expected in the property test.
            String::class.java -> m.name
            else -> null
        }
    } as SessionStorage

    /** The endpoint as EndpointInfoLoader reads it: header (serial, environment code) and tagged parameters. */
    private fun endpoint(header: Asn1SeosHeader, environment: Environment?) = EndpointInfo(header, environment,
        EndpointParameters(SeosObjects.ENDPOINT_PARAMETERS.tag(), HexUtils.toBytes("8001018101028202100083033132338601" + "75")),
        null, storage, null)

    /**
     * Returns the thrown ApiException's error code; the test fails if the call throws nothing or
     * another type.
     */
    private fun rejected(call: () -> Unit) = assertThrows(ApiException::class.java, call).errorCode

    @Test
    fun environmentsAreValidatedAndPickedByCodeOrInvitation() {
        // Each pair breaks one rule: empty URL, empty pin, or a pin with an md5 prefix. The
        // constructor rejects all three.
        for ((url, pin) in listOf("" to "sha256/k", "https://a.example/" to "", "https://a.example/" to "md5/k")) {
            assertThrows(IllegalArgumentException::class.java) { Environment(url, "custom", pin) }
        }
        // host() keeps only the host, dropping the scheme and the path.
        assertEquals("a.example", Environment("https://a.example/t/", "custom", "sha1/k").host())
        assertEquals(Environment.INTEGRATION, ServerEnvironment.fromCode(5))
        // The invitation's leading character picks the environment: '0' gives PROD, and '2' gives
        // the environment whose code is 2.
        assertEquals(Environment.PROD, ServerEnvironment.environmentFromInvitation("0F3A-9C2B"))
        assertEquals(2, ServerEnvironment.environmentFromInvitation("2F3A-9C2B").code())
        // Leading '4' or '7', a non-digit and an empty invitation all fail with the same error
        // code.
        for (code in listOf("4F3A", "7F3A", "XF3A", "")) {
            assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, rejected { ServerEnvironment.environmentFromInvitation(code) })
        }
        // Passes because the leading '5' matches INTEGRATION's code 5; the same invitation against
        // PROD is rejected on the next line.
        ServerEnvironment.checkInvitation(Environment.INTEGRATION, "5F3A")
        assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, rejected { ServerEnvironment.checkInvitation(Environment.PROD, "5F3A") })
        // Serial "77" with code 5, the code fromCode maps to INTEGRATION.
        val personalized = endpoint(Asn1SeosHeader(1, "77", 5), Environment.INTEGRATION)
        ServerEnvironment.checkEndpoint(Environment.INTEGRATION, personalized)
        // An empty header with no environment is accepted against any environment tried here.
        ServerEnvironment.checkEndpoint(Environment.PROD, endpoint(Asn1SeosHeader.EMPTY, null))
        assertEquals(InternalErrorCode.UNKNOWN_INVITATION_CODE, rejected { ServerEnvironment.checkEndpoint(Environment.PROD, personalized) })
        // 16 lies past the codes the environment table accepts, so fromCode throws instead of
        // returning null.
        assertThrows(IllegalArgumentException::class.java) { ServerEnvironment.fromCode(16) }
    }

    @Test
    fun endpointUpdateCollectsThePropertiesThenStopsAtItsChecksumCharset() {
        // "1.0" is the application version that comes back as APPLICATION_VERSION.
        val session = EndpointSession(endpoint(Asn1SeosHeader(1, "77", 5), Environment.INTEGRATION), storage,
            ApiConfiguration("app.id", "1.0"), null)
        // The PUSH_ID application property is copied into the result under the matching endpoint
        // key.
        val properties = EndpointPropertyBuilder.buildProperties(session, ApplicationProperty(ApplicationProperty.Key.PUSH_ID, "push"))
        // Values trace to their sources. PUSH_ID comes from the argument, ENDPOINT_ID from the
        // header serial, and DEVICE_MODEL and ACCESS_TOKEN from the storage proxy's getter names.
        // BLE and NFC come from the package manager's features. The nulls show TOOLS_VERSION and
        // APP_ID_FOR_NOTIFICATION present as keys with null values.
        assertEquals(mapOf(EndpointApiProperty.PUSH_ID to "push", EndpointApiProperty.HASH_ALG to "1",
            EndpointApiProperty.ENC_ALG to "2", EndpointApiProperty.FILE_SYSTEM_SIZE to "4096",
            EndpointApiProperty.SEOS_VERSION to "123", EndpointApiProperty.TOOLS_VERSION to null,
            EndpointApiProperty.ENDPOINT_ID to "77", EndpointApiProperty.BLE_CAPABILITY to "true",
            EndpointApiProperty.NFC_CAPABILITY to "false", EndpointApiProperty.DEVICE_MODEL to "getModel",
            EndpointApiProperty.ACCESS_TOKEN to "getAccessToken", EndpointApiProperty.APPLICATION_VERSION to "1.0",
            EndpointApiProperty.APP_ID_FOR_NOTIFICATION to null),
            properties.filterKeys { it.name in "PUSH_ID HASH_ALG ENC_ALG FILE_SYSTEM_SIZE SEOS_VERSION TOOLS_VERSION ENDPOINT_ID BLE_CAPABILITY NFC_CAPABILITY DEVICE_MODEL ACCESS_TOKEN APPLICATION_VERSION APP_ID_FOR_NOTIFICATION".split(" ") })
        // Keys come out in enum declaration order with every constant except SNMP_USERNAME, so the
        // map keeps insertion order and a personalized endpoint gets no SNMP user name.
        assertEquals(EndpointApiProperty.values().toList() - EndpointApiProperty.SNMP_USERNAME, properties.keys.toList())
        // With an empty header the result flips: SNMP_USERNAME is present as "u" and ENDPOINT_ID
        // is left out.
        val unpersonalized = EndpointPropertyBuilder.collectProperties(endpoint(Asn1SeosHeader.EMPTY, null), storage,
            ApiConfiguration("app.id", "1.0"), null)
        assertEquals("u" to false, unpersonalized[EndpointApiProperty.SNMP_USERNAME] to (EndpointApiProperty.ENDPOINT_ID in unpersonalized))

        // The checksum's charset name is hidden (EndpointUpdater.java:47): the update stops before any request.
        val transport = Transport { HttpResponse(200, "") }
        // Both outcomes are ignored; the assertion depends on execute throwing, not on a report
        // through this callback.
        val callback = object : MobileKeysCallback {
            override fun onCompleted() {}
            override fun onFailed(error: ApiException) {}
        }
        assertThrows(IllegalCharsetNameException::class.java) { EndpointUpdater(transport, callback, session).execute() }
        // No recorded request means the failure happens before the transport is touched.
        assertEquals(0, transport.requests.size)
    }

    @Test
    fun environmentRequestGetsThroughTheTransportItIsGiven() {
        // Every DeviceFacts method returns the storage proxy, so the salt read through it is that
        // proxy's getter name, "getSalt".
        val credentials = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceFacts::class.java)) { _, _, _ -> storage } as DeviceFacts
        val transport = Transport { HttpResponse(200, "{}") }
        val request = EnvironmentRequest("https://native.example/", "app.id", credentials, null, null, null, null)
        assertEquals(listOf("https://native.example/", "app.id", "getSalt"), listOf(request.baseUrl, request.applicationId, request.salt))
        // execute hands back the transport's response unchanged.
        assertEquals("{}", request.execute(transport).body())
        // The URL format is hidden (StringFormats.java:13), so the request goes to "".
        assertEquals(listOf(Triple("", null, HttpTransport.HttpMethod.GET)), transport.requests)
    }

    /**
     * Served statistics: three verified opening flags and a recommended RSSI sensitivity name.
     */
    private val statistics = "{\"verified\":{\"PROXIMITY\":true,\"MOTION\":true,\"NFC\":true},\"rssiSensitivity\":\"NORMAL\"}"

    @Test
    fun deviceEligibilityAnswersFromFeaturesAndServedStatistics() {
        features(ble = true, nfc = true)
        val transport = Transport { HttpResponse(200, statistics) }
        // create fetches the statistics during construction, so the request is already recorded on
        // the next assertion.
        val eligibility = DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1:8080/stats/")
        // Built from the Build fields, with an empty segment before the trailing slash.
        val path = "${Build.MANUFACTURER}/${Build.MODEL}/${Build.VERSION.RELEASE}//"
        assertEquals(listOf(Triple("http://127.0.0.1:8080/stats/$path", null, HttpTransport.HttpMethod.GET)), transport.requests)
        // Only PROXIMITY and MOTION come back as BLE opening types; the served NFC flag is
        // reported through nfcVerified instead.
        assertEquals(setOf(OpeningType.PROXIMITY, OpeningType.MOTION), eligibility.verifiedBleOpeningTypes())
        // Values pair with the calls in list order. BLE is reported unverified while proximity and
        // motion types are verified, and these assertions pin that.
        assertEquals(listOf(true, false, true, true, false), eligibility.run {
            listOf(nfcVerified(), bleVerified(), supportsTap(), supportsTwistAndGo(), supportsSeamless()) })
        assertEquals(RssiSensitivity.NORMAL, eligibility.recommendedRssiSensitivity())

        // The default checker takes no transport and makes no request. It answers no BLE types, no
        // NFC or tap support, and NORMAL sensitivity.
        val default = DeviceEligibilityChecker.createDefault(context)
        assertEquals(emptySet<OpeningType>(), default.verifiedBleOpeningTypes())
        assertFalse(default.nfcVerified() || default.supportsTap())
        assertEquals(RssiSensitivity.NORMAL, default.recommendedRssiSensitivity())
    }

    @Test
    fun deviceEligibilityNeedsTheHardwareAndFailsOnTransportErrors() {
        features(ble = false, nfc = false)
        val transport = Transport { HttpResponse(200, statistics) }
        val eligibility = DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1/stats/")
        // The same served statistics yield nothing when both features are off, so the hardware
        // features gate the served flags.
        assertEquals(emptySet<OpeningType>(), eligibility.verifiedBleOpeningTypes())
        assertFalse(eligibility.nfcVerified() || eligibility.supportsTap() || eligibility.bleVerified())

        // An empty base URL fails as a DeviceEligibilityException wrapping MalformedURLException,
        // not as the raw exception.
        val badUrl = assertThrows(DeviceEligibilityException::class.java) { DeviceEligibilityChecker.create(context, transport, "") }
        assertTrue(badUrl.cause is MalformedURLException)
        val failure = EndpointCommunicationException("down")
        // A throwing transport is wrapped with that same exception instance as the cause.
        transport.answer = { throw failure }
        assertEquals(failure, assertThrows(DeviceEligibilityException::class.java) {
            DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1/stats/") }.cause)
        transport.answer = { HttpResponse(503, "busy") }
        assertTrue(assertThrows(DeviceEligibilityException::class.java) {
            // A non-200 answer fails with a message ending in the status code followed directly by
            // the body, here "503busy".
            DeviceEligibilityChecker.create(context, transport, "http://127.0.0.1/stats/") }.message!!.endsWith("503busy"))
    }

    @Test
    fun setupCommandParserPicksTheCommandClassByType() {
        // The type field's name is hidden and decodes to "" (SetupCommandParser.java:46), so the payload keys it so.
        assertTrue(SetupCommandParser.parse("{\"\":\"CDM\"}") is RunCdmSession)
        assertTrue(SetupCommandParser.parse("{\"\":\"POLL\"}") is PollForMoreData)
        assertTrue(SetupCommandParser.parse("{\"\":\"AKE\"}") is AkeCommand)
        // Matching on the type name is case-sensitive: "cdm" is rejected, not mapped to
        // RunCdmSession.
        assertThrows(IllegalArgumentException::class.java) { SetupCommandParser.parse("{\"\":\"cdm\"}") }
    }

    @Test
    fun cookieJarKeepsTheLatestCookiesPerHost() {
        // Cookies are kept per host, not per path.
        val jar = MemoryCookieJar()
        val a = HttpUrl.get("https://a.example/x")
        val b = HttpUrl.get("https://b.example/")
        jar.saveFromResponse(a, listOf(Cookie.parse(a, "k=1")!!, Cookie.parse(a, "j=2")!!))
        jar.saveFromResponse(b, listOf(Cookie.parse(b, "k=3")!!))
        // Another path on the same host gets both cookies in the order they were saved.
        assertEquals(listOf("k=1", "j=2"), jar.loadForRequest(HttpUrl.get("https://a.example/y")).map { "${it.name()}=${it.value()}" })
        // A new save replaces the host's whole list, so j=2 is dropped along with the old k.
        jar.saveFromResponse(a, listOf(Cookie.parse(a, "k=4")!!))
        assertEquals(listOf("k=4"), jar.loadForRequest(a).map { "${it.name()}=${it.value()}" })
        // A host with nothing saved gets an empty list.
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(HttpUrl.get("https://c.example/")))
    }
}
