/*
 * A mutable property reference bound to one FilterHolder, with its own name and signature strings;
 * get reads and set writes the holder's advertiser through FilterHolder.readAdvertiser and
 * FilterHolder.writeAdvertiser.
 */
package app.ble.gatt

import kotlin.jvm.internal.MutablePropertyReference0

class AdvertiserPropertyRef3(receiver: FilterHolder) : MutablePropertyReference0(receiver) {
   override val name get() = StringDecoder.unsafeDecode("", (CharCodeOne.codeOne() xor 0x9cbc94ac.toInt()).toChar(), (KeyProviderD.keyD() xor 0xeaac60d).toChar())
   override fun getSignature() = StringDecoder.unsafeDecode("", (CharCodeOne.codeOne() xor 0x9cbc940b.toInt()).toChar(), (CharCodeOne.codeOne() xor 0x9cbc9464.toInt()).toChar())
   override fun getOwner() = FilterHolder::class
   override fun get(): Any? = FilterHolder.readAdvertiser(receiver as FilterHolder)
   override fun set(value: Any?) {
      FilterHolder.writeAdvertiser(receiver as FilterHolder, value as BleAdvertiserBase?)
   }
}
