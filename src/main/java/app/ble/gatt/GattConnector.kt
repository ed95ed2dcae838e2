/*
 * Opens a GATT client connection in one of two ways, chosen by API level. GattConnectorO uses the
 * connectGatt overload that takes transport and PHY flags, all read from connectionOptions().
 * GattConnector passes only the auto-connect flag and then runs a method found by reflection on
 * the new handle. It reports no subscription and leaves connection priority untouched.
 */
package app.ble.gatt

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import java.lang.reflect.Method
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Connects with the transport and PHY flags, which need API 26. */
@TargetApi(Build.VERSION_CODES.O)
class GattConnectorO(
    context: Context,
    dispatcher: RunnableQueue,
    communicationServices: Map<Int, UuidPair>,
    connectionListener: SessionStateListener,
    timers: BleTimers,
    priorityTiming: BleTimers.PriorityTiming
) : GattConnectorM(
    context,
    dispatcher,
    communicationServices,
    connectionListener,
    timers,
    priorityTiming
) {
    /**
     * Uses the five-argument overload that needs API 26; the nullable result goes straight back to
     * the caller.
     */
    override fun connectGatt(device: BluetoothDevice, gattCallback: GattClientCallback): BluetoothGatt? {
        return device.connectGatt(
            getContext(),
            connectionOptions().autoConnect(),
            gattCallback,
            connectionOptions().transportFlags(),
            connectionOptions().physicalFlags()
        )
    }
}

@TargetApi(Build.VERSION_CODES.KITKAT)
open class GattConnector(
    context: Context,
    options: RunnableQueue,
    uuidMap: Map<Int, UuidPair>,
    readerEvents: SessionStateListener,
    bleTimers: BleTimers,
    priorityTiming: BleTimers.PriorityTiming
) : BaseGattConnector(context, options, uuidMap, readerEvents, bleTimers, priorityTiming) {

    private val logger: Logger = LoggerFactory.getLogger(GattConnector::class.java)

    /**
     * Answers false for every handle.
     */
    override fun shouldSubscribe(gatt: BluetoothGatt): Boolean {
        return false
    }

    // Calls a no-argument method on the GATT object by reflection; any failure is ignored.
    private fun invokeHiddenGattMethod(gatt: BluetoothGatt) {
        // Uses the runtime class, so public methods of a subclass are found too.
        val clazz: Class<*> = try {
            gatt::class.java
        } catch (e: Exception) {
            return
        }

        // The method name is built at run time by StringDecoder from three characters, each an int
        // mask value XORed with a constant.
        val methodName = StringDecoder.decryptWithKey(
            "",
            (PrimaryKeyMask.value() xor 0xf5012906.toInt()).toChar(),
            (SecondaryKeyMask.value() xor 0x55f0d556).toChar(),
            (PrimaryKeyMask.value() xor 0xf5012994.toInt()).toChar()
        )

        // getMethod finds only public methods; a missing method, an access failure or an exception
        // thrown inside the call all end here without reaching the caller.
        try {
            val method: Method = clazz.getMethod(methodName)
            method.invoke(gatt)
        } catch (e: Exception) {
            return
        }
    }

    override fun connectGatt(
        device: BluetoothDevice,
        callback: GattClientCallback
    ): BluetoothGatt? {
        // The three-argument overload leaves transport and PHY at platform defaults; the
        // reflective call finishes before the handle is returned.
        val gatt = device.connectGatt(getContext(), connectionOptions().autoConnect(), callback)
        invokeHiddenGattMethod(gatt)
        return gatt
    }

    override fun applyMtu(mtu: Int) {
        // The message is built but not used.
        val msg = StringDecoder.decryptWithKey(
            "",
            (SecondaryKeyMask.value() xor 0x55f0d55f).toChar(),
            (SecondaryKeyMask.value() xor 0x55f0d5a3).toChar(),
            (SecondaryKeyMask.value() xor 0x55f0d5a0).toChar()
        ) + mtu + ')'
    }

    override fun requestConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        //ignored
    }
}
