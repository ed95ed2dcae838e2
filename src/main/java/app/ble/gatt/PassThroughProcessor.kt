/*
 * An EventFilter that returns each ErrorKeys event it receives as the same object and never
 * returns null, so downstream code gets the event unaltered.
 */
package app.ble.gatt

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PassThroughProcessor : EventFilter {

    val logger: Logger= LoggerFactory.getLogger(PassThroughProcessor::class.java)

    // Hands the event back unchanged.
    override fun transform(event: ErrorKeys): ErrorKeys? {
        val codeA = StringDecoder.decryptWithKey("", (CharCodeC.key() xor 0x9cbc944b.toInt()).toChar(), (CharCodeA.key() xor 0xeaac6f1).toChar(), (CharCodeB.key() xor 0x55f0d5a3).toChar())
        val description = "$codeA${event.template.title}${event.fields}"

        return event
    }
}
