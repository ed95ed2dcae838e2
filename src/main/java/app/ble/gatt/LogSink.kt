/*
 * Implements IntentEventLogger with all three logging methods left empty, so messages and intents
 * passed in are discarded; the SLF4J logger and the tag built at construction are never read here.
 */
package app.ble.gatt

import android.content.Intent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogSink : IntentEventLogger {
   val logger: Logger = LoggerFactory.getLogger(LogSink::class.java)
   val tag: String = StringDecoder.unsafeDecode("", (KeyProviderD.keyD() xor 0xeaac6b7).toChar(), (KeyProviderD.keyD() xor 0xeaac608).toChar())
   override fun logMessage(message: String) {
   }

   override fun logMessageWithIntent(message: String, intent: Intent?) {
   }

   override fun logIntent(message: String, intent: Intent) {
   }
}
