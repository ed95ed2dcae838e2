/*
 * Wraps a Seos input stream as a function, so each invocation returns stream.readObject() wherever
 * a () -> SeosObject is expected.
 */
package app.ble.gatt

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject

class ObjectReader(private val stream: SeosInputStream) :()-> SeosObject{

    override fun invoke(): SeosObject = stream.readObject()
}
