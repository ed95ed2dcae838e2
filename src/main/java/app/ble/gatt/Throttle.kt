/*
 * Lets one token hold the throttle at a time and spaces holders apart. tryAcquire succeeds only
 * when no token is held and the clock has reached notBefore. releaseAfter frees the throttle only
 * for the identical token and sets notBefore from its delay. A failed acquire calls verifyTime,
 * which throws only if a held token has overstayed. The public methods synchronize on the
 * instance.
 */
package app.ble.gatt

/**
 * Allows time margin between operations
 * @property clock time source that can be replaced with a fake/mock
 */
class Throttle(private val clock: Clock = SystemTimeSource()) {
    private var token: Any? = null
    private var acquiredAt = 0L
    private var notBefore = 0L
    // Fails once the release delay has passed and the current token has been held for more than 20 seconds.
    private fun verifyTime(currentTime: Long) {
        if (currentTime >= notBefore && currentTime > acquiredAt + 20000) {
            // The message appends currentTime, acquiredAt, notBefore and token to string pieces.
            throw IllegalStateException(StringCipher.decodeTriple("",
                    (CharKeySource.part4() xor 0xf50129f6.toInt()).toChar(),
                    (KeyProviderD.part2() xor 0xeaac694).toChar(),
                    (CharCodeD.part1() xor 0x55f0d5a3).toChar()) + currentTime +
                    StringCipher.decodePair("",
                    (KeyProviderD.part2() xor 0xeaac6a4).toChar(),
                    (ConstantsC.part3() xor 0x9cbc9468.toInt()).toChar()) + acquiredAt +
                    StringCipher.decodePair("",
                    (CharKeySource.part4() xor 0xf50129d7.toInt()).toChar(),
                    (CharCodeD.part1() xor 0x55f0d5ab).toChar()) + notBefore +
                    StringCipher.decodePair("",
                    (KeyProviderD.part2() xor 0xeaac6cb).toChar(),
                    (CharCodeD.part1() xor 0x55f0d5a7).toChar()) + token)
        }
    }
    @Synchronized
    fun tryAcquire(newToken: Any): Boolean {
        var success = false
        val currentTime = clock.now()
        // When no token is held but notBefore lies ahead, verifyTime runs but cannot throw, so the
        // call returns false.
        if (token == null && currentTime >= notBefore) {
            token = newToken
            acquiredAt = currentTime
            success = true
        } else {
            verifyTime(currentTime)
        }
        return success
    }
    @JvmOverloads
    @Synchronized
    fun releaseAfter(oldToken: Any, delayMs: Long = 0L): Boolean {
        var result = false
        if (token === oldToken) {
            // For example, releasing at clock 1000 with delayMs 500 blocks tryAcquire until the
            // clock reads 1500.
            notBefore = clock.now() + delayMs
            token = null
            result = true
        }
        return result
    }
    @Synchronized
    fun isOwner(compare: Any): Boolean {
        return token === compare
    }
}
