/*
 * A mutable property reference bound to one BleReaderMonitor that reads and writes that monitor's
 * session field.
 */
package app.ble.gatt

import kotlin.jvm.internal.MutablePropertyReference0

class SessionPropertyRef(receiver: BleReaderMonitor) : MutablePropertyReference0(receiver) {
   override val name get() = StringDecoder.unsafeDecode("", (CharCodeOne.codeOne() xor 0x9cbc946c.toInt()).toChar(), (KeyProviderD.keyD() xor 0xeaac602).toChar())
   override fun getSignature() = StringDecoder.unsafeDecode("", (CharCodeOne.codeOne() xor 0x9cbc9457.toInt()).toChar(), (KeyProviderD.keyD() xor 0xeaac60f).toChar())
   override fun getOwner() = BleReaderMonitor::class
   override fun get(): Any? = (receiver as BleReaderMonitor).session
   /**
    * The value is cast to ReaderServiceHolder, so any other type or a null fails with an exception
    * instead of being stored.
    */
   override fun set(value: Any?) {
      (receiver as BleReaderMonitor).session = value as BleReaderMonitor.ReaderServiceHolder
   }
}
