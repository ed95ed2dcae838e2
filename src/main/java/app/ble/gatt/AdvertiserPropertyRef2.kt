/*
 * Exposes a FilterHolder's advertiser as a mutable property reference bound to that holder; get
 * and set delegate to FilterHolder's static accessors, and set throws ClassCastException for a
 * value that is neither a BleAdvertiserBase nor null.
 */
package app.ble.gatt

import kotlin.jvm.internal.MutablePropertyReference0

class AdvertiserPropertyRef2(receiver: FilterHolder) : MutablePropertyReference0(receiver) {
   override val name get() = StringDecoder.unsafeDecode("", (KeyProviderD.keyD() xor 0xeaac61c).toChar(), (KeyProviderC.keyC() xor 0xf5012995.toInt()).toChar())
   override fun getSignature() = StringDecoder.unsafeDecode("", (CharCodeOne.codeOne() xor 0x9cbc942b.toInt()).toChar(), (KeyProviderD.keyD() xor 0xeaac60d).toChar())
   override fun getOwner() = FilterHolder::class
   override fun get(): Any? = FilterHolder.readAdvertiser(receiver as FilterHolder)
   override fun set(value: Any?) {
      FilterHolder.writeAdvertiser(receiver as FilterHolder, value as BleAdvertiserBase?)
   }
}
