/*
 * Runs migration steps in list order and branches on each step's kind. COLLECT steps add their
 * description to a running list, BUILD steps change no state, and a REPORT step or an ApiException
 * stops the run. A stop goes through reportFailure, which sends StepFailed with the descriptions
 * collected so far to the optional ConnectionEvents and then throws MigrationException out of
 * execute. A finished run sends the collected list as MigrationHistory and returns an outcome
 * based on the optional callback.
 */
package app.ble.gatt

import app.ble.gatt.MigrationStep.StepKind
import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ActionExecutor(
    private val actions: List<MigrationStep>,
    private val connectionEvents: ConnectionEvents? = null,
    private val callback: MobileKeysCallback? = null,
) : ActionProcessor {

    private val logger: Logger = LoggerFactory.getLogger(ActionExecutor::class.java)

    override fun execute(): TaskResult {
        val originSize = actions.size.toString()
        val sizeMessage = "${originSize}${StringDecoder.decryptWithKey("", (CharCodeA.key() xor 0xeaac65a).toChar(), (CharCodeD.key() xor 0xf5012914.toInt()).toChar(), (CharCodeD.key() xor 0xf5012996.toInt()).toChar())}"

        // Shared with reportFailure, so a failure reports only the COLLECT steps before it; e.g.
        // [COLLECT a, REPORT b, COLLECT c] sends StepFailed([a], b), and c never runs.
        val processedSuccessful = mutableListOf<String>()

        for (action in actions) {
            val processingMessage = StringDecoder.decrypt("", (CharCodeD.key() xor 0xf50129d9.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60b).toChar()) + action.describe()
            try {
                when (action.kind) {
                    StepKind.BUILD -> {
                        val buildMessage = "${StringDecoder.decryptWithKey("", (CharCodeA.key() xor 0xeaac61a).toChar(), (CharCodeD.key() xor 0xf5012911.toInt()).toChar(), (CharCodeC.key() xor 0x9cbc9469.toInt()).toChar())}${action.describe()}"
                    }
                    StepKind.COLLECT -> processedSuccessful.add(action.describe())
                    StepKind.REPORT -> reportFailure(processedSuccessful, action.describe())
                }

            } catch (e: ApiException) {
                // The caught exception becomes the cause of the thrown MigrationException.
                reportFailure(processedSuccessful, action.describe(), e)
            }
        }

        // A run with no COLLECT steps, including an empty action list, sends no history.
        if (processedSuccessful.isNotEmpty()) {
            connectionEvents?.onError(MigrationHistory(processedSuccessful))
        }

        // A non-null callback is wrapped in CallbackOutcome; otherwise EmptyOutcome(true) is
        // returned.
        return callback?.let { CallbackOutcome(it) } ?: EmptyOutcome(true)
    }

    // Reports the failed action to the listener and always ends with a MigrationException.
    private fun reportFailure(processed: List<String>, targetKey: String, e: ApiException? = null): Nothing {
        val failureMessage = StringDecoder.decrypt("", (CharCodeA.key() xor 0xeaac69f).toChar(), (CharCodeB.key() xor 0x55f0d5a4).toChar()) + targetKey + StringDecoder.decrypt("", (CharCodeD.key() xor 0xf50129a3.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60a).toChar())

        val send = StepFailed(processed, targetKey)
        connectionEvents?.onError(send)

        // Both branches append targetKey to the message; only the first keeps the ApiException as
        // cause.
        throw e?.let { MigrationException(StringDecoder.decrypt("", (CharCodeD.key() xor 0xf5012956.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60a).toChar()) + targetKey, it) }
            ?: MigrationException(StringDecoder.decrypt("", (CharCodeC.key() xor 0x9cbc9444.toInt()).toChar(), (CharCodeB.key() xor 0x55f0d5a1).toChar()) + targetKey)
    }
}
