/*
 * Robolectric tests that drive MobileKeysApi and its parts through reflection and dynamic proxies.
 * Each test checks two things: where a call stops with an expected exception, and what gets built
 * once that stop is stepped past. The api is a process-wide singleton. So reset first nulls its
 * private keys and controller fields, and start then calls its private start method with a proxy
 * for the device facts and the recording sink. Every call on the sink lands in reported, which the
 * endpoint test compares in order.
 */
package app.ble.gatt

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.domain.DataObject
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.util.SeosConstants
import java.lang.reflect.Proxy
import java.util.ArrayDeque
import java.util.UUID
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val context = RuntimeEnvironment.getApplication()
    private val api = MobileKeysApi.getInstance()
    private val reported = mutableListOf<String>()
    /**
     * Records each sink call as the method name plus the simple class names of its arguments, e.g.
     * "onError StepFailed". A call without arguments records only the name, because args is then
     * null.
     */
    private val sink = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConnectionEvents::class.java)) { _, m, args ->
        reported += m.name + args?.joinToString(prefix = " ") { it.javaClass.simpleName }.orEmpty()
        null
    } as ConnectionEvents

    /** Device settings as a proxy: DeviceSettings cannot be built (DeviceSettings.java:55). */
    private fun device(version: String? = null, android6: Boolean = false) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceFacts::class.java)) { _, m, _ ->
            when (m.name) { "osVersion" -> version; "isAndroid6OrLater" -> android6; else -> null }
        } as DeviceFacts

    /** MobileKeysApi's own start past the stops of initialize (DeviceSettings, the analytics sink, the migration). */
    private fun start(configuration: ApiConfiguration = ApiConfiguration("app.id", "1.0")) = MobileKeysApi::class.java
        .getDeclaredMethod("start", Context::class.java, ApiConfiguration::class.java, DeviceFacts::class.java, ConnectionEvents::class.java)
        .apply { isAccessible = true }.invoke(api, context, configuration, device(), sink)

    /**
     * Nulls both private fields through reflection, after which isInitialized reads false (checked
     * below) and a later start or initialize builds afresh.
     */
    private fun reset() = listOf("mobileKeys", "readerConnectionController").forEach {
        MobileKeysApi::class.java.getDeclaredField(it).apply { isAccessible = true }.set(api, null)
    }

    /**
     * Checks three things: initialize throws ClassNotFoundException and leaves the api
     * uninitialized; the private start builds the keys and the controller; a later initialize
     * keeps what start built.
     */
    @Test
    fun initializeStopsAtTheDeviceSettingsAndItsStartBuildsTheSdkOnce() {
        reset()
        assertFalse(api.isInitialized)
        assertNull(api.mobileKeys)
        // Stop: DeviceSettings.java:55 looks a class up by a hidden name.
        assertThrows(ClassNotFoundException::class.java) { api.initialize(context, ApiConfiguration("app.id", "1.0")) }
        assertFalse(api.isInitialized)
        // The storage migration that follows stops at the same place: its first step is the device settings.
        assertThrows(ClassNotFoundException::class.java) { DefaultMigrationFactory(context, sink).storageMigration() }

        start()
        val keys = api.mobileKeys as MobileKeysImpl
        val controller = api.readerConnectionController as ReaderControllerImpl
        assertTrue(api.isInitialized)
        // The sink handed to start becomes the keys' error listener.
        assertSame(sink, keys.errorListener)
        // A second initialize keeps what the first built.
        api.initialize(context, ApiConfiguration("app.id", "1.0"))
        // The second initialize returned without the first call's ClassNotFoundException. So once
        // initialized it stops before the step that threw, and assertSame shows nothing was
        // rebuilt.
        assertSame(keys, api.mobileKeys)
        assertSame(controller, api.readerConnectionController)
    }

    /**
     * Checks that listing keys through the start's secure element stops. It then writes an
     * endpoint and one key into an already open secure element and reads them back through a
     * MobileKeysImpl built on it.
     */
    @Test
    fun keysAndEndpointAreReadThroughSecureElementSessions() {
        reset()
        start()
        // Stop: the start's secure element keeps its keys in PrefsKeyStore, whose read looks a class up by a
        // hidden name (PrefsKeyStore.java:207, from SeosSecureElementConnection.open).
        assertThrows(ClassNotFoundException::class.java) { api.mobileKeys.listMobileKeys() }

        // Past it: a secure element as it is once open, personalised with an endpoint and a key.
        val connection = HceTest.OpenedSecureElement()
        val oid = HexUtils.toBytes("2B0601040181E43801")
        // A DER sequence of the integers 1, 42 and 6. The asserts below read 42 back as the Seos
        // id and 1 as the hash algorithm id.
        val header = DERSequence(arrayOf(ASN1Integer(1), ASN1Integer(42), ASN1Integer(6))).encoded
        // Four objects, each wrapped as a PUT DATA command with the factory's header and its TLV
        // encoding as data, then turned to hex. The metadata takes the first two bytes of the OID.
        val script = listOf<SeosObject>(DataObject(Asn1SeosHeader.SEOS_TAG, header),
            DataObject(SeosObjects.ENDPOINT_PARAMETERS.tag(), HexUtils.toBytes("800101")), Oid(oid), Metadata(oid.copyOf(2)))
            .map { ApduCommand(SeosApduFactory.putDataCommand().header, it.tlvEncode(), null).toHexString() }
        // Runs the script offline against the connection, so the objects are stored before the
        // keys are read. The callback is never checked.
        SessionOpener(connection, object : Callback { override fun onComplete() {} }).runOfflineScript(ApduCommandCollector.fromHexStrings(script))
        // Built on this connection, so the reads bypass the start's secure element and its key
        // store.
        val keys = MobileKeysImpl(sink, connection, device())
        assertEquals(listOf(Oid(oid)), keys.listMobileKeys().map { it.identifier.oid() })
        assertEquals("42", keys.endpointInfo.seosId)
        assertEquals(1, keys.endpointInfo.hashAlgorithm.algorithmId())
        // The reads leave the connection closed.
        assertFalse(connection.isConnectionOpen)
    }

    /**
     * Checks that the controller built by start carries the configuration it was given, and that
     * its switches stop with the expected exceptions. It also checks how far the scan and HCE
     * services get on the start's parts.
     */
    @Test
    fun readerControllerOfTheStartScansTheAppsLockServicesAndSwitchesHce() {
        reset()
        // Random UUIDs, so the equality below can only hold if the map was passed through.
        val lock = UuidPair(UUID.randomUUID(), UUID.randomUUID())
        val nfc = NfcParameters()
        start(ApiConfiguration("app.id", "1.0", lockServiceCodeUuids = mapOf(7 to lock), nfcParameters = nfc,
            networkParameters = NetworkParameters(500, 800)))
        val controller = api.readerConnectionController
        assertEquals(BluetoothMode.CENTRAL, controller.scanConfiguration.bluetoothMode())
        assertEquals(mapOf(7 to lock), controller.scanConfiguration.lockServiceCodeUuids())
        assertSame(nfc, controller.nfcParameters)
        // 800 is the second constructor argument, the connection timeout; 500 is the packet
        // timeout.
        assertEquals(800, controller.getNetworkParameters().connectionTimeout())
        // A fresh controller has seen no readers and is not scanning.
        assertEquals(0, controller.countReaders())
        assertFalse(controller.isScanning)
        // Stops: the foreground check asks for a system service by a hidden name (ReaderControllerImpl.kt:182);
        // the scan service and HCE are switched through a class looked up by a hidden name (AndroidComponentUtil.java:34).
        assertThrows(NullPointerException::class.java) { controller.startScanning() }
        // Each call runs in its own assertThrows, so every one must throw on its own.
        for (call in listOf({ controller.startForegroundScanning(Notification()) }, controller::enableHce, controller::disableHce)) {
            assertThrows(ClassNotFoundException::class.java) { call() }
        }
        // Past them, what Android starts runs on the start's parts: the scan service on its scan configuration, up to the
        // GATT connector (BaseGattConnector.kt:505); the HCE service on its secure element, up to its key store (PrefsKeyStore.java:207).
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val intent = Intent(context, BleScanService::class.java).putExtra(KeyScanService.EXTRA_NOTIFICATION, Notification())
        // The service is built, created and sent the start command directly, and the run ends in a
        // LinkageError.
        assertThrows(LinkageError::class.java) { Robolectric.buildService(BleScanService::class.java, intent).create().get().onStartCommand(intent, 0, 1) }
        // Once the service has started, stopping it switches it off at the same stop as starting it.
        assertThrows(ClassNotFoundException::class.java) { controller.stopScanning() }
        // The SELECT of the Seos applet AID, as the raw bytes Android hands a card-emulation
        // service.
        val select = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes()
        // The service answers this select with null rather than a response.
        assertNull(Robolectric.buildService(HceService::class.java).create().get().processCommandApdu(select, null))
    }

    /**
     * Checks the endpoint migration across device facts. It completes for OS version "23" on
     * Android 6 or later. It fails with ENDPOINT_ERROR for a missing version, and for "22" below
     * Android 6.
     */
    @Test
    fun endpointGuardLetsOnlyAKnownVersionAtAndroid6Through() {
        var completed = 0
        val callback = object : MobileKeysCallback {
            override fun onCompleted() { completed++ }
            override fun onFailed(error: ApiException) {}
        }
        // Every call on this transport returns null.
        val transport = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpTransport::class.java)) { _, _, _ -> null } as HttpTransport
        // The queue and list are empty and the EndpointSession holds only nulls, so only the
        // device facts differ between runs.
        fun plan(reader: DeviceFacts) = DefaultMigrationFactory(context, sink)
            .endpointMigration(callback, transport, EndpointSession(null, null, null, null), reader, ArrayDeque(), emptyList())
        // report() reaches onCompleted once, and this success writes nothing to the sink.
        plan(device("23", true)).execute().report()
        assertEquals(1, completed)
        for (reader in listOf(device(null, true), device("22", false))) {
            // The MobileKeysApi cause is an ApiException naming ENDPOINT_ERROR.
            val failure = assertThrows(MigrationException::class.java) { plan(reader).execute() }
            assertEquals(InternalErrorCode.ENDPOINT_ERROR, (failure.cause as ApiException).errorCode)
        }
        // Each failing device also reports onError with a StepFailed argument to the sink, once
        // per failure.
        assertEquals(listOf("onError StepFailed", "onError StepFailed"), reported)
    }

    /**
     * Checks that the SDK initializer and the component toggles throw ClassNotFoundException. It
     * also checks that the running-service check follows ActivityManager's list of running
     * services.
     */
    @Test
    fun sdkInitializerAndComponentSwitchesStopAtTheirHiddenNames() {
        val activity = SdkInitActivity(context)
        // The activity hands back the context it was given as its application context.
        assertSame(context, activity.applicationContext)
        // SdkInitActivity.kt:19 and AndroidComponentUtil.java:34 / :62: Class.forName on hidden names.
        assertThrows(ClassNotFoundException::class.java) { activity.initSdk() }
        assertThrows(ClassNotFoundException::class.java) { AndroidComponentUtil.toggleComponent(context, HceService::class.java, true) }
        assertThrows(ClassNotFoundException::class.java) { AndroidComponentUtil.isComponentEnabled(context, HceService::class.java) }
        // With no running services registered, the check is false.
        assertFalse(AndroidComponentUtil.isServiceRunning(context, HceService::class.java))
        val manager = context.getSystemService(ActivityManager::class.java)
        shadowOf(manager).setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(context, HceService::class.java) }))
        // Once the shadow lists a running service with HceService's component, the check turns
        // true.
        assertTrue(AndroidComponentUtil.isServiceRunning(context, HceService::class.java))
    }
}
