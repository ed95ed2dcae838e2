/*
 * Pairs each session report in a stream of error keys with the component codes that follow it. A
 * report is held in lastSync with a Long time read by reflection. A later ComponentCodes key
 * consumes it and yields an enriched copy, while a newer report replaces it and releases the older
 * one unchanged. Other keys pass through. At the end of each batch, a held report older than
 * threshold is flushed, and because state survives across filter calls, key order across batches
 * matters.
 */
package app.ble.gatt

import java.lang.reflect.InvocationTargetException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Threshold is in the units of the reflected Long time value; the default is 5000.
 */
class ServerTimeSync @JvmOverloads constructor(val threshold: Int = 5000) : ResultFilter {

    /**
     * Pending report and the time it was stored; null means nothing is held.
     */
    var lastSync: Pair<Long, SessionReport>? = null
    val logger: Logger = LoggerFactory.getLogger(ServerTimeSync::class.java)

    private fun resolveKey(
        key: ErrorKeys
    ): ErrorKeys? = when (key) {
        is SessionReport -> holdReport(key)
        is ComponentCodes -> consumeCached(key)
        else -> key
    }

    /**
     * Stores the new report and returns the one it displaces, so a report never followed by codes
     * is still output once.
     */
    private fun holdReport(report: SessionReport): SessionReport? {
        val existing = lastSync?.second
        val clockClass = Class.forName(
            StringCipher.decodePair(
                "",
                (KeyPrimer.value() xor 0xeaac6e1).toChar(),
                (KeySalt.value() xor 0x55f0d5aa).toChar()
            )
        )
        val nowMethod = clockClass.getMethod(
            StringCipher.decodePair(
                "",
                (KeyPrimer.value() xor 0xeaac612).toChar(),
                (KeyPrimer.value() xor 0xeaac60a).toChar()
            )
        )
        val now = try {
            nowMethod.invoke(null)
        } catch (e: InvocationTargetException) {
            // Rethrows the invoked method's own exception; if it has no cause, the !! throws a
            // NullPointerException instead.
            throw e.cause!!
        }
        // Throws ClassCastException if the invoked method does not return a Long.
        lastSync = now as Long to report
        return existing?.also { existing ->
            // The sync message is built but not emitted
            StringCipher.decodePair(
                "",
                (KeyPrimer.value() xor 0xeaac600).toChar(),
                (KeyOffset.value() xor 0xf501299b.toInt()).toChar()
            ) + existing.describe() + StringCipher.decodePair(
                "",
                (KeyPrimer.value() xor 0xeaac6a4).toChar(),
                (KeyOffset.value() xor 0xf5012994.toInt()).toChar()
            )
        }
    }

    /**
     * Codes with no pending report resolve to null and are dropped by mapNotNull.
     */
    private fun consumeCached(codes: ComponentCodes): SessionReport? {
        val second = lastSync?.second
        return if (second != null) {
            lastSync = null
            second.copy(
                extraCode = codes.firstCode,
                extraFlag = codes.secondCode,
            )
        } else {
            // The message is built but not emitted
            codes.describe() + StringCipher.decodePair(
                "",
                (KeyPrimer.value() xor 0xeaac62e).toChar(),
                (KeySalt.value() xor 0x55f0d5a6).toChar()
            )
            null
        }
    }

    private fun shouldEmitCached(cached: Pair<Long, ErrorKeys>): Boolean {
        val clockClass = Class.forName(
            StringCipher.decodeTriple(
                "",
                (KeyPrimer.value() xor 0xeaac65e).toChar(),
                (KeyPrimer.value() xor 0xeaac635).toChar(),
                (KeyPrimer.value() xor 0xeaac60f).toChar()
            )
        )
        val nowMethod = clockClass.getMethod(
            StringCipher.decodeTriple(
                "",
                (KeyPrimer.value() xor 0xeaac607).toChar(),
                (KeyOffset.value() xor 0xf50129d1.toInt()).toChar(),
                (KeySalt.value() xor 0x55f0d5a1).toChar()
            )
        )
        val now = try {
            nowMethod.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        } as Long
        // Strict comparison: a report held at 1000 with threshold 5000 is flushed at 6001, not at
        // 6000.
        return now > (cached.first + threshold)
    }

    override fun filter(keys: Iterable<ErrorKeys>): Iterable<ErrorKeys> {
        val result = keys.mapNotNull { key -> resolveKey(key) }.toMutableList()
        // Runs after every key is resolved, so it also checks a report held earlier in this same
        // batch.
        lastSync?.takeIf(::shouldEmitCached)?.second?.let { cached ->
            lastSync = null
            result += cached
        }
        return result
    }
}
