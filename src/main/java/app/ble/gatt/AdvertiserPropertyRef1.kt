/*
 * A bound, writable property reference on one FilterHolder: reads and writes go through
 * FilterHolder's readAdvertiser and writeAdvertiser for that receiver, while the name and
 * signature strings are decoded anew on each request.
 */
package app.ble.gatt

import kotlin.jvm.internal.MutablePropertyReference0

class AdvertiserPropertyRef1(receiver: FilterHolder) : MutablePropertyReference0(receiver) {
   override val name get() = StringDecoder.unsafeDecode("", (KeyProviderC.keyC() xor 0xf50129a8.toInt()).toChar(), (KeyProviderD.keyD() xor 0xeaac609).toChar())
   override fun getSignature() = StringDecoder.unsafeDecodeThree("", (CharCodeA.codeA() xor 0x55f0d5eb).toChar(), (CharCodeOne.codeOne() xor 0x9cbc9430.toInt()).toChar(), (CharCodeOne.codeOne() xor 0x9cbc946f.toInt()).toChar())
   override fun getOwner() = FilterHolder::class
   override fun get(): Any? = FilterHolder.readAdvertiser(receiver as FilterHolder)
   override fun set(value: Any?) {
      FilterHolder.writeAdvertiser(receiver as FilterHolder, value as BleAdvertiserBase?)
   }
}
