/*
 * Turns each message into an AccessEvent that carries a date text, the message and the
 * milliseconds elapsed since a start time, and passes every event to the connection events'
 * onError. logIntent stamps the current time and a formatted date into the intent and also keeps
 * both as the defaults. logMessage uses those kept defaults. logMessageWithIntent prefers the
 * values carried by an intent, so a receiver can report against the same start.
 */
package app.ble.gatt

import android.content.Intent
import com.assaabloy.mobilekeys.api.MobileKeysApi
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.text.SimpleDateFormat
import java.util.Date

class AccessEventLogger : IntentEventLogger {
    val logger: Logger = LoggerFactory.getLogger(AccessEventLogger::class.java)
    /**
     * Resolved on the first record; if the MobileKeys instance is not a MobileKeysImpl, the !!
     * throws NullPointerException at that point.
     */
    private val events: ConnectionEvents by lazy { mobileKeysImpl()!!.connectionEvents }

    /**
     * Stays zero until logIntent runs, so a record made before then gets the whole current epoch
     * time as its elapsed time.
     */
    private var startTime: Long =
        0

    private fun mobileKeysImpl(): MobileKeysImpl? {
        return MobileKeysApi.getInstance().mobileKeys as? MobileKeysImpl
    }

    private var dateText: String = ""
    private val timeExtraKey: String = StringDecoder.decryptStringIntern(
        "",
        (KeyProviderC.key() xor 0xf5012932.toInt()).toChar(),
        (KeyProviderD.altKey() xor 0xeaac60e).toChar()
    )
    private val dateExtraKey: String = StringDecoder.decryptStringIntern(
        "",
        (CharSourceD.code() xor 0x55f0d532).toChar(),
        (KeyProviderD.altKey() xor 0xeaac609).toChar()
    )

    private fun logRecord(time: Long, message: String, text: String) {
        // Example: a start stamped at 1000 and a message logged at 1250 give an elapsed time of
        // 250.
        val elapsedTime: Long = System.currentTimeMillis() - time
        val eventRecord = AccessEvent( text, message, elapsedTime)
        // The log text is assembled but never emitted
        val logText = StringDecoder.stringDecrypt(
            "",
            (CharCodeOne.code() xor 0x9cbc947a.toInt()).toChar(),
            (KeyProviderC.key() xor 0xf50129b8.toInt()).toChar(),
            (CharSourceD.code() xor 0x55f0d5a4).toChar()
        ) + eventRecord
        events.onError(eventRecord)
    }

    override fun logIntent(message: String, intent: Intent) {
        startTime = System.currentTimeMillis()



        intent.putExtra(timeExtraKey, startTime)
        dateText = SimpleDateFormat(
            StringDecoder.stringDecrypt(
                "",
                (KeyProviderD.altKey() xor 0xeaac665).toChar(),
                (KeyProviderD.altKey() xor 0xeaac67a).toChar(),
                (CharCodeOne.code() xor 0x9cbc946f.toInt()).toChar()
            )
        ).format(Date())
        intent.putExtra(dateExtraKey, dateText)
        logRecord(startTime, message, dateText)
    }

    override fun logMessageWithIntent(message: String, intent: Intent?) {
        if (intent != null) {
            val date = intent.getStringExtra(dateExtraKey)
            if (date != null) {
                // When the intent carries the date but no time, the time defaults to 0, and the
                // elapsed time becomes the full epoch time.
                val time = intent.getLongExtra(timeExtraKey, 0)
                logRecord(time, message, date)
            } else {
                logRecord(intent.getLongExtra(timeExtraKey, startTime), message, dateText)
            }
        } else {
            logRecord(startTime, message, dateText)
        }
    }

    override fun logMessage(message: String) {
        logRecord(startTime, message, dateText)
    }
}
