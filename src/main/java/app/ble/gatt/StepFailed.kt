/*
 * Error state for a stepwise flow: it reports STEP_FAILED with the names of the finished steps and
 * of the failed step, each under a key that StringDecoder builds.
 */
package app.ble.gatt

class StepFailed(
    finishedSteps: List<String>,
    failedStep: String
) : BaseIndexedState(
    ErrorKeys.Codes.STEP_FAILED,
    StringDecoder.decryptStringIntern(
        "",
        (CharKeySource.key() xor 0xf501293b.toInt()).toChar(),
        (CharCodeSource.code() xor 0xeaac60d).toChar()
    ) to finishedSteps,
    StringDecoder.decryptStringIntern(
        "",
        (CharMaskSource.mask() xor 0x55f0d582).toChar(),
        (CharMaskSource.mask() xor 0x55f0d5aa).toChar()
    ) to failedStep
) {
    companion object {
        @JvmField
        val LABEL = StringDecoder.decryptStringIntern(
            "",
            (CharKeySource.key() xor 0xf50129bf.toInt()).toChar(),
            (CharSeedSource.seed() xor 0x9cbc946f.toInt()).toChar()
        )
    }
}
