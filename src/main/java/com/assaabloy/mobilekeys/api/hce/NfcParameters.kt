package com.assaabloy.mobilekeys.api.hce

/** How the SDK answers NFC readers through card emulation. */
class NfcParameters @JvmOverloads constructor(
    private val attemptNfcWithScreenOff: Boolean = false,
    private val attemptNfcPredicate: NfcAttemptPredicate = NfcAttemptPredicate { true },
    private val timeout: Int = 0,
    private val transactionBackOff: Long = 0,
    private val numberOfNfcTransactionsNeeded: Int = 1
) {
    /** Asked when a reader starts a transaction: whether to answer it. */
    fun interface NfcAttemptPredicate {
        fun attemptNfc(): Boolean
    }

    fun attemptNfcWithScreenOff(): Boolean = attemptNfcWithScreenOff

    fun attemptNfcPredicate(): NfcAttemptPredicate = attemptNfcPredicate

    /** Milliseconds of reader silence that end a transaction; 0 or less waits for Android's deactivation. */
    fun timeout(): Int = timeout

    /** Milliseconds during which no reader session may start after the last transaction of an opening. */
    fun transactionBackOff(): Long = transactionBackOff

    /** How many transactions (reader sessions) one opening takes. */
    fun numberOfNfcTransactionsNeeded(): Int = numberOfNfcTransactionsNeeded
}
