/*
 * Describes one reader session for reporting: its kind, a status code, timing, free text and two
 * optional extra values. It passes these to BaseIndexedState as the ErrorKeys.SESSION field, with
 * one extra per property. Each extra is keyed by a string that StringDecoder builds from key
 * characters when the report is made. indexMap() adds one fixed entry, and the companion exposes
 * twelve more key strings made the same way.
 */
package app.ble.gatt

import java.util.Collections

/**
 * Every property is private, so their values reach readers only through the extras, though
 * data-class equality and copy cover all ten. Each key character is a source value xor-ed with a
 * constant and narrowed by toChar() to its low 16 bits. Null extras become -1, so the extras
 * always hold ten entries.
 */
data class SessionReport(
    private val category: SessionType,
    private val code: Int,
    private val timestamp: Long,
    private val message: String,
    private val delayMs: Long,
    private val startTime: Long,
    private val endTime: Long,
    private val details: String,
    private val extraCode: Int?,
    private val extraFlag: Int?
) : BaseIndexedState(
    field = ErrorKeys.SESSION,
    extras = arrayOf(
        StringDecoder.decryptWithKey(
            "",
            (CharKeySource.charOne() xor 0xeaac6c2).toChar(),
            (CharCodeA.charTwo() xor 0xf50129c1.toInt()).toChar(),
            (CharCodeD.charThree() xor 0x55f0d5a5).toChar()
        ) to category.name,
        StringDecoder.decryptStringIntern(
            "",
            (CharKeySource.charOne() xor 0xeaac611).toChar(),
            (CharCodeD.charThree() xor 0x55f0d5a7).toChar()
        ) to code,
        StringDecoder.decryptStringIntern(
            "",
            (CharCodeD.charThree() xor 0x55f0d54d).toChar(),
            (ConstantsC.charFour() xor 0x9cbc9465.toInt()).toChar()
        ) to timestamp,
        StringDecoder.decryptStringIntern(
            "",
            (CharCodeD.charThree() xor 0x55f0d503).toChar(),
            (CharKeySource.charOne() xor 0xeaac602).toChar()
        ) to message,
        StringDecoder.decryptWithKey(
            "",
            (CharCodeA.charTwo() xor 0xf5012901.toInt()).toChar(),
            (CharCodeD.charThree() xor 0x55f0d510).toChar(),
            (CharCodeD.charThree() xor 0x55f0d5a3).toChar()
        ) to delayMs,
        StringDecoder.decryptStringIntern(
            "",
            (CharKeySource.charOne() xor 0xeaac68a).toChar(),
            (ConstantsC.charFour() xor 0x9cbc946a.toInt()).toChar()
        ) to startTime,
        StringDecoder.decryptWithKey(
            "",
            (CharCodeA.charTwo() xor 0xf50129b7.toInt()).toChar(),
            (CharKeySource.charOne() xor 0xeaac6ad).toChar(),
            (CharKeySource.charOne() xor 0xeaac609).toChar()
        ) to endTime,
        StringDecoder.decryptStringIntern(
            "",
            (CharKeySource.charOne() xor 0xeaac6bc).toChar(),
            (CharCodeA.charTwo() xor 0xf5012990.toInt()).toChar()
        ) to details,
        StringDecoder.decryptWithKey(
            "",
            (ConstantsC.charFour() xor 0x9cbc9462.toInt()).toChar(),
            (CharKeySource.charOne() xor 0xeaac631).toChar(),
            (CharKeySource.charOne() xor 0xeaac609).toChar()
        ) to (extraCode ?: -1),
        StringDecoder.decryptWithKey(
            "",
            (CharCodeD.charThree() xor 0x55f0d5bb).toChar(),
            (CharCodeD.charThree() xor 0x55f0d5b6).toChar(),
            (CharCodeA.charTwo() xor 0xf5012990.toInt()).toChar()
        ) to (extraFlag ?: -1)
    )
) {
    // Used for reports without the two extras, as SessionAnalytics.record builds them; both extras
    // then carry -1.
    constructor(
        category: SessionType,
        code: Int,
        timestamp: Long,
        message: String,
        delayMs: Long,
        startTime: Long,
        endTime: Long,
        details: String
    ) : this(category, code, timestamp, message, delayMs, startTime, endTime, details, null, null)

    // A single-entry, unmodifiable map whose key comes from StringDecoder and whose value is 1
    // whatever the report holds.
    override fun indexMap(): Map<String, Number> =
        Collections.singletonMap(
            StringDecoder.decryptStringIntern(
                "",
                (CharKeySource.charOne() xor 0xeaac68d).toChar(),
                (ConstantsC.charFour() xor 0x9cbc9464.toInt()).toChar()
            ),
            1
        )

    // Each key is built once, when the class is first initialized; @JvmField makes them static
    // fields for Java callers, without getters.
    companion object {
        // Keys built from three characters use StringDecoder.decryptWithKey, and those built from
        // two use decryptStringIntern.
        @JvmField
        val KEY_1 = StringDecoder.decryptWithKey(
            "",
            (CharCodeA.charTwo() xor 0xf501298c.toInt()).toChar(),
            (CharKeySource.charOne() xor 0xeaac64d).toChar(),
            (CharCodeD.charThree() xor 0x55f0d5a5).toChar()
        )

        @JvmField
        val KEY_2 = StringDecoder.decryptStringIntern(
            "",
            (CharKeySource.charOne() xor 0xeaac6e8).toChar(),
            (CharKeySource.charOne() xor 0xeaac609).toChar()
        )

        @JvmField
        val KEY_3 = StringDecoder.decryptWithKey(
            "",
            (CharCodeD.charThree() xor 0x55f0d5ef).toChar(),
            (CharKeySource.charOne() xor 0xeaac610).toChar(),
            (CharCodeA.charTwo() xor 0xf5012992.toInt()).toChar()
        )

        @JvmField
        val KEY_4 = StringDecoder.decryptWithKey(
            "",
            (CharKeySource.charOne() xor 0xeaac60c).toChar(),
            (CharCodeA.charTwo() xor 0xf5012932.toInt()).toChar(),
            (ConstantsC.charFour() xor 0x9cbc946a.toInt()).toChar()
        )

        @JvmField
        val KEY_5 = StringDecoder.decryptStringIntern(
            "",
            (CharCodeA.charTwo() xor 0xf5012913.toInt()).toChar(),
            (CharKeySource.charOne() xor 0xeaac60a).toChar()
        )

        @JvmField
        val KEY_6 = StringDecoder.decryptStringIntern(
            "",
            (CharCodeA.charTwo() xor 0xf50129f5.toInt()).toChar(),
            (CharCodeD.charThree() xor 0x55f0d5aa).toChar()
        )

        @JvmField
        val KEY_7 = StringDecoder.decryptStringIntern(
            "",
            (CharCodeD.charThree() xor 0x55f0d5b2).toChar(),
            (CharCodeA.charTwo() xor 0xf5012997.toInt()).toChar()
        )

        @JvmField
        val KEY_8 = StringDecoder.decryptWithKey(
            "",
            (CharCodeA.charTwo() xor 0xf5012960.toInt()).toChar(),
            (CharKeySource.charOne() xor 0xeaac67b).toChar(),
            (CharKeySource.charOne() xor 0xeaac60f).toChar()
        )

        @JvmField
        val KEY_9 = StringDecoder.decryptStringIntern(
            "",
            (CharKeySource.charOne() xor 0xeaac65a).toChar(),
            (ConstantsC.charFour() xor 0x9cbc946e.toInt()).toChar()
        )

        @JvmField
        val KEY_10 = StringDecoder.decryptWithKey(
            "",
            (CharCodeA.charTwo() xor 0xf50129ea.toInt()).toChar(),
            (CharCodeA.charTwo() xor 0xf5012998.toInt()).toChar(),
            (CharCodeD.charThree() xor 0x55f0d5a0).toChar()
        )

        @JvmField
        val KEY_11 = StringDecoder.decryptWithKey(
            "",
            (CharKeySource.charOne() xor 0xeaac6cf).toChar(),
            (CharCodeA.charTwo() xor 0xf5012948.toInt()).toChar(),
            (CharKeySource.charOne() xor 0xeaac60b).toChar()
        )

        @JvmField
        val KEY_12 = StringDecoder.decryptWithKey(
            "",
            (ConstantsC.charFour() xor 0x9cbc949a.toInt()).toChar(),
            (CharCodeD.charThree() xor 0x55f0d537).toChar(),
            (ConstantsC.charFour() xor 0x9cbc946a.toInt()).toChar()
        )
    }
}
