/*
 * Tests the storage and migration layer against the app's shared preferences under Robolectric. It
 * covers ZeroKeyCipher's AES-CBC with ciphertext stealing, PrefsKeyStore's checksum and reset,
 * keystore errors reported through a Sink, KeyStorage key bytes, the migration chain run by
 * ActionExecutor, SharedPrefQueue persistence, and package-manager feature checks. Sink keeps only
 * onError events, in arrival order, so assertions on reported errors read its list. Several tests
 * share the one prefs file, so each writes the entries it needs before acting.
 */
package app.ble.gatt

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import app.ble.gatt.MigrationStep.MigrationResult
import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.lang.reflect.Proxy
import java.security.KeyStoreException
import java.util.zip.Adler32
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    // Every preference file and key of this area is a hidden name, so they all decode to this one file and key.
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)

    /**
     * Collects every ErrorKeys passed to onError in the order received and ignores all other
     * callbacks.
     */
    private class Sink : ConnectionEvents {
        val events = mutableListOf<ErrorKeys>()
        override fun onStart() {}
        override fun onDetail(detail: ErrorKeys.Detail) {}
        override fun onFailure(name: String, errorCode: Int) {}
        override fun onError(error: ErrorKeys) { events += error }
        override fun onMessage(message: String) {}
    }

    @Test
    fun zeroKeyCipherRoundTripsWholeBlocksAndStealsForAPartialLastBlock() {
        val cipher = ZeroKeyCipher()
        val whole = ByteArray(32) { it.toByte() }
        // Reference cipher from the JCE, set up with the same key and IV that ZeroKeyCipher's
        // output is compared against.
        val aes = Cipher.getInstance("AES/CBC/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(16), "AES"), IvParameterSpec(ByteArray(16)))
        val encrypted = cipher.encrypt(whole)
        assertArrayEquals(aes.doFinal(whole), encrypted)
        assertArrayEquals(whole, cipher.decrypt(encrypted))

        // 37 bytes is two whole blocks plus 5, so the last block is partial and ciphertext
        // stealing must keep the output at 37 bytes.
        val partial = ByteArray(37) { (it * 7).toByte() }
        val stolen = cipher.encrypt(partial)
        assertEquals(37, stolen.size)
        // The first 16 bytes still match plain CBC of the first block; only the tail blocks are
        // rearranged by stealing.
        assertArrayEquals(aes.doFinal(partial.copyOf(16)), stolen.copyOf(16))
        assertArrayEquals(partial, cipher.decrypt(stolen))
    }

    @Test
    fun credentialStoreChecksumsChunksInOrderAndResetWipesItsFile() {
        // load and save stop at their first statement (PrefsKeyStore.java:207, :329) and the
        // AesKeyCipherStorage cipher at KeyStorage.java:305, so what is left to run is the checksum and the reset.
        val store = PrefsKeyStore(AesKeyCipherStorage(KeyStorage(context)), prefs, Sink())
        val a = byteArrayOf(1, 2, 3)
        val b = byteArrayOf(4, 5)
        // checksumOf must equal Adler32 over the chunks concatenated in order, so swapping them
        // changes the result.
        val adler = Adler32().apply { update(a + b) }
        assertEquals(adler.value, PrefsKeyStore.checksumOf(a, b))
        assertNotEquals(PrefsKeyStore.checksumOf(a, b), PrefsKeyStore.checksumOf(b, a))

        prefs.edit().putString("", "stored").putLong("x", 1L).commit()
        // reset removes every entry in the file, including the unrelated key "x", not just the
        // stored credential.
        store.reset()
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun keystoreStorageFailuresBecomeApiExceptionsReportedOnTheSdkSink() {
        // The keystore type is a hidden name (KeystoreCipherStorage.kt:63), so every key lookup fails: the path the SDK
        // takes on API 23+ ends in these error paths.
        val sink = Sink()
        // Replaces the SDK singleton's mobileKeys field by reflection so that errors the storage
        // reports arrive in this sink.
        MobileKeysApi::class.java.getDeclaredField("mobileKeys").apply { isAccessible = true }
            .set(MobileKeysApi.getInstance(), MobileKeysImpl(sink))
        val storage = KeystoreCipherStorage(prefs)
        val payload = EncryptedPayload(ByteArray(16), ByteArray(16), KeyAliases.Alias.DEFAULT.name)

        // A failed read surfaces as DATA_STORAGE_DECRYPTION_FAILED with the KeyStoreException kept
        // as its cause.
        val read = assertThrows(ApiException::class.java) { storage.readChunks(payload) }
        assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, read.errorCode)
        assertTrue(read.cause is KeyStoreException)
        val write = assertThrows(ApiException::class.java) { storage.encryptChunks(arrayOf(byteArrayOf(1)), null) }
        assertEquals(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, write.errorCode)
        // A plain decryption reports only a refused key, which this is not.
        assertThrows(ApiException::class.java) { storage.decryptPayload(payload) }
        assertEquals(listOf("DECRYPT_FAILURE", "ENCRYPT_FAILURE"),
            sink.events.map { (it as StorageErrorReport).fields["reason"] })
    }

    @Test
    fun keyStorageKeyBytesRepeatTheAndroidId() {
        // readAndroidId stops on a hidden name (KeyStorage.java:124); past it, the key bytes are built from the id.
        val storage = object : KeyStorage(context) {
            override fun readAndroidId(): String = "0a1b2c"
        }
        // The id's three bytes repeat to fill 16: five copies give 15 bytes and the 16th is the
        // id's first byte, 0a.
        assertArrayEquals(HexUtils.toBytes("0a1b2c0a1b2c0a1b2c0a1b2c0a1b2c0a"), storage.keyBytes)
        // The other key part's sources are looked up by hidden names too; a failed lookup is an encryption failure.
        val e = assertThrows(ApiException::class.java) { storage.doubleBitsKey() }
        assertEquals(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e.errorCode)
    }

    @Test
    fun migrationChainReportsTheStepsThatMigratedAndTellsTheCallback() {
        val sink = Sink()
        val calls = mutableListOf<String>()
        val callback = object : MobileKeysCallback {
            override fun onCompleted() { calls += "completed" }
            override fun onFailed(error: ApiException) { calls += "failed" }
        }
        // Two of the steps DefaultMigrationFactory lists, in its order.
        val steps = listOf(StateStore(context), EncryptedPrefsMigrator(context, sink))
        prefs.edit().putString("", "legacy value").commit()

        val result = ActionExecutor(steps, sink, callback).execute()
        assertTrue(result.isSuccess)
        // report sends the outcome on: the callback gets onCompleted, and the sink gets one
        // MigrationHistory naming only the step that migrated.
        result.report()
        assertEquals(listOf("completed"), calls)
        assertEquals(listOf(listOf("EncryptedPrefsMigrator")), sink.events.map { (it as MigrationHistory).fields.values.single() })

        // Nothing is left to migrate: each step answers NOT_NEEDED and no history is reported.
        (steps + SharedPrefsAccessProvider(context)).forEach { assertEquals(MigrationResult.NOT_NEEDED, it.migrate()) }
        assertTrue(ActionExecutor(steps, sink).execute() is EmptyOutcome)
        assertEquals(1, sink.events.size)
    }

    @Test
    fun encryptedPrefsMigrationKeepsTheLegacyEntriesWhenTheEncryptedWriteFails() {
        prefs.edit().putString("", "legacy value").commit()
        // Every editor call returns the proxy itself, so chained puts keep working, while commit
        // returns false.
        val editor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences.Editor::class.java)) { proxy, m, _ ->
            if (m.name == "commit") false else proxy
        }
        // Any call on these preferences returns the failing editor, so the encrypted write can
        // never be committed.
        val failing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences::class.java)) { _, _, _ -> editor } as SharedPreferences
        // The legacy and the encrypted file are both hidden names: the first lookup is the legacy one, the next the encrypted one.
        var lookups = 0
        val wrapped = object : ContextWrapper(context) {
            // The counter tells the two lookups apart: the first gets the real file as the legacy
            // source, every later one the failing file.
            override fun getSharedPreferences(name: String?, mode: Int) = if (lookups++ == 0) prefs else failing
        }
        assertEquals(MigrationResult.FAILED, EncryptedPrefsMigrator(wrapped, Sink()).migrate())
        // After the FAILED result the legacy entry is still in place, so a failed migration
        // deletes nothing.
        assertEquals("legacy value", prefs.getString("", null))
    }

    @Test
    fun legacyBlobRecordsStartRightAfterTheHeader() {
        // migrate() stops where the count and the storage flag share a hidden key (SharedPrefsAccessProvider.kt:58).
        val split = SharedPrefsAccessProvider::class.java.getDeclaredMethod("splitChunks", ByteArray::class.java)
            .apply { isAccessible = true }
        // A 134-byte header of 7s, followed by five record bytes.
        val header = ByteArray(134) { 7 }
        @Suppress("UNCHECKED_CAST")
        val chunks = split.invoke(SharedPrefsAccessProvider(context), header + byteArrayOf(0x61, 3, 4, 1, 9)) as Array<ByteArray>
        assertEquals(2, chunks.size)
        assertArrayEquals(header, chunks[0].copyOf(134))
        // The header comes back whole as the first chunk; the second starts 61 00 03 04 01 09,
        // with a zero byte after the first record byte.
        assertArrayEquals(byteArrayOf(0x61, 0, 3, 4, 1, 9), chunks[1].copyOf(6))
    }

    @Test
    fun failedOrThrowingStepIsReportedAndEndsTheChainWithMigrationException() {
        val sink = Sink()
        fun step(name: String, migrate: () -> MigrationResult) = object : MigrationStep {
            override fun migrate() = migrate()
            override fun describe() = name
        }
        // Throws if run, so the expected MigrationException shows the chain stops at the first
        // FAILED step.
        val after = step("after") { throw AssertionError("runs after a failed step") }
        val failed = listOf(step("done") { MigrationResult.MIGRATED }, step("broken") { MigrationResult.FAILED }, after)
        assertThrows(MigrationException::class.java) { ActionExecutor(failed, sink).execute() }
        assertTrue(sink.events.single() is StepFailed)

        val cause = ApiException(InternalErrorCode.INTERNAL_ERROR)
        val thrown = assertThrows(MigrationException::class.java) {
            ActionExecutor(listOf(step("throws") { throw cause }), sink).execute()
        }
        // The ApiException thrown by a step is kept as the MigrationException's cause, and each
        // failure adds one StepFailed to the sink.
        assertSame(cause, thrown.cause)
        assertEquals(2, sink.events.count { it is StepFailed })
    }

    @Test
    fun sharedPrefQueueHoldsAtMostOnePersistedItem() {
        val queue = SharedPrefQueue(context)
        assertTrue(queue.offer(QueueItem("title", "1", "first")))
        // The queue holds one item, so a second offer is refused while the first is pending.
        assertFalse(queue.offer(QueueItem("title", "2", "second")))
        val reopened = SharedPrefQueue(context)
        assertEquals(1, reopened.size)
        assertEquals("first", reopened.poll().payload)
        // Polling through the reopened instance also empties the first one, since both read the
        // same persisted storage.
        assertEquals(0, queue.size)
        assertNull(queue.poll())
        assertThrows(IllegalArgumentException::class.java) { queue.offer(null) }
    }

    @Test
    fun deviceFactsPastTheConstructorStopFollowThePackageManager() {
        // DeviceSettings cannot be built (DeviceSettings.java:55); isBleSupported and enableHceIfAvailable hand on to these.
        val packages = shadowOf(context.packageManager)
        // The BLE and HCE checks follow only their own feature flag, so setting the flags in
        // opposite ways shows they are independent.
        packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        packages.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
        assertTrue(BleSupportHelper.supportsBle(context))
        assertFalse(HceSupport.isAvailable(context))
        packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        packages.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        assertFalse(BleSupportHelper.supportsBle(context))
        assertTrue(HceSupport.isAvailable(context))
    }
}
